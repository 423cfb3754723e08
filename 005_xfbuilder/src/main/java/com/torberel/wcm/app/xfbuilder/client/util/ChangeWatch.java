/*
 * Shows a snapshot's change state in a small non-modal dialog and lets the user clear single
 * flags. show builds the panel and its dialog, and ChangeSnapShot pushes state in through the
 * package-private setters. The checkboxes are disabled, so they only display what the snapshot
 * reports. The three Set Unchanged buttons call ChangeSnapShot.setUnchanged with the project
 * settings, schema or form models constant; the display changes only when the snapshot calls the
 * setters again. Components are created lazily by their getters and cached in fields, so each
 * getter returns the same instance every time.
 */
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

public class ChangeWatch extends JPanel
{

    /**
     * Screen position for the next dialog, shared by all panels so that successive dialogs are
     * placed side by side in rows.
     */
    private static int           X         = 0;

    private static int           Y         = 0;

    private ChangeSnapShot       snapShot;

    private JCheckBox            projectSettingsCheckBox = null;

    private JButton              projectSettingsButton = null;

    private JCheckBox            schemaCheckBox = null;

    private JButton              schemaButton = null;

    private JButton              formModelsButton = null;

    private JTextField           formModelsField = null;

    private JCheckBox            newProjectCheckBox = null;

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
        // Rows end at components whose constraints use REMAINDER. The rows are: the new-project
        // checkbox alone; button and checkbox for project settings; button and checkbox for
        // schema; and the form-models button with a text field that takes the remaining width.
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
        this.add (getNewProjectCheckBox (), consGridBagConstraints21);
        this.add (getProjectSettingsButton (), consGridBagConstraints2);
        this.add (getProjectSettingsCheckBox (), consGridBagConstraints3);
        this.add (getSchemaButton (), new GridBagConstraints ());
        this.add (getSchemaCheckBox (), consGridBagConstraints4);
        this.add (getFormModelsButton (), new GridBagConstraints ());
        this.add (getFormModelsField (), consGridBagConstraints1);
        // The dialog in show calls pack, which sizes the window from the preferred layout size of
        // this content.
        this.setSize (300, 200);
    }

    /**
     * This method initializes projectSettingsCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getProjectSettingsCheckBox ()
    {
        // Disabled so the user cannot toggle it; it only mirrors the snapshot's flag.
        if (projectSettingsCheckBox == null)
        {
            projectSettingsCheckBox= new JCheckBox ();
            projectSettingsCheckBox.setEnabled (false);
            projectSettingsCheckBox.setText ("Project Settings");
        }
        return projectSettingsCheckBox;
    }

    /**
     * This method initializes projectSettingsButton
     *
     * @return javax.swing.JButton
     */
    private JButton getProjectSettingsButton ()
    {
        if (projectSettingsButton == null)
        {
            projectSettingsButton= new JButton ();
            projectSettingsButton.setText ("Set Unchanged");
            projectSettingsButton.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    snapShot.setUnchanged (ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
                }
            });
        }
        return projectSettingsButton;
    }

    /**
     * This method initializes schemaCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getSchemaCheckBox ()
    {
        if (schemaCheckBox == null)
        {
            schemaCheckBox= new JCheckBox ();
            schemaCheckBox.setText ("Schema");
            schemaCheckBox.setEnabled (false);
        }
        return schemaCheckBox;
    }

    /**
     * This method initializes schemaButton
     *
     * @return javax.swing.JButton
     */
    private JButton getSchemaButton ()
    {
        if (schemaButton == null)
        {
            schemaButton= new JButton ();
            schemaButton.setText ("Set Unchanged");
            schemaButton.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    snapShot.setUnchanged (ChangeSnapShot.SCHEMA_CHANGED);
                }
            });
        }
        return schemaButton;
    }

    /**
     * This method initializes formModelsButton
     *
     * @return javax.swing.JButton
     */
    private JButton getFormModelsButton ()
    {
        if (formModelsButton == null)
        {
            formModelsButton= new JButton ();
            formModelsButton.setText ("Set Unchanged");
            formModelsButton.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    // For this constant, ChangeSnapShot.setUnchanged also clears every FormModel's
                    // flag for this snapshot.
                    snapShot.setUnchanged (ChangeSnapShot.FORMMODELS_CHANGED);
                }
            });
        }
        return formModelsButton;
    }

    void setProjectSettingsChanged (boolean b)
    {
        getProjectSettingsCheckBox ().setSelected (b);
    }

    void setSchemaChanged (boolean b)
    {
        getSchemaCheckBox ().setSelected (b);
    }

    /**
     * Displays the bitmask from ChangeSnapShot as a decimal number, so changed models 0 and 2
     * appear as 5.
     */
    void setFormModelsChanged (int i)
    {
        getFormModelsField ().setText (String.valueOf (i));
    }

    void setNewProject (boolean b)
    {
        getNewProjectCheckBox ().setSelected (b);
    }

    /**
     * Creates the panel and a non-modal dialog titled with the snapshot's name; the window's close
     * button does nothing, so the dialog stays open.
     */
    static ChangeWatch show (Frame owner, ChangeSnapShot s)
    {
        ChangeWatch w;
        JDialog f;

        w= new ChangeWatch (s);

        f= new JDialog (owner);
        f.setModal (false);
        f.setTitle (s.getName());
        f.setDefaultCloseOperation (javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        f.setContentPane (w);
        f.pack ();
        // Cascades dialogs: each one advances X by its width, and once X exceeds 1000 the next
        // dialog starts a new row. With 300-wide dialogs they sit at x = 0, 300, 600 and 900; X
        // then becomes 1200, resets to 0, and Y grows by the dialog height.
        f.setLocation (X, Y);
        X += f.getWidth ();
        if (X > 1000)
        {
            X= 0;
            Y += f.getHeight ();
        }
        // Because the dialog is not modal this returns at once, and the panel is returned so the
        // snapshot can keep updating it.
        f.show();
        return w;
    }

    /**
     * This method initializes formModelsField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getFormModelsField ()
    {
        if (formModelsField == null)
        {
            formModelsField= new JTextField ();
        }
        return formModelsField;
    }

    /**
     * This method initializes newProjectCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getNewProjectCheckBox ()
    {
        if (newProjectCheckBox == null)
        {
            newProjectCheckBox= new JCheckBox ();
            newProjectCheckBox.setEnabled (false);
            newProjectCheckBox.setText ("New Project");
        }
        return newProjectCheckBox;
    }

}
