/*
 * Shows a form item as a white multi-line text box in the form editor and fits it to the
 * FormItemView contract. The background is recorded once as unfilteredBG and passed through the
 * item's color filter on every paint, so the filter is never applied to an already filtered color.
 * Moving, resizing, bounds and undo edits are handed to ViewUtils, and the view refuses children
 * as a drop target.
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

import javax.accessibility.AccessibleContext;

public class XFTextAreaView extends MultiLineTextView implements FormItemView
{

  private FormItem theItem = null;
  private Color unfilteredBG;
  private Rectangle bounds;

  /**
   * The constructor argument is not kept; theItem stays null until setFormItem is called, and
   * paint, isDocked and getAccessibleContext dereference it, so setFormItem must be called before
   * the view is shown.
   */
  public XFTextAreaView(FormItem it)
  {
    setSize(80, 40);
    setCursor(null);
    setBackground(Color.white);
    unfilteredBG = getBackground();
  }

  public FormItem getFormItem()
  {
    return theItem;
  }

  public void destroy()
  {
    theItem = null;
    if (getParent() != null)
    {
      getParent().remove(this);
    }
  }

  public void paint(Graphics g)
  {
    // back to normal background
    setBackground(getFormItem().filterColor(unfilteredBG));

    // Paint normally
    super.paint(g);

    // Paint a mark if the item is selected
    if (getFormItem().isMarked())
    {
      // Drawn after super.paint so the mark lies on top of the text.
      theItem.paintMarked(g);
    }
  }

  public void setFormItem(FormItem it)
  {
    theItem = it;
  }

  public boolean isManagingFocus()
  {
    return true;
  }

  /**
   * This method is part of the FormItemView interface.
   * 
   * @param l the listener for drop events
   */
  public void registerDropTargetListener(DropTargetListener l)
  {
    // create a drop target and use this object as the associated component
    new FormItemDropTarget(this, l, this);
  }

  /*
   * (non-Javadoc)
   * @see javax.accessibility.Accessible#getAccessibleContext()
   */
  public AccessibleContext getAccessibleContext()
  {
    AccessibleContext context = getFormItem().getAccessibleContext();
    if (context == null)
    {
      return super.getAccessibleContext();
    }
    return context;
  }

  public Rectangle getItemBounds()
  {
    // The previous rectangle is passed to ViewUtils and the result is stored back in the field, so
    // the returned object may be shared between calls.
    bounds = ViewUtils.getItemBounds(this, bounds);
    return bounds;
  }

  public void moveItemBy(int dx, int dy)
  {
    ViewUtils.moveItemBy(this, dx, dy);
  }

  public Dimension getMinItemSize()
  {
    return new Dimension(1, 1);
  }

  public void resizeItemBy(int dw, int dh)
  {
    ViewUtils.resizeItemBy(this, dw, dh);
  }

  public void resizeItemBy(int dx, int dy, int dw, int dh)
  {
    ViewUtils.resizeItemBy(this, dx, dy, dw, dh);
  }

  public boolean isDropTarget()
  {
    return false; // this view can not be used as allowed parent
  }

  public boolean isDocked()
  {
    return getFormItem().isDocked();
  }

  public XFUndoableEdit finishTransaction()
  {
    return ViewUtils.finishTransaction(this);
  }

  public boolean allowsChildMovement()
  {
    return true;
  }
}
