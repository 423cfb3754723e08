package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class XFRadioButtonView extends JRadioButton implements FormItemView
{
  /**
   * <code>DEFAULT_FONT</code> is the default label font as 12 pt plain
   */
  private static final Font DEFAULT_FONT = (new JLabel()).getFont().deriveFont(Font.PLAIN, 12.0f);
  private FormItem theItem = null;
  private Color unfilteredBG;
  private Rectangle bounds;

  /**
   * The item argument is not stored. theItem stays null until setFormItem is called, and paint,
   * isDocked and getAccessibleContext all need it set.
   */
  public XFRadioButtonView(FormItem it)
  {
    setSize(80, 20);
    setFont(DEFAULT_FONT);
    setHorizontalAlignment(SwingConstants.LEFT);
    setVerticalAlignment(SwingConstants.TOP);
    setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    // Captured once, so paint always filters the original color and not one that was already
    // filtered.
    unfilteredBG = getBackground();
    setOpaque(true);
  }

  public FormItem getFormItem()
  {
    return theItem;
  }

  /**
   * After this the view must not be painted again, because paint reads the item that is cleared
   * here.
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
    // Back to the old back color
    setBackground(getFormItem().filterColor(unfilteredBG));

    // Regular paint
    super.paint(g);

    // Paint the mark if the item is selected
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

  /*
   * (non-Javadoc)
   * @see javax.accessibility.Accessible#getAccessibleContext()
   */
  public AccessibleContext getAccessibleContext()
  {
    // The item's context takes precedence. The component's own context is used only when the item
    // supplies none.
    AccessibleContext context = getFormItem().getAccessibleContext();
    if (context == null)
    {
      return super.getAccessibleContext();
    }
    return context;
  }

  public Rectangle getItemBounds()
  {
    // The rectangle from the last call is handed back to ViewUtils, and the result is kept for the
    // next call.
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
