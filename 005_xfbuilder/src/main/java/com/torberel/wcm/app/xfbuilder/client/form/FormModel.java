/*
 * Holds the form being edited as a Swing tree model whose root is an XFForm item built by the
 * editor manager's item factory, and ties it to a FormView, a bitmask of change flags and a cached
 * sequence of all items. Loading, clearing and reorganizing the tree only mark that sequence
 * stale; getNextInLevelOrder and getPreviousInLevelOrder rebuild it on first use and then step
 * through it using the index stored in each item. Ruler margin events are clamped to the smallest
 * size the form content allows, recorded as undoable edits through the form manager, and applied
 * to the view. The inner edit classes replay the old or new margin while the model is detached
 * from the ruler, so the model does not react to a size change it makes itself.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFForm;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGroup;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.ruler.MarginEvent;
import com.torberel.wcm.app.xfbuilder.client.util.ruler.MarginListener;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * This class is the model of the Graphical Editor-Pane in FormManager.
 * 
 */

public class FormModel extends DefaultTreeModel implements MarginListener
{
    
    
	/**
	 * Chooses the depth-first rebuild in doUpdateTraversal instead of the breadth-first one.
	 */
	private static final boolean TRAVERSE_DEPTH_FIRST   = true;
	private static final boolean TRAVERSE_VISIBLE_ONLY  = true;

	/**
	 * One DOM document shared by every FormModel, created once when the class loads; getDocument
	 * exposes it statically.
	 */
	private static final Document document = 
  		XFDomHelperClient.getInstance().getNewDocument("FormModel", "www.www.de");
	
	/**
	 * Supplies the name and data of the XML declaration that getDocString writes before the
	 * serialized root.
	 */
	private ProcessingInstruction inst = 
  		document.createProcessingInstruction("xml", "version=\"1.0\"");
    
	private FormManager theFormManager;

    // holds a reference to the view
    private FormView myFormView = null;
    
    /**
     * Bitmask of change flags: changed(n) tests bit n, setChanged() sets all bits with -1, and
     * setUnchanged() clears them to 0.
     */
    private int changed = 0x00;
    /**
     * When false, marginChanged still resizes the ruler but fires no undoable edit.
     */
    boolean recordMarginChanged = true;
    
    private ResourceBundle res;
    
    /**
     * Order matters here: super must receive the root item before getRootGroup can work, the
     * resource bundle must exist before margin edits ask for their names, and the view comes last
     * because it is built from this model. The traversal starts out stale, so the first navigation
     * call builds it.
     */
    public FormModel (FormManager manager)
    {
    	super ( manager.getEditorManager().getFormItemFactory().createFormItem(manager.getEditorManager(), "XFForm"));
        getRootGroup().createDefaultChildren();
    	theFormManager = manager;
        res = ResourceBundle.getBundle(
            "com.torberel.wcm.app.xfbuilder.client.Res",
            manager.getEditorManager().getUserLocale());
        myFormView = new FormView(this);
        levelOrderTraversal = new Vector();
        updateLevelOrderTraversal();
    }

    
    public FormView getFormView()
    {
        return myFormView;
            
    }
    
    public void setName ( String _name )
    {
        ((XFGroup) getRoot()).setProperty( "caption", _name, true );
    }

    public String getName ()
    {
        return ((XFGroup) getRoot()).getProperty( "caption" ).getStringValue();
    }

    /**
     * Resets the root panel, marks the traversal stale because the set of items changed, sets
     * every change bit and reports a full change to ChangeSnapShot for the editor manager.
     */
    public void clearModel()
    {
    	getRootPanel().reset();
        updateLevelOrderTraversal();
    	setChanged();
    }
    
    /**
     * Releases the view, the declaration and the root group. Afterwards the model has no root and
     * getFormView returns null, so the model cannot be used again.
     */
    public void destroy()
    {
        myFormView.destroy();
        myFormView = null;
        
        inst = null;
        getRootGroup().destroy();
        root = null;
    }
    
   
    /**
     * Fills the root panel from a DOM node, then treats the loaded state as saved by clearing all
     * change bits.
     */
    public void load ( Node n )
    {
    	getRootPanel().load( n );
        updateLevelOrderTraversal();
    	setUnchanged();
    }

    
    /**
     * Expects the root group's Swing view to be a FormEditorPanel; any other view makes the cast
     * throw ClassCastException.
     */
    public FormEditorPanel getRootPanel()
    {
    	return (FormEditorPanel) ((XFGroup) getRoot()).getJCView();
    }
    
