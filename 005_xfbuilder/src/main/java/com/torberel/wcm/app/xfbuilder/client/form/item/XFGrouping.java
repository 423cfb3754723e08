/*
 * Groups form items by hand into one XFGrouping and undoes that grouping. createNewGroup takes the
 * bounding box of the chosen items and creates a grouping at the box's corner with the box's size.
 * It moves the items inside with coordinates relative to that corner, first dissolving any
 * selected groupings so their members join directly. ungroup reverses this: it moves the children
 * back to the parent in absolute coordinates and removes the grouping. GroupAction and
 * UngroupAction wrap both directions for undo and redo. A cached minimum size built from the
 * children's extents stops the group being resized smaller than its contents.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.MutableTreeNode;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Used to implement "manual" grouping of items.
 */
public class XFGrouping extends XFGroup {
  /**
   * minw and minh cache the children's extent. minNeedsRecalc marks the cache stale: insert sets
   * it, and calculateMinimumSize or doCreateNewGroup clears it.
   */
  private JMenuItem ungroupItem;
  private int minw;
  private int minh;
  private boolean minNeedsRecalc = true;

  public XFGrouping(EditorManager editorManager, FormItemFactory formItemFactory) {
    super(editorManager, formItemFactory);
    // Ungroup is added and the dock entry inherited from XFGroup is removed.
    ungroupItem = addContextMenuEntry(res.getString("LBL_UNGROUP"));
    removeContextMenuEntry(dockedItem);
    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == ungroupItem) {
          // The ungrouping runs immediately through doit. The edit is fired afterwards only so
          // that undo can recreate the group.
          UngroupAction edit = new UngroupAction(XFGrouping.this);
          edit.doit();
          if (XFGrouping.this.getFormManager() != null)
        	XFGrouping.this.getFormManager().fireUndoableEditHappened(new UndoableEditEvent(XFGrouping.this.getFormManager(), edit));
        }
      }
    };
    ungroupItem.addActionListener(al);
  }
  
  protected void bindViewMethods() {
	  super.bindViewMethods();
	  connectMethod(getProperty("onecell"), "setOneCell", new String[] { "java.lang.String"});
  }

  public void destroy() {
    super.destroy();
    ungroupItem = null;
  }

  /**
   * Returns null for a null list or for fewer than two items. Otherwise the grouping is already
   * done when the edit is returned.
   */
  public static XFUndoableEdit createNewGroup(FormItem parent, List items) {
    if (items == null || items.size() < 2)
        return null;
    GroupAction edit = new GroupAction(parent, items);
    edit.doit();
    return edit;

    
  }
  
  /**
   * Example: item A at (10,20) sized 50x30 and item B at (40,5) sized 20x10 give left 10, top 5,
   * right 60 and bottom 50. The group is then placed at (10,5) with size 50x45, A moves to (0,15)
   * and B to (30,0).
   */
  private static XFGrouping doCreateNewGroup(FormItem parent, List items) {
    XFGrouping group = new XFGrouping(parent.getEditorManager(), parent.getFormItemFactory());
    int children = 0;
    int top = Integer.MAX_VALUE;
    int bottom = -1;
    int left = Integer.MAX_VALUE;
    int right = -1;
    
    Vector childitems = new Vector();
    Vector labelGroups = new Vector();
    
    ListIterator it = items.listIterator();
    while (it.hasNext()) {
      FormItem item = (FormItem) it.next();
      // A selected grouping contributes its members, collected from last to first, but its own box
      // is used for the extent. Its members hold coordinates relative to it, so g.ungroup must run
      // before their x and y are read below.
      if (item instanceof XFGrouping) {
        labelGroups.add(item);
        XFGrouping gr = (XFGrouping) item;
        for (int i = gr.getChildCount() -1 ; i >= 0; i--) {
          childitems.add(gr.getChildAt(i));
          children++; 
        }
      } else {
        childitems.add(item);
        children++;
      }
      
      int x = item.getProperty("x").getIntValue();
      int y = item.getProperty("y").getIntValue();
      int w = item.getProperty("width").getIntValue();
      int h = item.getProperty("height").getIntValue();
      if (x < left) 
        left = x;
      if (x+w > right)
        right = x+w;
      if (y < top)
        top = y;
      if (y+h > bottom)
        bottom = y+h;
    }
    
    // Fewer than two collected items leave no group: the grouping built above is discarded and
    // null is returned.
    if (children <= 1) {
      group = null;
    } else {
      
      // minNeedsRecalc is cleared after the children are moved in. That way, getMinWidth and
      // getMinHeight return this bounding-box size.
      group.setProperty("x", new Integer(left), true);
      group.setProperty("y", new Integer(top), true);
      group.setProperty("width", new Integer(right-left), true);
      group.setProperty("height", new Integer(bottom-top), true);
      group.minw = (right-left);
      group.minh = (bottom - top);
      
      parent.add(group);
      
      it = labelGroups.listIterator();
      while (it.hasNext()) {
        XFGrouping g = (XFGrouping) it.next();
        g.ungroup();
      }
      it = childitems.listIterator();
      while (it.hasNext()) {
        FormItem item = (FormItem) it.next();
        // The moved views' key-move listeners are unregistered here, and ungroup registers them
        // again.
        if (item.getJCView() != null)
          group.getFormManager().unregisterKeyMoveListener(item.getJCView());
        item.setMarked(false);
        // The offset is taken before group.add, relative to the box corner, and applied after the
        // child has moved into the group.
        int x = item.getProperty("x").getIntValue() - left;
        int y = item.getProperty("y").getIntValue() - top;
        group.add(item);
        item.setProperty("x", new Integer(x), true);
        item.setProperty("y", new Integer(y), true);
      }
      group.minNeedsRecalc = false;
      if (group.getFormManager() != null)
    	  group.getFormManager().getFormModel().setChanged();
      if (group.getFormManager() != null)
    	  group.getFormManager().getFormModel().updateLevelOrderTraversal();
    }
    return group;
  }

  public void setOneCell(String str) {
	  // Boolean.valueOf counts only the text true, ignoring case, as true. Clearing the flag
	  // leaves the children's header values as they are.
	  boolean b = Boolean.valueOf(str).booleanValue();
	  // when set, turn off the header of every child that has one
	  Enumeration children = children();
	  if (b && children != null) {
		  while (children.hasMoreElements()) {
			  FormItem child = (FormItem) children.nextElement();
			  if(child.hasProperty("header"))
				  child.setProperty("header", "false", true);
		  }
	  }
  }

  /**
   * When the new width is below the minimum, the minimum is rounded up to the next grid step and
   * written back. For example, a minimum of 73 with a step of 10 gives mod 3 and a width of 80. If
   * that write comes back here, 80 is not below 73, so no further write happens.
   */
  public void setSizeX(String wString) {
  		super.setSizeX(wString);
  		int min = getMinWidth();
  		int iw = Integer.parseInt(wString);
  		if(iw < min){
  			int step = getFormManager().getGridStep();
  			int mod = min % step;
  			if(mod != 0 ){
  				min+=(step - mod);
  			}
  			setProperty("width", String.valueOf(min),true);
  		}
  	}
  	/**
  	 * Same rule as setSizeX for the height: a minimum of 45 with a step of 10 becomes 50.
  	 */
  	public void setSizeY(String hString) {
  		super.setSizeY(hString);
  		int min = getMinHeight();
  		int ih = Integer.parseInt(hString);
  		if(ih < min){
  			int step = getFormManager().getGridStep();
  			int mod = min % step;
  			if(mod != 0 ){
  				min+=step - mod;
  			}
  			setProperty("height", String.valueOf(min),true);
  		}
  	}

  	public int getMinWidth() {
  		if(minNeedsRecalc)
  			calculateMinimumSize();
  		return minw;
  	}
  	public int getMinHeight() {
  		if(minNeedsRecalc)
  			calculateMinimumSize();
  		return minh;
  	}
  	
  	/**
  	 * Only this two-argument insert marks the cached minimum as stale.
  	 */
  	public void insert(MutableTreeNode child, int index){
  		super.insert(child, index);
  		minNeedsRecalc = true;
  	}
  	
  	/**
  	 * Each minimum is the largest position-plus-size among the children that have both properties.
  	 * For example, children at x 0 with width 50 and at x 30 with width 20 give minw 50. Children
  	 * lacking either property are skipped, and with no children both values are 0.
  	 */
  	public void calculateMinimumSize() {
  	 	minw = 0;
  	  	// calculate minimum Width
  	  	for(Iterator widthIt = childIterator(0); widthIt.hasNext();){
  	  		FormItem ch = (FormItem)widthIt.next();
  			if(ch.hasProperty("x") && ch.hasProperty("width")){
  		    	int x = ch.getProperty("x").getIntValue();
  		    	int w = ch.getProperty("width").getIntValue();
  		    	if(w + x > minw) minw = w + x;
  			}
  		}
  		minh = 0;
  	  	// calculate minimum height
  	  	for(Iterator heightIt = childIterator(0); heightIt.hasNext();){
  	  		FormItem ch = (FormItem)heightIt.next();
  			if(ch.hasProperty("y") && ch.hasProperty("height")){
  		    	int y = ch.getProperty("y").getIntValue();
  		    	int h = ch.getProperty("height").getIntValue();
  		    	if(h + y > minh) minh = h + y;
  			}
  		}


  		minNeedsRecalc = false;
  	}
  	   	
  	/**
  	 * @see com.torberel.wcm.app.xfbuilder.client.form.item.FormItem#allowsPaste()
  	 */
  	public boolean allowsPaste() {
  	    return false;
  	}
  	

  
  /**
   * The loop runs from the last child down, because parent.add takes each child out of this group
   * and shrinks the child list. A child at (5,8) in a group at (100,50) returns to (105,58). The
   * empty grouping is then removed through doRemove.
   */
  private void ungroup() {
    FormItem parent = (FormItem) getParent();
    for (int i = getChildCount() - 1; i >= 0; i--) {
      FormItem it = (FormItem) getChildAt(i);
      int x = it.getProperty("x").getIntValue() + getProperty("x").getIntValue();
      int y = it.getProperty("y").getIntValue() + getProperty("y").getIntValue();
      parent.add(it);
      it.setProperty("x", new Integer(x), true);
      it.setProperty("y", new Integer(y), true);
      if ( it.getJCView() != null)
        getFormManager().registerKeyMoveListener(it.getJCView());
    }
    if (getFormManager() != null)
      getFormManager().doRemove(getFormManager().getFormModel(), parent, 
    	  Collections.singletonList(this), true);
   
    if (getFormManager() != null)
    	getFormManager().getFormModel().setChanged();   
  }
  
  
  
  /**
   * doit replaces items with the new group's children. Selected groupings have been dissolved by
   * then, so redo regroups the members they held.
   */
  private static class GroupAction extends XFUndoableEdit {
    private FormItem parent;
    private XFGrouping group;
    private List items;
    
    private GroupAction(FormItem parent, List items) {
      this.parent = parent;
      this.items = new Vector();
      this.items.addAll(items);
    }
    
    public void undo() throws CannotUndoException {
      super.undo();
      group.ungroup();
    }
    
    public void redo() throws CannotRedoException {
      super.redo();
      doit();
    }
    
    private void doit() {
      group = XFGrouping.doCreateNewGroup(parent, items);
      items = new Vector(group.children);
      group.getFormManager().setSelectedItem(group);
    }
    
  }
  
  /**
   * The parent and the children are captured before ungrouping, so undo can build a new grouping
   * from them. Undo stores that new grouping, so a later redo dissolves it.
   */
  private static class UngroupAction extends XFUndoableEdit {
    private FormItem parent;
    private XFGrouping group;
    private List items;
    
    private UngroupAction(XFGrouping group) {
      this.group = group;
      this.parent = (FormItem) group.getParent();
      items = new Vector();
      items.addAll(group.children);
    }

    
    public void undo() throws CannotUndoException {
      super.undo();
      group = XFGrouping.doCreateNewGroup(parent, items);
      group.getFormManager().setSelectedItem(group);
    }
    
    public void redo() throws CannotRedoException {
      super.redo();
      doit();
    }
    
    private void doit() {
      group.ungroup();
    }
  }
}
