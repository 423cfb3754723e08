/*
 * Shows the namespace, default value, minOccurs and maxOccurs attributes of one schema element in
 * a Swing panel and records each change as an undoable edit. setDataObject loads the node's
 * attributes into a combo box and three text fields. Enter, focus loss and combo selection all
 * lead into actionPerformed, which compares the fields with the attributes and builds a
 * ChangeAttributeAction on any difference. That action's constructor already writes the field
 * values into the node, so firing it only adds it to the undo history. The lock and redoable flags
 * keep the loading phase from triggering these listeners.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * This class represents the edittable view of an XFormElement
 * i.e. it has different view elements for the non-scalar values
 *
 *
 */

public class ElementView extends JPanel implements ActionListener, FocusListener, ItemListener {
  /**
   * Shared by all instances and by ChangeAttributeAction for its presentation name; each
   * constructor reloads it for the editor manager's user locale.
   */
  static ResourceBundle res;
  JTextField t1;
  JTextField tmin;
  JTextField tmax;
	JComboBox nsBox = null;
  AbstractDataObject dataObject;
	private DataManager dataManager;
	/**
	 * False while setDataObject fills the fields; an edit triggered then is still applied by the
	 * action's constructor but killed with die() instead of reaching the undo history.
	 */
	private boolean redoable = true;
	/**
	 * True while the combo model is cleared and replaced; those steps fire item events that
	 * actionPerformed must ignore, because elementNode may still be null or belong to the previous
	 * object.
	 */
	private boolean lock = false;
	Node elementNode;
	
