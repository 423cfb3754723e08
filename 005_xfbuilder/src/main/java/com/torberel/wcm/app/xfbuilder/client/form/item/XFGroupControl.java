/*
 * A container form item whose allowed children are limited to XFLabel and XFImage instances. Its
 * context menu starts with entries to add several labels or several images. Each one asks for a
 * count, creates that many children through the form item factory, adds them at once and fires a
 * single undoable edit that covers all of them. Every child inserted here is prepared for the
 * group, gets a condition property if it has none and is placed at x 0, y 0. UDAddItem and
 * UDAddItems undo by removing the children and redo by adding them back, refreshing the tree each
 * time.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.PropertyFactory;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.InputDialog;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.MutableTreeNode;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The GroupControl (alias ImageGroup) stores a set of images 
 * or a set of labels
 */
public class XFGroupControl extends FormItem implements ActionListener {
	static final String defTagName = "xfimagegroup";
	static final String defHRName = "XFImageGroup";
	static final String defCaption = "ImageGroup";
	private HashMap classNames;
	private JMenuItem addLabels;
	private JMenuItem addImages;

	public XFGroupControl(EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		setAllowsChildren(true);
		init();
		// cmIdx places the new entries at the top of the menu: add labels at 0 and add images at
		// 1. Null entries at 2 and 4 surround the add-item entry inserted at 3.
		int cmIdx = 0;
		addLabels = addContextMenuEntry(res.getString("xmit_controlgroup_add_labels"), cmIdx++);
		addImages = addContextMenuEntry(res.getString("xmit_controlgroup_add_images"), cmIdx++);
		addLabels.addActionListener(this);
		addImages.addActionListener(this);

		addLabels.setName("item_add_multi_labels");
		addImages.setName("item_add_multi_images");

		addContextMenuEntry(null, cmIdx++);
		insertAddItemToContextMenu(contextMenu, cmIdx++);
    	addContextMenuEntry(null, cmIdx++);
	}

