/*
 * Defines the root group of a form tree and keeps its properties in step with the form view that
 * shows it. Several methods find that view by scanning the form manager's form models for the one
 * whose root group is this item, then resize its rulers, set its orientation or make it active.
 * The positioning and rulersetting properties mirror each other through positioningChanged and
 * setRulerMode. Caption changes are checked for name clashes, and auto-sizing derives the minimum
 * extent from the visible children. Ruler resizes made by autoExpand and by the reset-ruler menu
 * action are wrapped in SetRulerAction so they can be undone.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormEditorPanel;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.FormView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* ======================================================================= *
 * Form item, root of the form tree                                        *
 * ======================================================================= */
public class XFForm extends XFGroup {
	// ---------------------------------------------------
	// member variables

	// name of root form so we can check renames
	private String formName;

	// context menus
	JMenuItem autoRuler; // reset ruler entry

	// ---------------------------------------------------
	// Constructors and init

	public XFForm( EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		// Marks this item as the tree root; setLeaf(false) lets it hold children.
		isRoot = true;
		setLeaf(false);

		// now pimp the context menu as root
		insertAddItemToContextMenu(rootContextMenu, 0);
		rootContextMenu.addSeparator();
		// The reset-rulers and sort entries follow the add-item entries and a separator. Their
		// names let them be looked up by name.
		JMenuItem item = rootContextMenu.add(new AutoRulerAction(this));
		item.setName("item_reset_rulers");
		item = rootContextMenu.add(new SortTreeAction());
		item.setName("item_sort_tree");
	}

	// Connect properties listeners
	protected void bindViewMethods() {
		super.bindViewMethods();
		// Each property is bound to its handler, which receives the new value as a String.
		connectMethod(getProperty("caption"), "checkFormNames", new Class[] { String.class });
		connectMethod(getProperty("rulersetting"), "setRulerMode", new Class[] { String.class });
		connectMethod(getProperty("positioning"), "positioningChanged", new Class[] { String.class });
		connectMethod(getProperty("orientation"), "orientationChanged", new Class[] { String.class });
	}

	/** link positioning property to rulersetting property */
	public void positioningChanged( String val) {
		// Each branch writes rulersetting only when it differs. setRulerMode writes positioning
		// back under the same guard, so if each write triggers the other handler, the exchange
		// stops once both properties agree.
		if ("default".equals(val)) {
			if (!getProperty("rulersetting").getStringValue().equals("default")) {
				setProperty("rulersetting", "default", true);
			}
		}
		else if ("absolute".equals(val)) {
			if (!getProperty("rulersetting").getStringValue().equals("absolute")) {
				setProperty("rulersetting", "absolute", true);
			}
		}
		else {
			// Any value other than default and absolute, such as relative, maps to percent.
			if (!getProperty("rulersetting").getStringValue().equals("percent")) {
				setProperty("rulersetting", "percent", true);
			}
		}
	}

	/** find corresponding view and set ruler accordingly */
	public void setRulerMode( String mode) {
		if (getFormManager() != null) {
			for (Iterator it = getFormManager().getFormModelVector().iterator(); it.hasNext();) {
				FormModel fm = (FormModel) it.next();
				// Only the form model whose root is this form is changed; break stops at the first
				// match.
				if (fm.getRootGroup() == this) {
					// ruler modes: 0 default, 1 percent, 2 absolute
					if ("default".equals(mode)) {
						fm.getFormView().setRulerMode(0);
					}
					else if ("percent".equals(mode)) {
						fm.getFormView().setRulerMode(1);
					}
					else {
						// Any mode other than default and percent, including absolute, becomes
						// ruler mode 2.
						fm.getFormView().setRulerMode(2);
					}
					break;
				}
			}
		}

		// link positioning property to rulersetting property
		if ("default".equals(mode)) {
			if (!getProperty("positioning").getStringValue().equals("default")) {
				setProperty("positioning", "default", true);
			}
		}
		else if ("percent".equals(mode)) {
			// Percent rulers correspond to relative positioning: mode "percent" sets positioning
			// to "relative", which positioningChanged maps back to percent.
			if (!getProperty("positioning").getStringValue().equals("relative")) {
				setProperty("positioning", "relative", true);
			}
		}
		else {
			if (!getProperty("positioning").getStringValue().equals("absolute")) {
				setProperty("positioning", "absolute", true);
			}
		}
	}