    public XFGroup getRootGroup()
    {
    	return (XFGroup) root;
    }

    
    /**
     * Tests one bit of the mask; for bit 2 the mask is 0x04. Java takes int shift counts mod 32,
     * so bit 33 tests the same flag as bit 1.
     */
    public boolean changed ( int bit )
    {
    	return ( (changed & (0x01 << bit) ) != 0);
    }
    
    public void setChanged ()
    {
    	// -1 has all 32 bits set, so changed(bit) returns true for every bit afterwards.
    	changed = -1;
    	ChangeSnapShot.setAllChanged(theFormManager.getEditorManager(), 3);
    }
    
    public void setChanged ( int bit )
    {
    	changed |= (0x01 << bit);
    }

    /**
     * Clears one bit by ANDing with the inverted single-bit mask; for bit 1 that mask is
     * 0xfffffffd.
     */
    public void setUnchanged ( int bit )
    {
        changed &= ( 0xffffffff ^ (0x1 << bit) );
    }
    
    protected void setUnchanged ()
    {
    	changed = 0; 
    }

    public String toString()
    {
        return getName();
    }
    
    public String getDocString()
    {
    	// This yields <?xml version="1.0"?>, a newline, and then the serialized root.
    	String ret =
    		"<?" + inst.getNodeName() + " " +
    		inst.getNodeValue() + "?>" + "\n" +
    		((FormItem) root).getDOMRepAsString();
        return ret;
    }
    
    public Element getRootAsElement()
    {
    	return ((XFGroup) root).getDOMRep();
    }
    
    public String getRootAsXMLString()
    {
    	return ((XFGroup) root).getDOMRepAsString();
    }

    public static Document getDocument ()
    {
        return document;
    }
    
