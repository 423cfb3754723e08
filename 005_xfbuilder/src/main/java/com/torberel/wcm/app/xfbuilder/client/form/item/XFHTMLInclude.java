/*
 * A form item that stores an HTML/XML fragment in its "include" property as a Base64Encoded value
 * and edits it in a non-modal text dialog opened from its context menu. Opening the dialog decodes
 * the property into a text area. Closing it runs CheckXML.checkXML on the text, and any result
 * other than "ok" opens the modal ErrorMessage dialog, which asks whether to keep the changes,
 * discard them, or go on editing. Kept text is encoded again and written back with setProperty.
 * The dialog, scroll pane and text area are shared fields; they are built again whenever no edit
 * dialog is showing, and the text widgets are cleared once the window has closed.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.util.Base64Encoded;
import com.torberel.wcm.app.xfbuilder.util.xml.CheckXML;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class XFHTMLInclude extends FormItem {
	static final String defTagName = "xfhtmlinclude";
	static final String defHRName = "XFHTMLInclude";
	static final String defCaption = "HTMLInclude";

	/**
	 * These constants copy JOptionPane's values so that the codes returned by ErrorMessage can be
	 * matched in the switch in showEditDialog.
	 */
	public static final int YES_OPTION = JOptionPane.YES_OPTION;
	public static final int NO_OPTION = JOptionPane.NO_OPTION;
	public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;

	/**
	 * Null until the first edit. After dispose it keeps the old dialog, but isShowing() is false,
	 * so the next showEditDialog builds a new one.
	 */
	JDialog					editDialog;
	JScrollPane scroll;
	JTextArea editArea;

	JMenuItem editItem;
	
	public XFHTMLInclude(EditorManager man, FormItemFactory parent) {
		super(man,parent);
		init();

		editDialog = null;
		editItem = addContextMenuEntry(res.getString("xmit_editXMLInclude"));
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == editItem) {
					showEditDialog();
				}
			}
		};
		editItem.addActionListener(al);

	}

	public void destroy() {
		super.destroy();
		editItem = null;
	}
	
	void showEditDialog() {
		// If a dialog is already showing, it is reused and only brought to the front, so a second
		// menu click does not open a duplicate editor.
		if (editDialog == null || editDialog.isShowing() == false) {
			// The "include" value is cast to Base64Encoded and decoded into a 5-row by 40-column
			// area.
			editArea =
				new JTextArea(
					((Base64Encoded) getProperty("include").getValue())
						.getDecodedString(),
					5,
					40);
			editArea.setLineWrap(true);
			scroll =
				new JScrollPane(
					editArea,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			editDialog =
				new JDialog(
					XFormsBuilder.getInstance().editorFrame,
					res.getString("xtit_editXMLInclude"),
					false);
			editDialog.setContentPane(scroll);
			// Closing is left to the windowClosing handler so that the text can be checked first;
			// with a default close operation, a Cancel answer could not keep the editor open.
			editDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			editDialog.pack();
			// A final local copy lets the anonymous listener use this dialog as the owner of the
			// error dialog.
			final JDialog dialog = this.editDialog;

			editDialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					boolean closeWin = true;
					boolean writeChanges = true;
					String content = editArea.getText();
					String res = CheckXML.checkXML(content);
					// Valid text keeps both flags true, so it is written and the window closes
					// without a question.
					if (res.equalsIgnoreCase("ok") == false) {
						int i = showErrorMessage(dialog,res);
						// YES writes and closes, NO closes without writing, and CANCEL writes
						// nothing and leaves the editor open; any other value keeps both flags
						// true.
						switch (i) {
							case YES_OPTION :
								writeChanges = true;
								closeWin = true;
								break;
							case NO_OPTION :
								writeChanges = false;
								closeWin = true;
								break;
							case CANCEL_OPTION :
								writeChanges = false;
								closeWin = false;
								break;
						}
					}
					if (writeChanges)
					{
							Base64Encoded encoded = new Base64Encoded(content);
							setProperty("include",encoded,true);
					}
					if (closeWin) {
						editDialog.dispose();
					}
				}
				// Runs after dispose() and releases the text widgets; the next open creates fresh
				// ones from the current property value.
				public void windowClosed(WindowEvent e) {
					scroll = null;
					editArea = null;
				}
			});
		}
		this.editDialog.show();
		this.editDialog.toFront();
	}

	/**
	 * ErrorMessage is modal, so show() blocks until a button is pressed or the window is closed;
	 * getReturnValue() is then read from the disposed dialog.
	 */
	public static int showErrorMessage(JDialog owner,String errors) {
		ErrorMessage message = new ErrorMessage(owner,errors);
		message.pack();
		message.show();

		return message.getReturnValue();
	}

	static class ErrorMessage extends JDialog {
		JPanel mainPanel;
		JLabel 	titleLabel;
		JScrollPane scroll;
		JTextArea errorText;
		JLabel	questionLabel;
		JPanel	buttonPanel;
		JButton yesButton;
		JButton noButton;
		JButton cancelButton;
		
		String errors;

		/**
		 * CANCEL_OPTION is the default, so closing the window with its title-bar control
		 * (DISPOSE_ON_CLOSE) counts as "go on editing".
		 */
		int returnValue = CANCEL_OPTION;
		
		public ErrorMessage(JDialog owner,String errors) {
			super(owner,res.getString("xtit_xmlIncludeParseErrorMessage"),true);
			this.errors = errors;
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			buildUI();
		}

		private void buildUI() {
			// Grid rows: title at 0, error text at 1 taking all extra space, question at 2,
			// buttons at 3.
			mainPanel = new JPanel(new GridBagLayout());
			titleLabel = new JLabel(res.getString("xmsg_xmlCheckFoundErrors"));
			errorText = new JTextArea(this.errors);
			errorText.setEditable(false);
			scroll = new JScrollPane(errorText);
			questionLabel = new JLabel(res.getString("xmsg_xmlErrorKeepChanges"));
			buttonPanel = new JPanel();
			yesButton = new JButton(res.getString("xbut_yes"));
			noButton = new JButton(res.getString("xbut_no"));
			cancelButton = new JButton(res.getString("xbut_cancel"));

			buttonPanel.add(yesButton);
			buttonPanel.add(noButton);
			buttonPanel.add(cancelButton);
			
			GridBagConstraints gbc = new GridBagConstraints();
			mainPanel.add(titleLabel,gbc);

			gbc = new GridBagConstraints();
			gbc.gridy = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0f;
			gbc.weighty = 1.0f;
			mainPanel.add(scroll,gbc);

			gbc = new GridBagConstraints();
			gbc.gridy = 2;
			mainPanel.add(questionLabel,gbc);

			gbc = new GridBagConstraints();
			gbc.gridy = 3;
			mainPanel.add(buttonPanel,gbc);

			setContentPane(mainPanel);

			// Each button stores its option and then disposes the dialog, which ends the blocking
			// show() in showErrorMessage.
			yesButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					returnValue = YES_OPTION;
					dispose();
				}
			});

			noButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					returnValue = NO_OPTION;
					dispose();
				}
			});

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					returnValue = CANCEL_OPTION;
					dispose();
				}
			});
		}

		public int getReturnValue() {
			return returnValue;
		}
	}
	
}
