package com.torberel.wcm.app.xfbuilder.client.undo;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

/**
 * XFUndoableEdit
 * 
 * This class does add the ability to improve the user interface for doing undos
 * It does add functions to get the name of the undo or redo operation and a method
 * to find out, if this edit is one which is done automatically or process intentional
 * 
 * It is possible as well to add other UndoableEdits as childedits to this
 * this feature does support a nested undo functionallity.
 * if childedits are set then this is done by this "parent".
 */
public abstract class XFUndoableEdit extends AbstractUndoableEdit
{
  /**
   * This bundle is shared by all edits. initResourceBundle must be called before either
   * presentation-name method, or they fail on a null bundle.
   */
  static ResourceBundle res;
  protected Vector children;
  
  /**
   * initialize the resource bundle
   * @param loc Locale
   */
  public static void initResourceBundle(Locale loc)
  {
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", loc);
  }

  /**
   * get a presentation name for an undo operation on this item
   * @return String
   */
  public String getUndoPresentationName()
  {
    return res.getString("xmsg_undo_prefix") + getPresentationName();
  }

  /**
   * get a presentation name for an redo operation on this item
   * @return String
   */
  public String getRedoPresentationName()
  {
    return res.getString("xmsg_redo_prefix") + getPresentationName();
  }
  
  /**
   * is the edit of this item done automatically
   * per default the auto_activation is turned off.
   * if some functions does change attributes which are not directly
   * edited by the user then it would be startling if this would be reflected in the UI
   * on that bases we will use this method to find this out.
   * @return boolean
   */
  public boolean isAutomaticallyActivated()
  {
    // Subclasses override this to mark edits the user did not make directly.
    return false;
  }
  
  /**
   * adds a child edit to this edit operation
   * @param edit UndoableEdit
   */
  public void addImpl(UndoableEdit edit)
  {
    // The child list is created only on the first addImpl. With no children, undoChildren,
    // redoChildren and die skip them.
    if (children == null) {
      children = new Vector();
    }
    children.add(edit);
  }

  /**
   * do undo of children
   */
  protected void undoChildren()
  {
    if (children != null) {
      // The loop works on an array snapshot, so changes to children during the loop do not affect
      // it.
      UndoableEdit[] ch = (UndoableEdit[]) children.toArray(new UndoableEdit[0]);
      // Children are undone newest first, the reverse of the order they were added.
      for (int i = ch.length - 1; i >= 0; i--) {
        ch[i].undo();
     }
    }
  }

  /**
   * do redo of children
   */
  protected void redoChildren()
  {
    if (children != null) {
      UndoableEdit[] ch = (UndoableEdit[]) children.toArray(new UndoableEdit[0]);
      // Redo replays the children in the order they were added.
      for (int i = 0; i < ch.length; i++) {
        ch[i].redo();
     }
    }
  }

  /**
   * kill this edit and all its children
   */
  public void die()
  {
    // After die the children are cleared and the field is set to null, so later undoChildren or
    // redoChildren calls do nothing.
    super.die();
    if (children != null) {
      UndoableEdit[] ch = (UndoableEdit[]) children.toArray(new UndoableEdit[0]);
      for (int i = 0; i < ch.length; i++) {
        ch[i].die();
      }
      children.clear();
      children = null;
    }
  }
  
}