    /**
     * Handles a ruler margin change: orientation 1 resizes the width, orientation 2 the height,
     * and other values only detach and reattach the listener. The new size never drops below what
     * the form content needs, so a drag to 300 with a minimum width of 420 yields 420. An edit is
     * recorded only if that clamped size differs from the old margin.
     */
    public void marginChanged (MarginEvent e) {
        // An unchanged margin needs neither a resize nor an undo entry.
        if ( e.getMargin() == e.getOldMargin() )
            return;
        // Detaching first means any margin event raised while the size is applied does not
        // re-enter this method; the listener is added again at the end.
        getFormView().getRulerPane().removeMarginListener(this);
        switch (e.getOrientation()) {
            case 1:{
                int minW = ((XFForm)getRootGroup()).findMinWidth();
                int newW = Math.max(e.getMargin(),minW);
                if ( recordMarginChanged && newW != e.getOldMargin() ) {
                    XFUndoableEdit edit = new MarginChangeActionX(theFormManager,this,e.getOldMargin(),newW);
                    theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this,edit));
                }
                getFormView().setRulerSizeX(newW);
                break;
            }
            case 2:{
                int minH = ((XFForm)getRootGroup()).findMinHeight();
                int newH = Math.max(e.getMargin(),minH);
                if ( recordMarginChanged && newH != e.getOldMargin() ){
                    XFUndoableEdit edit = new MarginChangeActionY(theFormManager,this,e.getOldMargin(),newH);
                    theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this,edit));
                }
                getFormView().setRulerSizeY(newH);
                break;
            }
        }
        getFormView().getRulerPane().addMarginListener(this);
    }
    
    /**
     * Undoable edit for a width change; it stores the old width and the clamped new width and
     * reapplies one of them to the view captured at construction.
     */
    class MarginChangeActionX extends XFUndoableEdit{
        
        private int oldVal;
        private int newVal;
        private FormView view;
        private FormManager formManager;
        private FormModel fm;
        
        MarginChangeActionX(FormManager formManager , FormModel fm
                ,int oldVal,int newVal){
            
            this.formManager = formManager;
            this.fm = fm;
            this.oldVal= oldVal;
            this.newVal= newVal;
            this.view = getFormView();
        }
        
        public void die() {
            
            super.die();
            view = null;
            formManager = null;
            fm = null;
        }
        
        /**
         * While the edit has no children, the first FormManager.UDSetProperties edit offered is
         * absorbed as a child, so undo and redo replay it together with the margin. Any other edit
         * goes to the superclass rule.
         */
        public boolean addEdit(UndoableEdit edit) {
            
            if ( children==null && edit instanceof FormManager.UDSetProperties ) {
                addImpl(edit);
                return true;
            } else {
                return super.addEdit(edit);
            }
        }
        
        /**
         * Activates this form before touching the ruler, and keeps the model detached while the
         * old width and the child edits are restored, so the restore records no new edit.
         */
        public void undo() throws CannotUndoException {
            
            super.undo();
            formManager.setActiveForm(getFormView());
            view.getRulerPane().removeMarginListener(fm);
            view.setRulerSizeX(oldVal);
            undoChildren();
            view.getRulerPane().addMarginListener(fm);
        }

        public void redo() throws CannotRedoException {
            
            super.redo();
            formManager.setActiveForm(getFormView());
            view.getRulerPane().removeMarginListener(fm);
            view.setRulerSizeX(newVal);
            redoChildren();
            view.getRulerPane().addMarginListener(fm);
        }

        
        public boolean isAutomaticallyActivated(){
            return true;
        }
        
        public String getPresentationName() { 
            return res.getString("xtol_change_margin_x");
        }
    }
    
    /**
     * Same as MarginChangeActionX, but for the height, applied through setRulerSizeY.
     */
    class MarginChangeActionY extends XFUndoableEdit{
        
        private int oldVal;
        private int newVal;
        private FormView view;
        private FormManager formManager;
        private FormModel fm;
        
        MarginChangeActionY(FormManager formManager , FormModel fm
                ,int oldVal,int newVal){
            
            this.formManager = formManager;
            this.fm = fm;
            this.oldVal= oldVal;
            this.newVal= newVal;
            this.view = getFormView();
        }
        
        public void die() {
            
            super.die();
            view = null;
            formManager = null;
            fm = null;
        }
        
        public boolean addEdit(UndoableEdit edit) {
            
            if ( children==null && edit instanceof FormManager.UDSetProperties ) {
                addImpl(edit);
                return true;
            } else {
                return super.addEdit(edit);
            }
        }
        
        /**
         * Mirrors the width undo: the model is detached while the old height and the child edits
         * are restored.
         */
        public void undo() throws CannotUndoException {
            
            super.undo();
            formManager.setActiveForm(getFormView());
            view.getRulerPane().removeMarginListener(fm);
            view.setRulerSizeY(oldVal);
            undoChildren();
            view.getRulerPane().addMarginListener(fm);
        }

        public void redo() throws CannotRedoException {
            
            super.redo();
            formManager.setActiveForm(getFormView());
            view.getRulerPane().removeMarginListener(fm);
            view.setRulerSizeY(newVal);
            redoChildren();
            view.getRulerPane().addMarginListener(fm);
        }

        
        public boolean isAutomaticallyActivated(){
            return true;
        }
        
        public String getPresentationName() { 
            return res.getString("xtol_change_margin_y");
        }
    }

    /**
     * @returns the formManager this model is bound to.
     */
    public FormManager getFormManager()
    {
        return theFormManager;
    }

    // external interfaces for level order traversal
    public FormItem getPreviousInLevelOrder(FormItem it)
    {
        // Whether the starting item is visible decides whether items without a view are skipped
        // for the whole search.
        return getPreviousInLevelOrder(it, it.getView() != null);
    }

    /**
     * Steps back one index. While the start was visible, items without a view are skipped
     * recursively, except the root, which ends the walk even when it has no view.
     */
    private FormItem getPreviousInLevelOrder(FormItem it, boolean wasVisible)
    {
        if (xtol_must_update)
            doUpdateTraversal();
        int idx = it.getLotIdx() - 1;
        FormItem ret;
        if (idx < 0)
        {
            // Stepping back from index 0 wraps to the last item, so backward navigation cycles.
            ret = (FormItem)levelOrderTraversal.lastElement();
            if ((ret.getView() == null) && wasVisible && (!ret.isRoot()))
                return getPreviousInLevelOrder(ret, wasVisible);
            else
                return ret;
        }
        ret = (FormItem)levelOrderTraversal.get(idx);
        if ((ret.getView() == null) && wasVisible && (!ret.isRoot()))
            return getPreviousInLevelOrder(ret, wasVisible);
        else
            return ret;
    }

    public FormItem getNextInLevelOrder(FormItem it)
    {
        return getNextInLevelOrder(it, it.getView() != null);
    }

    /**
     * Steps forward one index and returns the root once past the end, so forward navigation
     * cycles. While the start was visible, items without a view are skipped.
     */
    private FormItem getNextInLevelOrder(FormItem it, boolean wasVisible)
    {
        if (xtol_must_update)
            doUpdateTraversal();
        int idx = it.getLotIdx() + 1;
        if (levelOrderTraversal.size() <= idx)
            return getRootGroup();
        FormItem ret = (FormItem)levelOrderTraversal.get(idx);
        if ((ret.getView() == null) && wasVisible)
            return getNextInLevelOrder(ret, wasVisible);
        else
            return ret;
    }

    // mark the existing traversals invalid
    // set up lazy update mechanism
    public void updateLevelOrderTraversal()
    {
        xtol_must_update = true;
    }

    // re-sort the tree and invalidate the traversal
    public void reorganizeTree()
    {
        // Sorting changes the order of children, so the model tree display is refreshed and the
        // stored indices are marked stale.
        getRootGroup().sortSubTree();
        getFormManager().getModelTree().updateUI();
        updateLevelOrderTraversal();
    }

    /******************************************************************************
     * PRIVATE Methods for re-traversing the underlying tree
     ******************************************************************************/

    // level order and depth first iterator for traversing the whole tree
    private Vector levelOrderTraversal;
    private void doUpdateTraversal()
    {
        if (TRAVERSE_DEPTH_FIRST)
            doUpdateDepthFirstTraversal();
        else
            doUpdateLevelOrderTraversal();
    }
    // I am lazy - don't update the level order traversals if they are not
    // accessed. xtol_must_update indicates whether the contents need to be
    // updated.
    private boolean xtol_must_update;
	/**
	 * Breadth-first rebuild: the root gets index 0, then expandLevelOrderTraversal appends each
	 * item's children in turn.
	 */
	private void doUpdateLevelOrderTraversal()
	{
		synchronized(levelOrderTraversal)
		{
			levelOrderTraversal.clear();
			levelOrderTraversal.add(getRootGroup());
			getRootGroup().setLotIdx(0);
			expandLevelOrderTraversal(0);
			xtol_must_update = false;
		}
	}

	/**
	 * The vector doubles as the work queue: idx scans the items in order while their children are
	 * appended at the end, and the loop stops when idx reaches an end that nothing more extends.
	 * For a root with children A and B, where A has a child C, the order is root, A, B, C with
	 * indices 0 to 3.
	 */
	private void expandLevelOrderTraversal(int idx)
	{
		while (idx < levelOrderTraversal.size())
		{
			FormItem it = (FormItem)levelOrderTraversal.get(idx);
			int freeIdx = levelOrderTraversal.size();
			Enumeration enu = it.children();
			while (enu.hasMoreElements())
			{
				FormItem fit = (FormItem)enu.nextElement();
				fit.setLotIdx(freeIdx++);
				levelOrderTraversal.add(fit);
			}
			idx++;
		}
	}

	/**
	 * Pre-order rebuild under the vector's lock; each item's index equals its position, so the
	 * navigation methods can look up neighbours directly.
	 */
	private void doUpdateDepthFirstTraversal()
	{
		synchronized(levelOrderTraversal)
		{
			levelOrderTraversal.clear();
			addToDepthFirstTraversal(getRootGroup());
			xtol_must_update = false;
		}
	}

	/**
	 * Recursive pre-order: an item is stored before its children, which gives root, A, C, B for
	 * the example tree. The recursion is as deep as the tree.
	 */
	private void addToDepthFirstTraversal(FormItem it)
	{
	    it.setLotIdx(levelOrderTraversal.size());
	    levelOrderTraversal.add(it);
	    Enumeration enu = it.children();
	    while (enu.hasMoreElements())
	    {
	        FormItem fit = (FormItem)enu.nextElement();
	        addToDepthFirstTraversal(fit);
        }
	}

    /**
     * Besides replacing the root, hands the new root to the view so that the editor pane shows it;
     * this needs the view to exist, so the method cannot be used after destroy.
     */
    public void setRoot(TreeNode root)
    {
        super.setRoot(root);
FormItem rootItem = (FormItem)root;
getFormView().setRootItem(rootItem);
    }
}
