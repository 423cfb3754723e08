package com.torberel.wcm.app.xfbuilder.client.util.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/** An input dialog used by {@link XFDialog} */
public class InputDialog
{
    private String title;
    private Component parentComponent;
    private JPanel content;
    private JButton okButton;
    /**
     * Adding the same key twice replaces the map entry, but the earlier field stays visible in the
     * panel.
     */
    private Map inputs; // keys: String, elements: JTextField
    private Map combos; // keys: String, elements: JComboBox
    private boolean resizable;
    private int result;
    private boolean showed;

    /**
    * Create the dialog
    * @param parentComponent is the parent component
    * @param title is the dialog title
    */
    InputDialog(Component parentComponent, String title)
    {
        this.parentComponent = parentComponent;
        this.title = title;
        init();
    }

    private void init()
    {
        resizable = false;
        showed = false;
        inputs = new HashMap();
        combos = new HashMap();

        content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    }

    /**
    * Add an input field where the user able to enter a single line of text
    * @param key the key by which the value can be retreived using {@link #getInputValue}
    * @param label the label of the input field
    * @param defaultText the default text of the input field, may be null
    */
    public void addInputField(String key, String label, String defaultText)
    {
        // defaultText may be null, which gives an empty field.
        JTextField tf = new JTextField(defaultText);
        tf.setName("text_"+key);
        JLabel lbl = new JLabel(label);
        lbl.setLabelFor(tf);
        lbl.setHorizontalTextPosition(JLabel.LEFT);
        inputs.put(key, tf);

        // Widens only the minimum and preferred widths to at least 150 pixels and keeps the
        // height. For example, a preferred width of 40 becomes 150, while 200 stays 200.
        if (tf.getMinimumSize().width < 150) {
            Dimension d = tf.getMinimumSize();
            d.width = 150;
            tf.setMinimumSize(d);
        }
        if (tf.getPreferredSize().width < 150) {
            Dimension d = tf.getPreferredSize();
            d.width = 150;
            tf.setPreferredSize(d);
        }

        // Each call adds one row. The label takes the next-to-last cell, and the field ends the
        // row with REMAINDER. Only the field has weightx, so extra width goes to the fields. The
        // bottom inset of 5 separates the rows, and the left inset of 5 separates the label from
        // its field.
        GridBagConstraints gbc = getConstraints();
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0,0,5,0);
        content.add(lbl, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.insets = new Insets(0,5,5,0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        content.add(tf, gbc);
    }

    /**
    * Add a combo box where the user can choose between some entries
    * @param key the key by which the value can be retreived using {@link #getComboValue}
    * @param label the label of the input combo box
    * @param values an array containing all the possible inputs
    * @param defaultIdx the index of the default selected entry
    * @param editable if true the user can edit the selected text, otherwise he can only select an entry
    */
    public void addComboBox(String key, String label, Object[] values, int defaultIdx, boolean editable)
    {
        // setSelectedIndex throws IllegalArgumentException for an index outside
        // -1..values.length-1; -1 leaves nothing selected.
        JComboBox cb = new JComboBox(values);
        cb.setName("combo_"+key);
        cb.setEditable(editable);
        cb.setSelectedIndex(defaultIdx);
        JLabel lbl = new JLabel(label);
        lbl.setLabelFor(cb);
        lbl.setHorizontalTextPosition(JLabel.LEFT);
        // A duplicate key replaces the map entry while the earlier combo box stays in the panel.
        combos.put(key, cb);

        GridBagConstraints gbc = getConstraints();
        gbc.insets = new Insets(0,0,5,0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        content.add(lbl, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0,5,5,0);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        content.add(cb, gbc);
    }

    /**
    * Get an entered value for a combobox after the dialog was shown
    * @param key the key by which the value can be retreived
    * @return the select text
    * @exception IllegalComponentStateException is thrown if the dialog was not shown before
    */
    public Object getComboValue(String key)
    {
        if (!showed)
            throw new IllegalComponentStateException("Dialog was not shown yet");

        // An unknown key gives null. An editable combo box may return text the user typed rather
        // than one of the values.
        JComboBox cb = (JComboBox) combos.get(key);
        if (cb == null)
            return null;
        return cb.getSelectedItem();
    }

    /**
    * Get an entered value for an inputfield after the dialog was shown
    * @param key the key by which the value can be retreived
    * @return the entered text
    * @exception IllegalComponentStateException is thrown if the dialog was not shown before
    */
    public String getInputValue(String key)
    {
        if (!showed)
            throw new IllegalComponentStateException("Dialog was not shown yet");

        JTextField tf = (JTextField) inputs.get(key);
        if (tf == null)
            return null;
        // An empty field yields "", not null.
        return tf.getText() != null ? tf.getText() : "";
    }

    /** Returns one of {@link XFDialog#OK}, {@link XFDialog#CANCEL} or {@link XFDialog#CLOSED} after the dialog was shown */
    public int getResult()
    {
        if (!showed)
            throw new IllegalComponentStateException("Dialog was not shown yet");
        return result;
    }

    /**
     * New constraints for each row keep settings from the previous row from carrying over.
     */
    private GridBagConstraints getConstraints()
    {
        return new GridBagConstraints();
    }

	private JPanel createButtonPanel(ActionListener okListener, Action cancelAction)
	{
        JPanel ret = new JPanel(XFDialog.getButtonLayout());
		okButton = new JButton(XFDialog.getOkString());
		JButton cancel = new JButton(XFDialog.getCancelString());
		ret.add(okButton);
		ret.add(cancel);
		okButton.addActionListener(okListener);
		cancel.addActionListener(cancelAction);
        okButton.setName("button_ok");
        cancel.setName("button_cancel");
		return ret;
	}

    /**
    * Set the dialog to been resizeable. By default it is not.
    */
    public void setResizable(boolean b)
    {
        resizable = b;
    }

    /** Show the dialog */
    public void show()
    {
        // Preset so that Escape or the window close button report CLOSED.
        result = XFDialog.CLOSED;

        java.awt.Window owner = XFDialog.findOwnerWindow(parentComponent);
        JDialog dlg;
        if (owner instanceof Dialog)
            dlg = new JDialog((Dialog)owner, title, true);
        else if (owner instanceof Frame)
            dlg = new JDialog((Frame)owner, title, true);
        else
            dlg = new JDialog((Frame)null, title, true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The dialog reads the entered values only through the fields, which outlive it.
        ActionListener okListener = new OkListener(dlg);
        Action cancelAction = new CancelAction(dlg);
        Action closeAction = new CloseAction(dlg);

        JPanel buttons = createButtonPanel(okListener, cancelAction);
        JPanel cp = new JPanel(new BorderLayout());
        cp.add(content, BorderLayout.CENTER);
        cp.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(cp);

        // Enter, even inside a text field, triggers OK.
        dlg.getRootPane().setDefaultButton(okButton);
        // Escape disposes the dialog and leaves the result at CLOSED.
        dlg.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "xfescpressed");
        dlg.getRootPane().getActionMap().put("xfescpressed", closeAction);

		// The dialog must be packed before centering, which uses its final size.
		dlg.pack();
		dlg.setResizable(resizable);
        Point pos;
        if (owner != null) {
            pos = (Point) owner.getLocationOnScreen().clone();
		    pos.x += (owner.getWidth()-dlg.getWidth())/2;
		    pos.y += (owner.getHeight()-dlg.getHeight())/2;
        } else {
            pos = new Point();
		    pos.x = (Toolkit.getDefaultToolkit().getScreenSize().width-dlg.getWidth())/2;
		    pos.y = (Toolkit.getDefaultToolkit().getScreenSize().height-dlg.getHeight())/2;
        }
		dlg.setLocation(pos);

        dlg.show();
        // Set only after the modal show() has returned.
        showed = true;
    }

    private class OkListener implements ActionListener
    {
        private JDialog dlg;

		private OkListener(JDialog dlg)
        {
            this.dlg = dlg;
        }

		public void actionPerformed(ActionEvent e)
        {
            result = XFDialog.OK;
            dlg.dispose();
        }
    }

    private class CloseAction extends AbstractAction
    {
        private JDialog dlg;

		private CloseAction(JDialog dlg)
        {
            this.dlg = dlg;
        }

		public void actionPerformed(ActionEvent e)
        {
            dlg.dispose();
        }
    }

    private class CancelAction extends AbstractAction
    {
        private JDialog dlg;

		private CancelAction(JDialog dlg)
        {
            this.dlg = dlg;
        }

		public void actionPerformed(ActionEvent e)
        {
            result = XFDialog.CANCEL;
            dlg.dispose();
        }
    }
}
