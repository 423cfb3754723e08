package com.torberel.wcm.app.xfbuilder.client.util;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel that shows one ChangeSnapShot's flags, with buttons that clear single categories. The
 * checkboxes are disabled, so they only display state.
 */
public class ChangeWatch extends JPanel
{

    /**
     * Position for the next dialog. It is shared by all instances so that new dialogs are tiled.
     */
    private static int           X         = 0;

    private static int           Y         = 0;

    private ChangeSnapShot       snapShot;

    private JCheckBox            jCheckBox = null;

    private JButton              jButton   = null;

    private JCheckBox            jCheckBox1= null;

    private JButton              jButton1  = null;

    private JButton              jButton2  = null;

    private JTextField           jTextField= null;

    private JCheckBox            jCheckBox2= null;

    /**
     * Creates the panel for the given snapshot
     */
    public ChangeWatch (ChangeSnapShot s)
    {
        super ();
        snapShot= s;
        initialize ();
    }

    /**
     * This method initializes this
     */
    private void initialize ()
    {
        // REMAINDER ends a row, which gives these rows: New Project; button and Project Settings;
        // button and Schema; button and the mask field, which fills the rest of its row.
        GridBagConstraints consGridBagConstraints2= new GridBagConstraints ();
        GridBagConstraints consGridBagConstraints4= new GridBagConstraints ();
        GridBagConstraints consGridBagConstraints3= new GridBagConstraints ();
        GridBagConstraints consGridBagConstraints21= new GridBagConstraints ();
        GridBagConstraints consGridBagConstraints1= new GridBagConstraints ();
        consGridBagConstraints21.gridwidth= GridBagConstraints.REMAINDER;
        consGridBagConstraints1.weightx= 1.0D;
        consGridBagConstraints1.fill= GridBagConstraints.HORIZONTAL;
        consGridBagConstraints1.gridwidth= GridBagConstraints.REMAINDER;
        consGridBagConstraints4.gridwidth= GridBagConstraints.REMAINDER;
        consGridBagConstraints3.gridwidth= GridBagConstraints.REMAINDER;
        this.setLayout (new GridBagLayout ());
        this.add (getJCheckBox2 (), consGridBagConstraints21);
        this.add (getJButton (), consGridBagConstraints2);
        this.add (getJCheckBox (), consGridBagConstraints3);
        this.add (getJButton1 (), new GridBagConstraints ());
        this.add (getJCheckBox1 (), consGridBagConstraints4);
        this.add (getJButton2 (), new GridBagConstraints ());
        this.add (getJTextField (), consGridBagConstraints1);
        this.setSize (300, 200);
    }

    /**
     * This method initializes jCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getJCheckBox ()
    {
        if (jCheckBox == null)
        {
            jCheckBox= new JCheckBox ();
            jCheckBox.setEnabled (false);
            jCheckBox.setText ("Project Settings");
        }
        return jCheckBox;
    }

    /**
     * This method initializes jButton
     *
     * @return javax.swing.JButton
     */
    private JButton getJButton ()
    {
        if (jButton == null)
        {
            jButton= new JButton ();
            jButton.setText ("Set Unchanged");
            jButton.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    snapShot.setUnchanged (ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
                }
            });
        }
        return jButton;
    }

    /**
     * This method initializes jCheckBox1
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getJCheckBox1 ()
    {
        if (jCheckBox1 == null)
        {
            jCheckBox1= new JCheckBox ();
            jCheckBox1.setText ("Schema");
            jCheckBox1.setEnabled (false);
        }
        return jCheckBox1;
    }

    /**
     * This method initializes jButton1
     *
     * @return javax.swing.JButton
     */
    private JButton getJButton1 ()
    {
        if (jButton1 == null)
        {
            jButton1= new JButton ();
            jButton1.setText ("Set Unchanged");
            jButton1.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    snapShot.setUnchanged (ChangeSnapShot.SCHEMA_CHANGED);
                }
            });
        }
        return jButton1;
    }

    /**
     * This method initializes jButton2
     *
     * @return javax.swing.JButton
     */
    private JButton getJButton2 ()
    {
        if (jButton2 == null)
        {
            jButton2= new JButton ();
            jButton2.setText ("Set Unchanged");
            jButton2.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    // Clearing FORMMODELS_CHANGED also clears every form model's flag for this
                    // snapshot.
                    snapShot.setUnchanged (ChangeSnapShot.FORMMODELS_CHANGED);
                }
            });
        }
        return jButton2;
    }

    void setProjectSettingsChanged (boolean b)
    {
        getJCheckBox ().setSelected (b);
    }

    void setSchemaChanged (boolean b)
    {
        getJCheckBox1 ().setSelected (b);
    }

    /**
     * Shows the form model bit mask as a decimal number, e.g. 5 means the first and third form
     * models are changed.
     */
    void setFormModelsChanged (int i)
    {
        getJTextField ().setText (String.valueOf (i));
    }

    void setNewProject (boolean b)
    {
        getJCheckBox2 ().setSelected (b);
    }

    /**
     * Opens a non-modal dialog titled with the snapshot name and returns its panel. Dialogs are
     * placed left to right; once X passes 1000, the next dialog starts a new row lower by the
     * height of the dialog that wrapped.
     */
    static ChangeWatch show (Frame owner, ChangeSnapShot s)
    {
        ChangeWatch w;
        JDialog f;

        w= new ChangeWatch (s);

        f= new JDialog (owner);
        f.setModal (false);
        f.setTitle (s.getName());
        // The close button of the window does nothing, so only code can remove the dialog.
        f.setDefaultCloseOperation (javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        f.setContentPane (w);
        f.pack ();
        f.setLocation (X, Y);
        X += f.getWidth ();
        if (X > 1000)
        {
            X= 0;
            Y += f.getHeight ();
        }
        f.show();
        return w;
    }

    /**
     * This method initializes jTextField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getJTextField ()
    {
        if (jTextField == null)
        {
            jTextField= new JTextField ();
        }
        return jTextField;
    }

    /**
     * This method initializes jCheckBox2
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getJCheckBox2 ()
    {
        if (jCheckBox2 == null)
        {
            jCheckBox2= new JCheckBox ();
            jCheckBox2.setEnabled (false);
            jCheckBox2.setText ("New Project");
        }
        return jCheckBox2;
    }

}
