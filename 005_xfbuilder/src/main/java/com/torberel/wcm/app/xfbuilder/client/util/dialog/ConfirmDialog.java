/*
 * Builds and shows a modal confirmation dialog with yes and no buttons, plus a cancel button for
 * YES_NO_CANCEL_OPTION. The constructor turns the message into a component and prepares the
 * content panel. Callers may then set captions and resizability. show() builds a fresh JDialog
 * with its buttons and blocks until a button handler or the window close disposes it. Each handler
 * records its answer in the shared result field before disposing, so getResult is valid only after
 * show has returned.
 */
package com.torberel.wcm.app.xfbuilder.client.util.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/** A confirm dialog used for yes, no and cancel questions shown by {@link XFDialog} */
public class ConfirmDialog
{
    private String title;
    private Component message;
    private Component parentComponent;
    /**
     * After init an OK_CANCEL_OPTION value is stored as YES_NO_OPTION, so only
     * YES_NO_CANCEL_OPTION adds a cancel button.
     */
    private int type;
    private JPanel content;
    private JButton yesButton;
    private JButton noButton;
    private JButton cancelButton;
    /**
     * Caption overrides; null means the localized default from XFDialog is used when show builds
     * the buttons.
     */
    private String yesString;
    private String noString;
    private String cancelString;
    private boolean resizable;
    /**
     * Written by the button handlers while the modal dialog is open; show resets it to CLOSED
     * first.
     */
    private int result;
    /**
     * Set only after the blocking show returns; getResult refuses to answer before that.
     */
    private boolean showed;

    /**
    * Create the dialog
    * @param parentComponent is the parent component
    * @param title is the dialog title
    * @param message is the message displayed by the dialog
    * @param type is one of {@link XFDialog#YES_NO_OPTION}, {@link XFDialog#YES_NO_CANCEL_OPTION} or {@link XFDialog#OK_CANCEL_OPTION}
    */
    ConfirmDialog(Component parentComponent, String title, Object message, int type)
    {
        this.parentComponent = parentComponent;
        this.title = title;
        // A Component message is placed as is; any other object is rendered from its toString, so
        // a null message throws a NullPointerException here.
        if (message instanceof Component) {
            this.message = (Component) message;
        } else {
            this.message = createComponent(message.toString());
        }
        this.type = type;
        init();
    }

    private void init()
    {
        resizable = false;
        showed = false;
        // The captions must be reset before the OK_CANCEL branch below, which sets two of them.
        yesString = null;
        noString = null;
        cancelString = null;
        // OK_CANCEL is shown as a two-button yes/no dialog with OK and Cancel captions, so
        // pressing OK yields YES and Cancel yields NO, never OK or CANCEL.
        if (type == XFDialog.OK_CANCEL_OPTION) {
            type = XFDialog.YES_NO_OPTION;
            setYesButtonCaption(XFDialog.getOkString());
            setNoButtonCaption(XFDialog.getCancelString());
        }

        content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // With no constraint the message lands in the BorderLayout center.
        content.add(message);
    }

    /**
     * Splits the text at each newline into one left-aligned label per line, stacked in a
     * single-column grid; "a\nb" gives labels "a" and "b", "a\n" gives "a" and an empty label, and
     * text without a newline yields one plain label.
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
    * Set a different caption for the yes-button.
    * If this method is not called, the button label will be careted using {@link XFDialog#getYesString}
    */
    public void setYesButtonCaption(String caption)
    {
        yesString = caption;
    }

    /**
    * Set a different caption for the no-button.
    * If this method is not called, the button label will be careted using {@link XFDialog#getNoString}
    */
    public void setNoButtonCaption(String caption)
    {
        noString = caption;
    }

    /**
    * Set a different caption for the cancel-button.
    * If this method is not called, the button label will be careted using {@link XFDialog#getCancelString}
    */
    public void setCancelButtonCaption(String caption)
    {
        cancelString = caption;
    }

    /**
    * Set the dialog to been resizeable. By default it is not.
    */
    public void setResizable(boolean b)
    {
        resizable = b;
    }

    /** Returns one of {@link XFDialog#YES}, {@link XFDialog#NO}, {@link XFDialog#CANCEL} or {@link XFDialog#CLOSED} after the dialog was shown */
    public int getResult()
    {
        if (!showed)
            throw new IllegalComponentStateException("Dialog was not shown yet");
        return result;
    }

