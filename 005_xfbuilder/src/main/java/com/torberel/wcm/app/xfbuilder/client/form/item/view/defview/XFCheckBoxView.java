/*
 * Shows a check-box form item in the editor as a Swing check box aligned left and top. On every
 * paint its background is tinted through the bound FormItem, and the item's marking is drawn on
 * top. Getting bounds, moving, resizing and finishing an edit transaction are passed to ViewUtils
 * with this view as the component. The constructor does not keep its argument, so setFormItem must
 * be called before the view is painted or asked for its accessibility context or docking state,
 * since each of these dereferences the item.
 */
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * View for XFCheckBox items.
 * <p>
 * @see FormItemView
 */
public class XFCheckBoxView extends JCheckBox implements FormItemView
{
  
	/**
	 * Computed once when the class loads, from a fresh JLabel's look-and-feel font, changed to
	 * plain 12 point.
	 */
	private static final Font DEFAULT_FONT = (new JLabel()).getFont().deriveFont(Font.PLAIN, 12f);

	private FormItem theItem = null;
	/**
	 * The background before any tinting. paint always filters this value and never the current
	 * background, so repeated paints do not tint a color that is already tinted.
	 */
	private Color unfilteredBG;

  /**
   * Creates a new object.
   * @param it The model item.
   */
  public XFCheckBoxView(FormItem it)
  {
  	setSize(80, 20);
    setFont(DEFAULT_FONT);
    setHorizontalAlignment(LEFT);
    setVerticalAlignment(TOP);
    // Empty border of 1 pixel top and bottom and 4 pixels left and right, so the box and label sit
    // slightly inside the item's outline.
    this.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    
    /* remember the original background; paint() filters it through the form item */
    this.unfilteredBG = this.getBackground();
    // Opaque so that the tinted background set in paint is actually filled behind the check box.
    this.setOpaque(true);
  }

  public void destroy()
  {
    theItem = null;
    if (this.getParent()!=null)
      this.getParent().remove(this);
  }

  public FormItem getFormItem()
  {
    return theItem;
  }

  public void paint(Graphics g)
  {
    setBackground(getFormItem().filterColor(unfilteredBG));
    super.paint(g);
    // The marking is drawn after super.paint so that it lies on top of the check box.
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
    new FormItemDropTarget( this, l, this);
  }

  /**
   * Accessibility support: returns AccessibleContext.
   * Attention: it is bound to the form item!
   * @return The accessible context of the form item.
   */
  public AccessibleContext getAccessibleContext() {
    // Prefers the form item's context and falls back to the check box's own Swing context only
    // when the item returns null.
    AccessibleContext context= getFormItem().getAccessibleContext();
    if (context == null) {
      return super.getAccessibleContext();
    } else {
      return context;
    }
  }

  /**
   * Holds the rectangle from the last getItemBounds call; it is handed back to ViewUtils on the
   * next call.
   */
  private Rectangle bounds;

  public Rectangle getItemBounds()
  {
    bounds= ViewUtils.getItemBounds( this, bounds);
    return bounds;
  }

  public void moveItemBy(int dx, int dy)
  {
    ViewUtils.moveItemBy( this, dx, dy);
  }


  public Dimension getMinItemSize()
  {
    // The smallest size this view reports to the editor when it is resized.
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