	/*
   * This method creates the layout of the DataElementView
   * localized Strings are loaded from a resource file and
   * have the prefix xfld_
   */
	private void buildUI(){
		// Each row is a label in column 0 at natural size, then an input that fills horizontally
		// and ends the row through REMAINDER; the one constraints object is reused, so gridwidth
		// is reset to 1 before each label, or the label would take a whole row.
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		JLabel label = null;
		
		// ui element for the namespace
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5,3,5,3);
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		// Create the display elements
		label = new JLabel(res.getString("xfld_namespace"));
		layout.setConstraints(label,gbc);
		add(label);
		
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		nsBox = new JComboBox();
		label.setLabelFor(nsBox);
		nsBox.addItemListener(this);
		layout.setConstraints(nsBox,gbc);
		add(nsBox);
		nsBox.setName("element_namespace");
		
		
		// ui element for the default value
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5,3,5,3);
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		// Create the display elements
		label = new JLabel(res.getString("xfld_Default_"));
		layout.setConstraints(label,gbc);
		add(label);
		
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		t1 = new JTextField(res.getString("xfld_default_Text"));
		label.setLabelFor(t1);
		t1.setName("element_default");
		t1.addActionListener(this);
		t1.addFocusListener(this);
		layout.setConstraints(t1,gbc);
		add(t1);
		
		// ui element 1 for minOccurs
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		label = new JLabel(res.getString("xfld_minOccurs"));
		layout.setConstraints(label,gbc);
		add(label);
		
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// Both occurrence fields start at 1 until setDataObject overwrites them; the text is
		// stored as typed, with no numeric check.
		tmin = new JTextField("1");
		tmin.addActionListener(this);
		tmin.addFocusListener(this);
		layout.setConstraints(tmin,gbc);
		add(tmin);
		label.setLabelFor(tmin);
		tmin.setName("element_minoccurs");
		
		// ui element 2 for maxOccurs
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		label = new JLabel(res.getString("xfld_maxOccurs"));
		layout.setConstraints(label,gbc);
		add(label);
		
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		tmax = new JTextField("1");
		tmax.addActionListener(this);
		tmax.addFocusListener(this);
		label.setLabelFor(tmax);
		tmax.setName("element_maxoccurs");
		layout.setConstraints(tmax,gbc);
		add(tmax);
	}
  /**
   * Order matters: lock covers only the model rebuild, and redoable stays false until every field
   * and the combo show the new element, so item events from setSelectedItem cannot record an edit.
   */
  public void setDataObject(AbstractDataObject dataobject){
	  lock = true;
	  redoable = false;
		  dataObject = dataobject;
		  nsBox.removeAllItems();
			if (dataManager.getDataView() != null) {
				// The first entry of the data view's namespace list supplies the combo items;
				// without a data view the combo stays empty after removeAllItems.
				DefaultComboBoxModel nsModel = new DefaultComboBoxModel(dataManager.getDataView().getNamepaces()[0]);
				nsBox.setModel(nsModel);
			}
		  lock = false;
	      elementNode = dataobject.getElementNode();
	      // An element without an ns attribute takes the combo's current selection, normally its
	      // first item after the model swap, and has it written back at once, so actionPerformed
	      // later sees no difference.
	      String ns = ((Element)elementNode).getAttribute("ns");
		  if (ns == null || ns.length() == 0) {
			  ns = (String) nsBox.getSelectedItem();
			  ((Element)elementNode).setAttribute("ns", ns);
		  }
			t1.setText(((Element)elementNode).getAttribute("default"));
			tmin.setText(((Element)elementNode).getAttribute("minOccurs"));
			tmax.setText(((Element)elementNode).getAttribute("maxOccurs"));
			if (nsBox != null && ns != null) {
				nsBox.setSelectedItem(ns);
			}
	  redoable = true;
	}
	
    public void setEnabled(boolean enabled) {
	    t1.setEnabled(enabled);
	    tmin.setEnabled(enabled);
	    tmax.setEnabled(enabled);
	    nsBox.setEnabled(enabled);
  }
  public ElementView(DataManager manager){
		 dataManager = manager;
	     res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", manager.getEditorManager().getUserLocale());
		 buildUI();
	}

  public void focusLost(FocusEvent e) {
		  actionPerformed(new ActionEvent(e.getSource(), 0, null));
	}
	public void focusGained(FocusEvent e) {}

	
	/**
	 * A selection change delivers a deselect and a select event; once the first has applied the
	 * new namespace, the second finds nothing changed.
	 */
	public void itemStateChanged(ItemEvent e) {
		actionPerformed(new ActionEvent(e.getSource(), 0, null));
	}

	public void actionPerformed(ActionEvent e) {
		if (lock){
			return;
		}
		// Create UndoableAction and fire
		// UndoableEvent
		
		UndoableEdit action = null;
		String ns = ((Element)elementNode).getAttribute("ns");
		if (ns == null) {
			ns = "";
		}
		
		// Only a real difference creates an edit: with the default attribute "a" and the field
		// showing "a", matching occurrences and the same namespace, repeated Enter or focus-loss
		// events do nothing.
		if (!((Element)elementNode).getAttribute("default").equals(t1.getText())||
		!((Element)elementNode).getAttribute("minOccurs").equals(tmin.getText())||
		!((Element)elementNode).getAttribute("maxOccurs").equals(tmax.getText())||
		!ns.equals(nsBox.getSelectedItem())){
			action = new ChangeAttributeAction(dataManager.getDataView());
			if (redoable) {
				dataManager.fireUndoableEditEvent(new UndoableEditEvent(e.getSource(), action));
			}
			else  {
				action.die();
			}
		} 
	}

	/**
	 * undoable action for changing the default value, occurrence
	 * limits or namespace of an element
	 */
	public class ChangeAttributeAction extends XFUndoableEdit {
		/**
		 * The data view whose DataElementView and tree the action uses; start, undo and redo reach
		 * the fields through it rather than through the enclosing panel.
		 */
		private DataView receiver;

		private AbstractDataObject dataObject;
		private String defaultText;
		private String minOccursText;
		private String maxOccursText;
		private String nsText;
		private String oldDefaultText;
		private String oldMinOccursText;
		private String oldMaxOccursText;
		private String oldNsText;

		public ChangeAttributeAction(DataView receiver) {
			this.receiver = receiver;
			start();
		}
		public String getPresentationName() {
			return res.getString("xtol_change_node_attributes");
		}

		/**
		 * The view's listeners are detached while start puts the stored values back into the
		 * fields, so the combo's item event cannot reach actionPerformed and record a second edit.
		 */
		public void redo() {
			super.redo();
			t1.removeFocusListener(receiver.DataElementView);
			tmax.removeFocusListener(receiver.DataElementView);
			tmin.removeFocusListener(receiver.DataElementView);
			nsBox.removeItemListener(receiver.DataElementView);
			t1.removeActionListener(receiver.DataElementView);
			tmax.removeActionListener(receiver.DataElementView);
			tmin.removeActionListener(receiver.DataElementView);
			start();
			t1.addFocusListener(receiver.DataElementView);
			tmax.addFocusListener(receiver.DataElementView);
			tmin.addFocusListener(receiver.DataElementView);
			nsBox.addItemListener(receiver.DataElementView);
			t1.addActionListener(receiver.DataElementView);
			tmax.addActionListener(receiver.DataElementView);
			tmin.addActionListener(receiver.DataElementView);
		}
		
		/**
		 * The first call, with dataObject still null, captures the field values as the new state;
		 * later calls come from redo, refill the fields and reselect the element in the tree.
		 * Either way the current attributes are saved as the undo state before the new ones are
		 * written.
		 */
		public void start() {
			if (receiver != null) {
				if (dataObject == null) {
					dataObject = receiver.DataElementView.dataObject;
					defaultText = receiver.DataElementView.t1.getText();
					minOccursText = receiver.DataElementView.tmin.getText();
					maxOccursText = receiver.DataElementView.tmax.getText();
					nsText = (String) receiver.DataElementView.nsBox.getSelectedItem();
				}
				else {
					receiver.DataElementView.t1.setText(defaultText);
					receiver.DataElementView.tmin.setText(minOccursText);
					receiver.DataElementView.tmax.setText(maxOccursText);
					receiver.DataElementView.nsBox.setSelectedItem(nsText);
					receiver.tree.setSelectionPath(new TreePath(((GenericDataObject)dataObject).getPath()));
				}
				oldDefaultText = ((Element)receiver.DataElementView.elementNode).getAttribute("default");
				oldMinOccursText = ((Element)receiver.DataElementView.elementNode).getAttribute("minOccurs");
				oldMaxOccursText = ((Element)receiver.DataElementView.elementNode).getAttribute("maxOccurs");
				oldNsText = ((Element)receiver.DataElementView.elementNode).getAttribute("ns");
				((Element)receiver.DataElementView.elementNode).setAttribute("default", defaultText);
				((Element)receiver.DataElementView.elementNode).setAttribute("minOccurs", minOccursText);
				((Element)receiver.DataElementView.elementNode).setAttribute("maxOccurs", maxOccursText);
				((Element)receiver.DataElementView.elementNode).setAttribute("ns", nsText);
				((GenericDataObject)dataObject).setNamespacePrefix(nsText);
				dataManager.setChanged();
				receiver.tree.repaint();
			}
		}
		/**
		 * Attributes are restored before the fields, so when setSelectedItem fires an item event,
		 * actionPerformed already finds fields and attributes equal and creates no edit.
		 */
		public void undo() {
			super.undo();
			receiver.tree.setSelectionPath(new TreePath(((GenericDataObject)dataObject).getPath()));
			((Element)receiver.DataElementView.elementNode).setAttribute("default", oldDefaultText);
			((Element)receiver.DataElementView.elementNode).setAttribute("minOccurs", oldMinOccursText);
			((Element)receiver.DataElementView.elementNode).setAttribute("maxOccurs", oldMaxOccursText);
			((Element)receiver.DataElementView.elementNode).setAttribute("ns", oldNsText);
			receiver.DataElementView.t1.setText(oldDefaultText);
			receiver.DataElementView.tmin.setText(oldMinOccursText);
			receiver.DataElementView.tmax.setText(oldMaxOccursText);
			receiver.DataElementView.nsBox.setSelectedItem(oldNsText);
			((GenericDataObject)dataObject).setNamespacePrefix(oldNsText);
			dataManager.setChanged();
			receiver.tree.repaint();
		}

		/**
		 * Used on edits created while loading, right after the constructor applied them; with
		 * receiver null, a later start does nothing.
		 */
		public void die() {
			super.die();
			receiver = null;
			defaultText = null;
			minOccursText = null;
			maxOccursText = null;
			nsText = null;
			oldDefaultText = null;
			oldMinOccursText = null;
			oldMaxOccursText = null;
			oldNsText = null;
		}
	}
	
}
