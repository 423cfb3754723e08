/*
 * Shows a debug panel with a tree, a key/value table and a scrolling text log, topped by an enable
 * toggle and a reset button. Whether anything is recorded depends on the dbgenabled flag of the
 * current FormManager, which the panel looks up through the builder on every call and which the
 * toggle writes. println appends numbered lines to a text buffer that drops its oldest text once
 * it exceeds 10000 characters, and setColumn rebuilds the whole table model from a hashtable on
 * each call.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;

public class FormDBGView extends JPanel {
	private XFormsBuilder theBuilder;
	protected Category logCat = Global.getLog(this);

	private JSplitPane jSplitPane1 = new JSplitPane();
	private JTable jTable1 = new JTable();
	private JScrollPane jScrollPane1 = new JScrollPane(jTable1);
	private JScrollPane jScrollPane2 = new JScrollPane();
	private JTextPane jTextPane2 = new JTextPane();
	private JSplitPane jSplitPane2 = new JSplitPane();
	private JTree jTree1 = new JTree();
	private Hashtable rows = new Hashtable();
	private StringBuffer sb = new StringBuffer();
	private int line = 0;
	JToolBar jToolBar1 = new JToolBar();
	JToggleButton Enabler = new JToggleButton();
	BorderLayout borderLayout1 = new BorderLayout();
	JButton Reset = new JButton();

	public FormDBGView(XFormsBuilder builder) {
		theBuilder = builder;
		Vector v = new Vector();
		v.add("Key");
		v.add("Value");
		jTable1.setModel(new DefaultTableModel(v, 0));
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The toggle starts matching the manager's flag, but the enabled and grey styling is only
		// applied when the toggle is clicked.
		Enabler.setSelected(getFormManager().dbgenabled);
		jTextPane2.setEditable(false);
	}

	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		Enabler.setMaximumSize(new Dimension(120, 25));
		Enabler.setMinimumSize(new Dimension(120, 25));
		Enabler.setPreferredSize(new Dimension(120, 25));
		Enabler.setText("Enable/Disable");
		Enabler.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Enabler_actionPerformed(e);
			}
		});
		Reset.setMaximumSize(new Dimension(120, 25));
		Reset.setMinimumSize(new Dimension(120, 25));
		Reset.setPreferredSize(new Dimension(120, 25));
		Reset.setText("Reset");
		Reset.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Reset_actionPerformed(e);
			}
		});
		this.add(jSplitPane1, BorderLayout.CENTER);
		jSplitPane1.add(jSplitPane2, "top");
		jSplitPane2.add(jTree1, "top");
		jSplitPane2.add(jScrollPane1, "bottom");
		jSplitPane1.add(jScrollPane2, "bottom");
		this.add(jToolBar1, BorderLayout.NORTH);
		jToolBar1.add(Enabler, null);
		jToolBar1.add(Reset, null);
		jScrollPane2.getViewport().add(jTextPane2, null);
		jSplitPane1.setDividerLocation(120);
		jSplitPane2.setDividerLocation(100);
	}

	public void println(String s) {
		if (getFormManager().dbgenabled) {
			// Once past 10000 characters the oldest 250 are dropped before appending, which can
			// cut an old line partway; the line counter keeps counting.
			if (sb.length() > 10000) {
				sb.delete(0, 250);
			}
			sb.append(line++ + ": " + s + "\n");
			update();
		}
	}

	public void setColumn(String key, String value) {
		if (getFormManager().dbgenabled) {
			rows.put(key, value);
			// Rows are rebuilt from the hashtable, whose key order is not fixed, so rows can
			// change position between calls; setting an existing key replaces its value.
			String[][] data = new String[rows.size()][2];
			Object[] keys = rows.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				data[i][0] = (String) keys[i];
				data[i][1] = (String) rows.get(keys[i]);
			}
			DefaultTableModel tm = new DefaultTableModel(data, new String[]{
					"Key", "Value"});
			jTable1.setModel(tm);
		}
	}

	private void update() {
		if (getFormManager().dbgenabled) {
			jTextPane2.setText(sb.toString());
		}
	}

	/**
	 * Writes the flag straight into the form manager, so println and setColumn stop or start
	 * recording at once.
	 */
	void Enabler_actionPerformed(ActionEvent e) {
		getFormManager().dbgenabled = Enabler.isSelected();
		jTree1.setEnabled(getFormManager().dbgenabled);
		jTable1.setEnabled(getFormManager().dbgenabled);
		if (getFormManager().dbgenabled) {
			jTextPane2.setForeground(Color.black);
		} else {
			jTextPane2.setForeground(Color.gray);
		}
		Reset.setEnabled(getFormManager().dbgenabled);
	}

	/**
	 * The line counter is not reset, so numbering continues after a reset; the display only
	 * refreshes while debugging is enabled.
	 */
	void Reset_actionPerformed(ActionEvent e) {
		sb.delete(0, sb.length());
		update();
	}

	/**
	 * Resolved on every call, so the panel always follows whichever form manager the editor model
	 * currently holds.
	 */
	private FormManager getFormManager() {
		return theBuilder.getEditorManager().getEditorModel().getFormManager();
	}
}
