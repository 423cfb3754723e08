/*
 * Shows a timestamp form item as two side-by-side text boxes, date on the left and time on the
 * right, over a light gray fill. Each paint recomputes both halves from the current width and
 * reapplies the filtered white background, so the split follows every resize. Both inner boxes
 * report the outer view's accessible context and get their own drop target bound to this view, so
 * drops and assistive tools see one item. Moving, resizing and undo edits are handed to ViewUtils.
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

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

public class XFTimestampEditView extends JComponent implements FormItemView, Accessible
{

  /**
   * Horizontal gap in pixels between the date and time boxes; the gray fill shows through it.
   */
  private final static int GAP = 10;
  private FormItem theItem;
  private Color bgColor = Color.white;
  private TextView tvDate;
  private TextView tvTime;
  private Rectangle bounds;

  public XFTimestampEditView(FormItem it)
  {
    super();
    theItem = it;

    // create and add the components
    tvDate = new TextView()
    {
      public AccessibleContext getAccessibleContext()
      {
        return XFTimestampEditView.this.getAccessibleContext();
      }
    };
    tvTime = new TextView()
    {
      public AccessibleContext getAccessibleContext()
      {
        return XFTimestampEditView.this.getAccessibleContext();
      }
    };
    add(tvDate);
    add(tvTime);
  }

  /**
   * The inner boxes are cleared too, so setDateText, setTimeText and paint cannot be used after
   * destroy.
   */
  public void destroy()
  {
    theItem = null;
    tvDate = null;
    tvTime = null;
    if (getParent() != null)
    {
      getParent().remove(this);
    }
  }

  public void setFormItem(FormItem it)
  {
    theItem = it;
  }

  public FormItem getFormItem()
  {
    return theItem;
  }

  public void setDateText(String text)
  {
    tvDate.setText(text);
  }

  public void setTimeText(String text)
  {
    tvTime.setText(text);
  }

  public void paint(Graphics g)
  {

    int w = getWidth();
    int h = getHeight();

    g.setColor(Color.lightGray);
    g.fillRect(0, 0, w, h);

    tvDate.setBackground(getFormItem().filterColor(bgColor));
    tvTime.setBackground(getFormItem().filterColor(bgColor));

    // For width 170 each box is (170-10)/2 = 80 wide and the time box starts at (170+10)/2 = 90,
    // leaving a 10-pixel gap; for an odd width such as 171 integer division gives the same 80 and
    // 90, so the rightmost pixel column stays gray.
    tvDate.setBounds(0, 0, (w - GAP) / 2, h);
    tvTime.setBounds((w + GAP) / 2, 0, (w - GAP) / 2, h);

    super.paint(g);

    // paint a mark if the item is selected
    if (getFormItem().isMarked())
    {
      theItem.paintMarked(g);
    }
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
    // create drop target and associate it with this instance
    new FormItemDropTarget(this, l, this);
    // Each inner box also gets a drop target tied to this view, so a drop over either half is
    // reported against the same item.
    new FormItemDropTarget(tvDate, l, this);
    new FormItemDropTarget(tvTime, l, this);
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
