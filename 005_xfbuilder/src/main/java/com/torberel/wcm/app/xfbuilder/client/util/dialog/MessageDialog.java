/*
 * Shows a modal message with a single OK button. The constructor turns the message into a
 * component once. Each show call builds a fresh JDialog around that content, centers it on the
 * owner window or the screen, and blocks until OK or the window close disposes it. Nothing is
 * reported back, and setResizable only takes effect if called before show.
 */
package com.torberel.wcm.app.xfbuilder.client.util.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A dialog used to display a message by {@link XFDialog#showMessageDialog}*/
class MessageDialog
{
    private Component parentComponent;
    private String title;
    private Object message;
    private JPanel content;
    private JButton okButton;
    private boolean resizable;

    MessageDialog(Component parentComponent, String title, Object message)
    {
        this.parentComponent = parentComponent;
        this.title = title;
        this.message = message;
        init();
    }

    private void init()
    {
        resizable = false;

        content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        Component lbl;
        // A Component message is used as is; other objects are rendered from their toString, so a
        // null message throws a NullPointerException here.
        if (message instanceof Component) {
            lbl = (Component) message;
        } else {
            lbl = createComponent(message.toString());
        }
        content.add(lbl, BorderLayout.CENTER);
    }

    /**
     * Splits the text at each newline into one left-aligned label per line in a single-column
     * grid; "x\ny" gives two labels, text without a newline gives one plain label.
     */
    private JComponent createComponent(String msg)
    {
        int idx = msg.indexOf('\n');
        if (idx < 0) {
            JLabel l = new JLabel(msg);
            l.setHorizontalAlignment(JLabel.LEFT);
            return l;
        }

        JPanel ret = new JPanel(new GridLayout(0,1));
        while (idx >= 0) {
            String str = msg.substring(0,idx);
            JLabel l = new JLabel(str);
            l.setHorizontalAlignment(JLabel.LEFT);
            ret.add(l);
            msg = msg.substring(idx+1);
            idx = msg.indexOf('\n');
        }
        JLabel l = new JLabel(msg);
        l.setHorizontalAlignment(JLabel.LEFT);
        ret.add(l);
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
    void show()
    {
        // The dialog is parented to the owner window when that is a Dialog or Frame; otherwise it
        // has no owner and is centered on the screen.
        java.awt.Window owner = XFDialog.findOwnerWindow(parentComponent);
        JDialog dlg;
        if (owner instanceof Dialog)
            dlg = new JDialog((Dialog)owner, title, true);
        else if (owner instanceof Frame)
            dlg = new JDialog((Frame)owner, title, true);
        else
            dlg = new JDialog((Frame)null, title, true);

        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ActionListener okListener = new OkListener(dlg);

        JPanel buttons = createButtonPanel(okListener);
        JPanel cp = new JPanel(new BorderLayout());
        cp.add(content, BorderLayout.CENTER);
        cp.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(cp);

        // Enter presses OK; no Escape binding is installed in this dialog.
        dlg.getRootPane().setDefaultButton(okButton);

		// Packing comes before positioning because centering uses the packed size, e.g. owner at
		// (0,0) sized 600x400 and dialog 200x100 give (200,150).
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
    }
    
	private JPanel createButtonPanel(ActionListener okListener)
	{
        JPanel ret = new JPanel(XFDialog.getButtonLayout());
		okButton = new JButton(XFDialog.getOkString());
		ret.add(okButton);
		okButton.addActionListener(okListener);
        okButton.setName("button_ok");
		return ret;
	}

    /**
     * Static because it only closes the dialog and keeps no outer state.
     */
    private static class OkListener implements ActionListener
    {
        private JDialog dlg;

		private OkListener(JDialog dlg)
        {
            this.dlg = dlg;
        }

		public void actionPerformed(ActionEvent e)
        {
            dlg.dispose();
        }
    }
}
