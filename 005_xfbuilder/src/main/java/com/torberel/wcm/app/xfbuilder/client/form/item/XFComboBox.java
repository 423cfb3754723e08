/*
 * Defines the combo box form item, which holds XFItem children and runs in one of two modes. In
 * static mode, items are added by hand from a context-menu entry. In dynamic mode, the items come
 * from a data property that has a value list. Binding a property through setPropertyRef picks the
 * mode: with a value list and the user's consent, the children are removed and the mode becomes
 * dynamic; if the user declines, the old property reference is restored; with no value list, the
 * mode becomes static. Manual additions are recorded as undoable edits, and the add entry is
 * disabled while the mode is dynamic.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.AbstractDataObject;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/* ==================================================================
 * ComboBox form item
 * ================================================================== */
public class XFComboBox extends FormItem {
	// ---------------------------------------------------
	private static final String PROPERTY_MODE = "mode";
	private static final String PROPERTY_MODE_VALUE_STATIC = "static";
	private static final String PROPERTY_MODE_VALUE_DYNAMIC = "dynamic";
	
	// ---------------------------------------------------
	// CLASS Variables

	static final String defTagName = "xfcombobox";

	static final String defHRName = "XFComboBox";

	static final String defCaption = "ComboBox";

	// ---------------------------------------------------

	JMenuItem mi2;

	// ---------------------------------------------------
	// Constructors and init

	public XFComboBox( EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);

		// context menu entry for adding items
		setAllowsChildren(true);
		// initContextMenu dereferences mi2, so the entry is created here, before init runs at the
		// end of the constructor.
		mi2 = addContextMenuEntry(res.getString("LBL_ADD_ITEM")); 
		mi2.setName("item_add_cbitem");

		ActionListener al = new ActionListener() {
			public void actionPerformed( ActionEvent e) {
				// The source check ties this listener to the single add-item entry.
				if (e.getSource() == mi2) {
					FormItem child = getFormItemFactory().createFormItem(getEditorManager(), "XFItem");
					child.createDefaultChildren();
					// The child is added before the edit is created, so the edit records an
					// addition that is already done: undo removes the child and redo adds it back.
					that.add(child);

					XFUndoableEdit edit = new UDAddItem(that, child);
					getFormManager().fireUndoableEditHappened(new UndoableEditEvent(that, edit));
				}
			}
		};
		mi2.addActionListener(al);

		init();
	}

	// Connect properties listeners
	protected void bindViewMethods() {
		super.bindViewMethods();
		// Bound with two String arguments so that setPropertyRef receives both the old and the new
		// reference, which lets a declined change be rolled back.
		connectMethod(getProperty("propertyRef"), "setPropertyRef", new String[] { "java.lang.String", "java.lang.String" });
	}
	
	public boolean isEditingControl() {
		return true;
	}

	public boolean isDynamicControl() {
		return true;
	}
	
	public void destroy() {
		super.destroy(); 
		mi2 = null;
	}

	public boolean allowsPaste() {
		return false;
	}
	
	public void setPropertyRef(String oldProperty, String property) {
		if (this.getDataManager() != null &&
			this.hasProperty(PROPERTY_MODE)) {
			AbstractDataObject obj = this.getDataManager().getPropertyNode(property);
			if (obj != null &&
				obj.hasValueList()) {
				// Defaults to YES so that no question is asked, and the switch to dynamic mode
				// goes ahead, when consistency checking is off, when there is no form manager, or
				// during drag-and-drop creation.
				int r = XFDialog.YES;
					
				if (this.getDataManager().isConsistencyChecking() &&
					this.getFormManager() != null &&
					!this.getFormManager().isDndCreating()) {
					r = XFDialog.showConfirmDialog(XFormsBuilder.getInstance().editorFrame, res
							.getString("xtit_delete_cb_items"), res.getString("xmsg_delete_cb_items"),
							XFDialog.YES_NO_OPTION);
				}
				
				if (r == XFDialog.YES) {
					//Mode is 'dynamic", delete children of combobox		
					super.setPropertyRef(property);
					this.setProperty(PROPERTY_MODE, PROPERTY_MODE_VALUE_DYNAMIC, false);
					// Dynamic items come from the data value list, so the manually added children
					// are dropped.
					this.clearChildren();
				} else {
					// Restores the previous reference and leaves the mode and the children
					// unchanged.
					this.setProperty( "propertyRef", oldProperty, false );
				}
				// Returning here skips the static fallback below, so a declined change does not
				// alter the mode.
				return;
			}
		}
    	// Mode is 'static'
	    this.setProperty(PROPERTY_MODE, PROPERTY_MODE_VALUE_STATIC, false);
	}
	
	private void clearChildren() {
		// Both branches work on a clone because removing items changes the children vector during
		// the loop. With a form manager, the removal goes through it in one call against its
		// current form model.
		if (this.children != null && this.getFormManager() != null) {
			this.getFormManager().remove(
				this.getFormManager().getFormModel(),
				(Vector)this.children.clone(),
				false, false, true, true);
		} else if (this.children != null) {
			Vector copy = (Vector)this.children.clone();
			for (int i = 0; i < copy.size(); i++) {
				this.remove((FormItem)copy.get(i));
			}
		}
	}
	// context menus
	protected void initContextMenu() {
		super.initContextMenu();
		// override context menu enable
		if (this.hasProperty(PROPERTY_MODE) &&
			this.getProperty(PROPERTY_MODE).getValue().equals(PROPERTY_MODE_VALUE_DYNAMIC)) {
			// Dynamic combo boxes get their items from data, so manual adding is disabled.
			mi2.setEnabled(false);
		} else {
			mi2.setEnabled(true);
		}	
	}

	public String getDisplayProperty() {
		// Shows the mode in the item label, for example ":(dynamic)".
		Property cprop = getProperty(PROPERTY_MODE);
		if (cprop != null) {
			return ":(" + cprop.getStringValue() + ")";
		} else {
			return "";
		}
	}
    
	public void createDefaultChildren() {
		super.createDefaultChildren(); 
		
		// Creates three XFItem children whose value and display name are 1, 2 and 3. A null
		// returned by the factory is skipped.
		for (int i = 1; i <= 3; i++) {
			FormItem ch = getFormItemFactory().createFormItem(getEditorManager(), "XFItem");
			if (ch != null) {
				ch.setProperty("value", String.valueOf(i), false);
				ch.setProperty("displayName", String.valueOf(i), false);
				this.add(ch);
			}
		}	
	}
	
	
	/**
	 * Undo entry for a manually added item. Both undo and redo refresh the tree so that the
	 * displayed structure matches the model.
	 */
	private class UDAddItem extends XFUndoableEdit {
		private FormItem cb, child;

		UDAddItem( FormItem cb, FormItem child) {
			this.cb = cb;
			this.child = child;
		}

		public void undo() throws CannotUndoException {
			super.undo();
			cb.remove(child);
			XFComboBox.this.getFormManager().updateTree();
		}

		public void redo() throws CannotRedoException {
			super.redo();

			cb.add(child);
			XFComboBox.this.getFormManager().updateTree();
		}

		public String getPresentationName() {
			return res.getString("xmit_add_combobox_item");
		}
	}

}
