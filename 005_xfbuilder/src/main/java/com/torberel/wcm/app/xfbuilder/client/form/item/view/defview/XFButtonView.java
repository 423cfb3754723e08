/*
 * Shows a button form item with a real JButton, so the current look and feel draws it, with the
 * text top-left in a plain 12-point font. Paint filters the background, lets JButton paint and
 * then adds the marked overlay. Geometry, bounds and undo handling go through ViewUtils against
 * the item's properties.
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
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Represents the view for an XFButton. This is a JButton so that it can
 * get the same Look and Feel from the current L&F. The button view does not
 * delegate painting to a separate view; it provides a background filter
 * and calls super's paint method.
 */
public class XFButtonView extends JButton implements FormItemView {
  private static final Font DEFAULT_FONT = new JLabel().getFont().deriveFont(Font.PLAIN,12f);

  private FormItem theItem=null;
  private Color unfilteredBG;
  /**
   * The item is not stored here; theItem stays null until setFormItem, which the default factory
   * calls right after construction, and paint needs it set.
   */
  public XFButtonView(FormItem it) {
    this.setSize(80,20);  
    setFont(DEFAULT_FONT);
    setHorizontalAlignment(LEFT);
    setVerticalAlignment(TOP);
    setBorder(BorderFactory.createEmptyBorder(1,4,1,4));
    // Read before any filtering, so each paint starts from the look and feel default instead of
    // the last filtered color.
    unfilteredBG = getBackground();
  }
  public FormItem getFormItem() {
    return theItem;
  }
  public void destroy() {
    theItem = null;
    if (this.getParent() != null)
      this.getParent().remove(this);
  }
  public void paint(Graphics g) {	
	this.setBackground(getFormItem().filterColor(unfilteredBG));
	super.paint(g);
	if (getFormItem().isMarked()) { 
	  theItem.paintMarked(g);
	}
  }
  public void setFormItem(FormItem it) {
    theItem = it;
  }
	public boolean isManagingFocus() {
		return true;
	}
	/**
	 * A plain button has no child components, so one target on itself is enough.
	 */
	public void registerDropTargetListener(DropTargetListener listener) {
	  new FormItemDropTarget(this, listener, this);
	}

	/**
	 * Prefers the item's own context and falls back to the button's when the item has none.
	 */
	public AccessibleContext getAccessibleContext() {
		AccessibleContext context = getFormItem().getAccessibleContext();
		if (context == null) {
			return super.getAccessibleContext();
		}
		return context;
	}

  private Rectangle bounds;
  public Rectangle getItemBounds() {
	bounds = ViewUtils.getItemBounds(this,bounds);
	return bounds;
  }
	public void moveItemBy(int dx,int dy) {
	  ViewUtils.moveItemBy(this,dx,dy);
	}

	public void resizeItemBy(int dw,int dh) {
	  ViewUtils.resizeItemBy(this,dw,dh);
	}

	public void resizeItemBy(int dx,int dy,int dw,int dh) {
	  ViewUtils.resizeItemBy(this,dx,dy,dw,dh);
	}
	/**
	 * Any size down to 1 by 1 pixel is allowed.
	 */
	public Dimension getMinItemSize() {
		return new Dimension(1,1);
	}
  public boolean isDropTarget() {
    return false;
  }
  public boolean isDocked() {
	  return getFormItem().isDocked();
  }
  public XFUndoableEdit finishTransaction() {
	return ViewUtils.finishTransaction(this);
  }

  public boolean allowsChildMovement() {
    return true;
  }
}