	/** check if given formname collides with others */
	public void checkFormNames( String name) {
		// Without a form manager, the name is accepted without a check.
		boolean valid = true;

		if (getFormManager() != null) {
			valid = getFormManager().checkFormModelName(this, name);
		}

		if (!valid) {
			// A clashing name is reverted to the last accepted name, which is kept in formName.
			setProperty("caption", formName, false);
			return;
		}
		else {
			formName = name;

			// change tab title if root form
			Container parent = getJCView().getParent();
			Container lastParent = getJCView();
			// Walks up the container chain to the nearest JTabbedPane. lastParent ends up as that
			// pane's direct child, the tab component whose title is changed.
			while (parent != null && !(parent instanceof JTabbedPane)) {
				lastParent = parent;
				parent = parent.getParent();
			}
			if (parent != null) {

				( (JTabbedPane) parent).setTitleAt(((JTabbedPane) parent).indexOfComponent(lastParent), name);
			}

			// name the components after the form
			getJCView().setName("XFForm_" + name);
			// The tab component is renamed as well when it is a FormView. For example, the name
			// "Order" gives "XFForm_Order" and "FormView_Order".
			if (lastParent instanceof FormView) {
				lastParent.setName("FormView_" + name);
			}
		}
	}

	public void setSizeX( String wString) {
		wString = wString.trim();
		int w = 0;
		try {
			w = Integer.parseInt(wString);
		}
		catch (NumberFormatException e) {
		}

		// A positive width sets the ruler directly. Zero, negative or unparseable input leaves w
		// at 0 and takes the auto-resize branch, which only ever grows the width to fit the
		// children.
		if (w > 0) {
			// resize ruler accordingly
			for (Iterator it = getFormManager().getFormModelVector().iterator(); it.hasNext();) {
				FormModel fm = (FormModel) it.next();
				if (fm.getRootGroup() == this) {
					fm.getFormView().setRulerSizeX(w, true);
					break;
				}
			}
		}
		else { // autoresize
			w = findMinWidth();
			int oldw = getProperty("absWidth").getIntValue();
			// Example: children reaching an x plus width of 420, with absWidth at 400, widen the
			// ruler to 420. With absWidth at 500, nothing changes.
			if (w > oldw) {
				// resize ruler accordingly
				for (Iterator it = getFormManager().getFormModelVector().iterator(); it.hasNext();) {
					FormModel fm = (FormModel) it.next();
					if (fm.getRootGroup() == this) {
						fm.getFormView().setRulerSizeX(w, true);
						break;
					}
				}
			}
		}
	}

	// set new height
	public void setSizeY( String hString) {
		hString = hString.trim();

		int h = 0;

		try {
			h = Integer.parseInt(hString);
		}
		catch (NumberFormatException e) {
		}

		// Same rule as setSizeX: only positive heights are applied directly. Otherwise the height
		// grows to findMinHeight when that exceeds absHeight.
		if (h > 0) {
			// resize ruler height accordingly
			for (Iterator it = getFormManager().getFormModelVector().iterator(); it.hasNext();) {
				FormModel fm = (FormModel) it.next();
				if (fm.getRootGroup() == this) {
					fm.getFormView().setRulerSizeY(h, true);
					break;
				}
			}
		}
		else { // autoresize
			h = findMinHeight();

			// resize ruler height accordingly
			int oldh = getProperty("absHeight").getIntValue();
			if (h > oldh) {
				for (Iterator it = getFormManager().getFormModelVector().iterator(); it.hasNext();) {
					FormModel fm = (FormModel) it.next();
					if (fm.getRootGroup() == this) {
						fm.getFormView().setRulerSizeY(h, true);
						break;
					}
				}
			}
		}
	}

	// find out the min with
	public int findMinWidth() {
		// Starts at 1, so a form that is empty or has only hidden children yields a width of 1,
		// never 0.
		int min = 1;

		for (Iterator it = childIterator(0); it.hasNext();) {
			FormItem ch = (FormItem) it.next();
			// Hidden children do not count toward the extent.
			if (ch.hasProperty("style") && "hidden".equals(ch.getProperty("style").getStringValue())) {
				continue;
			}
			// The right edge of each visible child, of which the largest wins; for example, x 30
			// with width 200 gives 230.
			int w = ch.getProperty("x").getIntValue() + ch.getProperty("width").getIntValue();
			if (w > min) {
				min = w;
			}
		}

		return min;
	}