	/**
	 * Runs inside show, so captions set at any time before show take effect; the cancel button is
	 * created, added, wired and named only for YES_NO_CANCEL_OPTION, where cancelAction is
	 * non-null.
	 */
	private JPanel createButtonPanel(ActionListener yesListener, Action noAction, Action cancelAction)
	{
        JPanel ret = new JPanel(XFDialog.getButtonLayout());

        String yes;
        if (yesString == null)
            yes = XFDialog.getYesString();
        else
            yes = yesString;

        String no;
        if (noString == null)
            no = XFDialog.getNoString();
        else
            no = noString;

        String cancel;
        if (cancelString == null)
            cancel = XFDialog.getCancelString();
        else
            cancel = cancelString;

        yesButton = new JButton(yes);
		noButton = new JButton(no);
        if (type == XFDialog.YES_NO_CANCEL_OPTION)
		    cancelButton = new JButton(cancel);

		ret.add(yesButton);
        ret.add(noButton);
        if (type == XFDialog.YES_NO_CANCEL_OPTION)
	        ret.add(cancelButton);

		yesButton.addActionListener(yesListener);
		noButton.addActionListener(noAction);
        if (type == XFDialog.YES_NO_CANCEL_OPTION)
 		    cancelButton.addActionListener(cancelAction);

        // Fixed names identify each button regardless of its localized caption.
        yesButton.setName("button_yes");
        noButton.setName("button_no");
        if (type == XFDialog.YES_NO_CANCEL_OPTION)
            cancelButton.setName("button_cancel");
		return ret;
	}
    
    /** Show the dialog */
    public void show()
    {
        // Reset first so that closing the window or pressing Escape, which set no answer, reports
        // CLOSED.
        result = XFDialog.CLOSED;

        java.awt.Window owner = XFDialog.findOwnerWindow(parentComponent);
        JDialog dlg;
        // The dialog is parented to the owner window when that is a Dialog or Frame; otherwise it
        // has no owner.
        if (owner instanceof Dialog)
            dlg = new JDialog((Dialog)owner, title, true);
        else if (owner instanceof Frame)
            dlg = new JDialog((Frame)owner, title, true);
        else
            dlg = new JDialog((Frame)null, title, true);

        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ActionListener yesListener = new YesListener(dlg);
        Action noAction = new NoAction(dlg);
        Action closeAction = new CloseAction(dlg);
        Action cancelAction = null;
        if (type == XFDialog.YES_NO_CANCEL_OPTION) 
			cancelAction = new CancelAction(dlg);

        JPanel buttons = createButtonPanel(yesListener, noAction, cancelAction);
        JPanel cp = new JPanel(new BorderLayout());
        cp.add(content, BorderLayout.CENTER);
        cp.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(cp);

        // Enter triggers the yes button.
        dlg.getRootPane().setDefaultButton(yesButton);
        // Escape anywhere in the dialog runs CloseAction, which disposes without touching result,
        // so the outcome stays CLOSED.
        dlg.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "xfescpressed");
        dlg.getRootPane().getActionMap().put("xfescpressed", closeAction);

		// Packing must precede the centering because the position uses the packed size: an owner
		// at (100,50) sized 800x600 and a 300x200 dialog give (350,250); without an owner the
		// dialog is centered on the screen.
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

        // For a modal dialog this call blocks until a handler disposes it, so result is final when
        // showed is set.
        dlg.show();
        showed = true;
    }

    /**
     * Each handler below stores its answer in the outer result and disposes the dialog, which ends
     * the blocking show.
     */
    private class YesListener implements ActionListener
    {
        private JDialog dlg;

		private YesListener(JDialog dlg)
        {
            this.dlg = dlg;
        }

		public void actionPerformed(ActionEvent e)
        {
            result = XFDialog.YES;
            dlg.dispose();
        }
    }

    /**
     * Used for Escape; leaves result at CLOSED.
     */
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

    private class NoAction extends AbstractAction
    {
        private JDialog dlg;

		private NoAction(JDialog dlg)
        {
            this.dlg = dlg;
        }

		public void actionPerformed(ActionEvent e)
        {
            result = XFDialog.NO;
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
