/*
 * Builds a modal, read-only text viewer. The constructor cuts the MIME type down to its base type
 * (anything after ';' dropped, lowercased), loads the text into an editor pane inside a fixed-size
 * scroll pane, and adds one OK button. That button is both the root pane's default button and
 * bound to the dialog's own actionPerformed, so Enter or a click disposes the dialog.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog that shows a text (e.g. a server response) of the given MIME type read-only, with
 * an OK button to close it.
 */
public class ShowStringInDialog extends JDialog implements ActionListener
{
    public ShowStringInDialog(Frame owner, String title, Locale locale, String text, String mimeType)
    {
        // The third argument makes the dialog modal, so showing it blocks the caller until it is
        // disposed.
        super(owner, title, true);
        ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.dialog.Res", locale);

        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        // JEditorPane knows text/plain, text/html and text/rtf; any other type is shown as plain text.
        String type = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.ENGLISH) : "text/plain";
        if (!type.equals("text/html") && !type.equals("text/rtf")) type = "text/plain";
        pane.setContentType(type);
        // A null text shows as an empty pane.
        pane.setText(text != null ? text : "");
        // Puts the caret at the start so the view opens at the top of a long text.
        pane.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(600, 400));

        JButton ok = new JButton(res.getString("xbut_ok"));
        ok.setName("button_ok");
        ok.addActionListener(this);
        JPanel buttons = new JPanel(XFDialog.getButtonLayout());
        buttons.add(ok);

        JPanel cp = new JPanel(new BorderLayout());
        cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        cp.add(scroll, BorderLayout.CENTER);
        cp.add(buttons, BorderLayout.SOUTH);
        setContentPane(cp);
        // Lets Enter press OK, which closes the dialog through actionPerformed.
        getRootPane().setDefaultButton(ok);
        pack();
        // Runs after pack so the dialog's final size is known when it is centred on the owner.
        setLocationRelativeTo(owner);
    }

    public void actionPerformed(ActionEvent e)
    {
        dispose();
    }
}