	// find out the min height
	public int findMinHeight() {
		// Works like findMinWidth, but over y plus height.
		int min = 1;

		for (Iterator it = childIterator(0); it.hasNext();) {
			FormItem ch = (FormItem) it.next();
			if (ch.hasProperty("style") && "hidden".equals(ch.getProperty("style").getStringValue())) {
				continue;
			}
			int h = ch.getProperty("y").getIntValue() + ch.getProperty("height").getIntValue();
			if (h > min) {
				min = h;
			}
		}

		return min;
	}

	// special for forms: change settings if classification changes
	public void classChanged( String cl) {
		super.classChanged(cl);

		// set default Drag and drop style accordingly
		if (hasProperty("dragdrop")) {
			// Only the form class gets "Label and Control"; every other class, including showform
			// and list, gets "Label with reference".
			if ("form".equals(cl)) {
				setProperty("dragdrop", "Label and Control", true);
			}
			else if ("showform".equals(cl)) {
				setProperty("dragdrop", "Label with reference", true);
			}
			else if ("list".equals(cl)) {
				setProperty("dragdrop", "Label with reference", true);
			}
			else {
				setProperty("dragdrop", "Label with reference", true);
			}
		}
	}

	/** do auto expansion */
	public XFUndoableEdit autoExpand( FormItem newChild) {
		int w = findMinWidth();
		int h = findMinHeight();
		int oldw = getProperty("absWidth").getIntValue();
		int oldh = getProperty("absHeight").getIntValue();

		// The ruler changes only when the children extend beyond the current size. Each dimension
		// then keeps the larger of its old and required values, so the form never shrinks here.
		if (w > oldw || h > oldh) {
			// find corresponding formmodel
			Iterator it = getFormManager().getFormModelVector().iterator();
			FormModel fm = null;
			while (it.hasNext()) {
				fm = (FormModel) it.next();
				if (fm.getRootGroup() == this) {
					break;
				}
			}

			if (fm != null) {
				if (oldw > w) {
					w = oldw;
				}
				if (oldh > h) {
					h = oldh;
				}
				//					 create ruler resize action and actually do it
				SetRulerAction action = new SetRulerAction(fm, oldw, oldh, w, h);
				action.doit();
				// The edit has already been applied. The caller receives it to register for undo,
				// and null means nothing was resized.
				return action;
			}
		}

		return null;
	}