	/**
	 * @return number of items to add as child groups, or 0 if dialog was
	 *         cancelled
	 */
	private int showNumberOfControlsDialog() {
		String question = res.getString("xmsg_controlgroup_no_of_items");
		String title = res.getString("xtit_controlgroup_no_of_items");
		// The combo offers these counts, and the returned value is parsed below. A cancelled
		// dialog, an empty value or one that is not an integer gives 0; for example, "5" gives 5
		// and "x" gives 0.
		Object[] opt = new Object[] { "1", "2", "3", "5", "10" };
		InputDialog dlg = XFDialog.createInputDialog(XFormsBuilder.getInstance().editorFrame, title);

		dlg.addComboBox("items", question, opt, 2, true);
		dlg.show();
		int ret = dlg.getResult();

		if (ret != XFDialog.OK)
			return 0;

		String str = dlg.getComboValue("items").toString();

		if ("".equals(str))
			return 0;

		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * With a count of 0, the label and image branches add no children but still fire an edit with
	 * an empty array. Each child is added to the container before the edit is built, so the edit
	 * records work already done rather than performing it.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == addLabels) {

			int no = showNumberOfControlsDialog();
			Vector children = new Vector();
			for (int i = 0; i < no; i++) {
				FormItem child = getFormItemFactory().createFormItem(getEditorManager(), "XFLabel");
				// Default children are created before the child enters the container, so insert
				// sees the complete item.
				child.createDefaultChildren();
				that.add(child);
				children.add(child);
			}
			XFUndoableEdit edit = new UDAddItems(that,
					(FormItem[]) children.toArray(new FormItem[0]));
			getFormManager().fireUndoableEditHappened(new UndoableEditEvent(that, edit));
		} else if (e.getSource() == addImages) {
			int no = showNumberOfControlsDialog();
			Vector children = new Vector();
			for (int i = 0; i < no; i++) {
				FormItem child = getFormItemFactory().createFormItem(getEditorManager(), "XFImage");
				child.createDefaultChildren();
				that.add(child);
				children.add(child);
			}
			XFUndoableEdit edit = new UDAddItems(that,
					(FormItem[]) children.toArray(new FormItem[0]));
			getFormManager().fireUndoableEditHappened(new UndoableEditEvent(that, edit));

		} else {
			// Any other source is looked up in classNames to get the class name for the factory.
			// When the lookup gives null, nothing is created and no edit is fired.
			String className = (String) classNames.get(e.getSource());
			if (className != null) {
				FormItem child = getFormItemFactory().createFormItem(getEditorManager(), className);
				child.createDefaultChildren();
				that.add(child);
				XFUndoableEdit edit = new UDAddItem(that, child);
				getFormManager().fireUndoableEditHappened(new UndoableEditEvent(that, edit));
			}
		}
	}

	/**
	 * Preparation and the condition property are applied before super.insert. The position is
	 * reset afterwards, so every child starts at x 0, y 0 inside the group. The cast to FormItem
	 * after super.insert assumes every child is a FormItem.
	 */
	public void insert(MutableTreeNode child, int index, boolean register) {
		if (child instanceof FormItem) {
			((FormItem) child).prepareForGroup();
			addConditionToChild((FormItem) child);
		}
		super.insert(child, index, register);
		
		FormItem ch = (FormItem) child;
		if (ch.hasProperty("x"))
			ch.setProperty("x", new Integer(0), false);
		if (ch.hasProperty("y"))
			ch.setProperty("y", new Integer(0), false);
	}

	/**
	 * Builds a fresh DOM element named condition with a localized displayName and lets
	 * PropertyFactory turn it into a property of the child. The hasProperty check means a child
	 * inserted again still has only one condition property.
	 */
	public void addConditionToChild(FormItem child) {
		if (!child.hasProperty("condition")) {
			Document doc = XFDomHelperClient.getInstance().getNewDocument();
			Element propElement = doc.createElement("condition");
			propElement.setAttribute("displayName", res.getString("xfld_property_condition"));
			Property prop = PropertyFactory.getInstance(getClient()).getProperty(child,
			 propElement);
			child.addProperty(prop);
		}
	}

	public void destroy() {
		super.destroy();
		if (classNames != null) {
			classNames.clear();
			classNames = null;
		}
	}
  	/**
  	 * @see com.torberel.wcm.app.xfbuilder.client.form.item.FormItem#allowsPaste()
  	 */
  	public boolean allowsPaste() {
  	    return false;
  	}

  	/**
  	 * Uses instanceof, so subclasses of XFLabel and XFImage are accepted too.
  	 */
  	public boolean allowsChild(FormItem it) {
  	   return (it instanceof XFLabel || it instanceof XFImage);
  	  
  	}



    /**
     * Accepts an insertion only when every character is a digit. A string with one non-digit is
     * dropped whole, not filtered: "12" is inserted, but "12a" inserts nothing. Null is ignored,
     * and an empty string passes the loop.
     */
    private static class IntDocument
        extends PlainDocument {
        public void insertString(int offs, String str, AttributeSet attrs)
            throws BadLocationException {
            if (str == null) {
                return;
            }
            char[] ch = str.toCharArray();
            for (int i = 0; i < ch.length; i++)
                if (!Character.isDigit(ch[i]))
                    return;
            super.insertString(offs, str, attrs);
        }
    }
    
    /**
     * Records one child added to the container. Undo removes it, redo adds it again with add, and
     * both refresh the form tree afterwards.
     */
    private class UDAddItem extends XFUndoableEdit {
        private FormItem cb;
        private FormItem child;
        
        UDAddItem(FormItem cb, FormItem child) {
            this.cb = cb;
            this.child = child;
        }
        public void undo() throws CannotUndoException {
            super.undo();
            cb.remove(child);
            getFormManager().updateTree();
        }
        public void redo() throws CannotRedoException {
            super.redo();
            cb.add(child);
            getFormManager().updateTree();
        }
        public String getPresentationName() {
            return res.getString("xtol_controlgroup_add_item");
        }
        
    }
    
    /**
     * Like UDAddItem, but for all children from one add action. Redo re-adds them in their
     * original creation order.
     */
    private class UDAddItems extends XFUndoableEdit {
        private FormItem cb;
        private FormItem[] children;

        UDAddItems(FormItem cb, FormItem[] children) {
            this.cb = cb;
            this.children = children;
        }
        public void undo() throws CannotUndoException {
            super.undo();
            for (int i = 0; i < children.length; i++)
                cb.remove(children[i]);
            getFormManager().updateTree();
        }
        public void redo() throws CannotRedoException {
            super.redo();
            for (int i = 0; i < children.length; i++)
                cb.add(children[i]);
            getFormManager().updateTree();
        }
        public String getPresentationName() {
            return res.getString("xtol_controlgroup_add_items");
        }
        
    }
}
