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

public class XFTextFieldView extends TextView implements FormItemView
{
  private FormItem theItem = null;
  private Color unfilteredBG;
  private Rectangle bounds;

  /**
   * The item argument is ignored. theItem stays null until setFormItem, and paint, isDocked and
   * getAccessibleContext depend on it.
   */
  public XFTextFieldView(FormItem it)
  {
    setSize(80, 20);
    setBackground(Color.white);
    // Kept as the unfiltered base, so each paint filters white afresh rather than the last
    // filtered color.
    unfilteredBG = getBackground();
  }

  public FormItem getFormItem()
  {
    return theItem;
  }

  /**
   * Drops the item reference first, then detaches from the parent if there is one. The view is not
   * meant to be painted afterwards.
   */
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
    // Back to the initial background color
    setBackground(getFormItem().filterColor(unfilteredBG));

    // paint normally
    super.paint(g);

    // paint a mark if the item is selected
    if (getFormItem().isMarked())
    {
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

  /**
   * Reports itself as focusable, so the field can be reached by keyboard traversal.
   */
  public boolean isFocusTraversable()
  {
    return true;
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
    // The previous rectangle is passed back to ViewUtils, and the new one is kept for the next
    // call.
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
