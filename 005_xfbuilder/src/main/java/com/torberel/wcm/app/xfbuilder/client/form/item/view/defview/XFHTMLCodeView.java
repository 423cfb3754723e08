/*
 * Shows an HTML-code form item as a read-only white text area with a one-pixel black border, and
 * draws the item's marking over it when the item is marked. Geometry, moving, resizing and
 * transactions are passed to ViewUtils, and isDropTarget says no items can be dropped into it.
 * setFormItem must be called before painting or calling isDocked, because the constructor does not
 * store its argument.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * View for XFHTMLCode items.
 *
 */
public class XFHTMLCodeView extends JTextArea implements FormItemView
{
  private FormItem theItem = null;
  
  public XFHTMLCodeView(FormItem it)
  {
    super();
    setSize(80,20);
    // Read-only, so the area cannot be typed into inside the editor.
    setEditable(false);
    setBackground(Color.white);
    setBorder(BorderFactory.createLineBorder(Color.black, 1));
  }

  public FormItem getFormItem()
  {
    return theItem;
  }

  public void destroy()
  {
    theItem = null;
    if (this.getParent()!=null)
      this.getParent().remove(this);
  }

  public void paint(Graphics g) 
  {
    super.paint( g);
    // The marking is painted after the text area so that it appears on top.
    if (getFormItem().isMarked())
      theItem.paintMarked(g);
  }

  public void setFormItem(FormItem it)
  {
    theItem = it;
  }
  
  public boolean isManagingFocus() {
    return true;
  } 
  
  /**
   * Registers a DropTargetListener with this view.
   * @param l The drop target listener to register.
   */
  public void registerDropTargetListener( DropTargetListener l) {
    // The new drop target is not kept in this view.
    new FormItemDropTarget( this, l, this);
  }


  private Rectangle bounds;

  public Rectangle getItemBounds()
  {
    // The previous rectangle is handed back to ViewUtils, and the returned one replaces it in the
    // field.
    bounds= ViewUtils.getItemBounds( this, bounds);
    return bounds;
  }

  public void moveItemBy(int dx, int dy)
  {
    ViewUtils.moveItemBy( this, dx, dy);
  }


  public Dimension getMinItemSize()
  {
    return new Dimension( 1, 1);
  }

  public void resizeItemBy( int dw, int dh)
  {
    ViewUtils.resizeItemBy( this, dw, dh);
  }

  public void resizeItemBy(int dx, int dy, int dw, int dh)
  {
    ViewUtils.resizeItemBy( this, dx, dy, dw, dh);
  }

  public boolean isDropTarget()
  {
    return false;
  }
  
  public boolean isDocked()
  {
    return getFormItem().isDocked();
  }
  
  public XFUndoableEdit finishTransaction()
  {
    return ViewUtils.finishTransaction( this);
  }  
  
  public boolean allowsChildMovement()
  {
    return true;
  }
}