	public void orientationChanged( String orientation) {
		// Only "rtl" gives right-to-left; any other value, including null, gives left-to-right.
		if ("rtl".equals(orientation)) {
			getJCView().setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		else {
			getJCView().setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}

		// now find formModel for current root
		Iterator it = getFormManager().getFormModelVector().iterator();
		while (it.hasNext()) {
			FormModel fm = (FormModel) it.next();
			if (fm.getRootGroup() == this) {
				// The view showing this root is made active before the orientation is passed down
				// and the grid is repainted.
				getFormManager().setActiveForm(fm.getFormView());
				break;
			}
		}
		propagateViewOrientation();

		// repaint the grid here
		( (FormEditorPanel) getJCView()).repaintGrid();
	}

	public void migrateProps( Node node) {
		super.migrateProps(node);

		Element e = (Element) node;
		NodeList nl = e.getChildNodes();
		boolean gsfound = false;
		// Files that lack a gridstep element get the default step of 10 after their properties are
		// migrated.
		for (int i = 0; i < nl.getLength(); i++) {
			if ("gridstep".equals(nl.item(i).getNodeName())) {
				gsfound = true;
				break;
			}
		}
		if (!gsfound) {
			setProperty("gridstep", "10", true);
		}

		// correct ruler values here
		Iterator it = getFormManager().getFormModelVector().iterator();
		while (it.hasNext()) {
			FormModel fm = (FormModel) it.next();
			if (fm.getRootGroup() == this) {
				// The rulers are set from the migrated absWidth and absHeight, passing false where
				// setSizeX and setSizeY pass true.
				fm.getFormView().setRulerSizeX(getProperty("absWidth").getIntValue(), false);
				fm.getFormView().setRulerSizeY(getProperty("absHeight").getIntValue(), false);
				break;
			}
		}
	}

	// ---------------------------------------------------
	// ChangeForm stuff

	/** check if items like list would have to be inserted */
	public FormItem.ChangeFormClassAction checkInsert( FormItem[] items) {
		// An editing control among the items, or among the direct children of a grouping, takes
		// precedence over lists; lists count only when no editing control is found. The inner
		// break ends only the child scan, while the outer one ends the whole search.
		boolean containsList = false;
		boolean containsEdit = false;
		for (int i = 0; i < items.length; i++) {
			if (items[i].isEditingControl()) {
				containsEdit = true;
				break;
			}
			else if (items[i] instanceof XFList) {
				containsList = true;
			}
			if (items[i] instanceof XFGrouping) {
				for (Iterator it = items[i].childIterator(0); it.hasNext();) {
					FormItem ch = (FormItem) it.next();
					if (ch.isEditingControl()) {
						containsEdit = true;
						break;
					}
					else if (ch instanceof XFList) {
						containsList = true;
					}
				}
			}
		}

		String cl = getProperty("class").getStringValue();
		// For example, inserting a check box into a "list" form switches it to "form". The action
		// is built before the class property changes, and null means no change was needed.
		if (containsEdit && !"form".equals(cl)) {
			FormItem.ChangeFormClassAction ret = new ChangeFormClassAction(this, "form");
			setProperty("class", "form", true);
			return ret;
		}
		if (containsList && !"list".equals(cl)) {
			FormItem.ChangeFormClassAction ret = new ChangeFormClassAction(this, "list");
			setProperty("class", "list", true);
			return ret;
		}
		return null;
	}

	// ---------------------------------------------------
	class AutoRulerAction extends AbstractAction {
		private XFForm form;

		AutoRulerAction( XFForm form) {
			super.putValue(Action.NAME, res.getString("xmit_resetRuler")); 
			this.form = form;
		}

		public void actionPerformed( ActionEvent e) {
			// find min w and h
			int oldw = getProperty("absWidth").getIntValue();
			int oldh = getProperty("absHeight").getIntValue();
			int w = findMinWidth();
			int h = findMinHeight();

			// find corresponding formmodel
			Iterator it = getFormManager().getFormModelVector().iterator();
			FormModel fm = null;
			while (it.hasNext()) {
				fm = (FormModel) it.next();
				if (fm.getRootGroup() == form) {
					break;
				}
			}

			// Only a real size change is applied and reported as an undoable edit.
			if (fm != null && ( (oldw != w) || (oldh != h))) {
				// create ruler resize action and actually do it
				SetRulerAction action = new SetRulerAction(fm, oldw, oldh, w, h);
				action.doit();
				getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), action));
			}
		}
	}

	// ----------------------------------------------------
	class SortTreeAction extends AbstractAction {
		SortTreeAction() {
			putValue(Action.NAME, res.getString("xmit_reorganize"));
		}

		public void actionPerformed( ActionEvent e) {
			// Acts on the form manager's current form model, not on the model whose root is this
			// form.
			getFormManager().getFormModel().reorganizeTree(); 
		}

	}

	// ----------------------------------------------------

	/** undo action to set ruler sizes */
	public static class SetRulerAction extends XFUndoableEdit {
		private FormModel fm;
		private int oldW, oldH, newW, newH;

		/**
		 * The constructor is private, so instances come only from code inside XFForm, such as
		 * autoExpand and the reset-ruler action.
		 */
		private SetRulerAction( FormModel fm, int oldW, int oldH, int newW, int newH) {
			this.fm = fm;
			this.oldW = oldW;
			this.oldH = oldH;
			this.newW = newW;
			this.newH = newH;
		}

		/**
		 * Undo and redo first make the owning form active, so the ruler change shows on that form.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			fm.getFormManager().setActiveForm(fm.getFormView());
			fm.getFormView().setRulerSizeX(oldW);
			fm.getFormView().setRulerSizeY(oldH);
		}

		public void redo() throws CannotRedoException {
			super.redo();
			fm.getFormManager().setActiveForm(fm.getFormView());
			doit();
		}

		public void doit() {
			// Uses the single-argument ruler setters, unlike setSizeX and setSizeY.
			fm.getFormView().setRulerSizeX(newW);
			fm.getFormView().setRulerSizeY(newH);
		}

		public boolean isAutomaticallyActivated() {
			return true;
		}

	}

}
