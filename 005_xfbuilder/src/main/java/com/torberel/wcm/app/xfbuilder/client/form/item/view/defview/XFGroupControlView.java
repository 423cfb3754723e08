/*
 * Shows a group-control form item as a light gray panel, 40 by 40 pixels when created, with a
 * toolbar icon centered on it. The icon goes into a static field when the first view is created
 * and is shared by all later views. paint tints the background through the FormItem and draws it
 * with paintComponent, then draws the item's marking and then the icon. Moving, resizing and
 * transactions go through ViewUtils. setFormItem must be called before painting, because the
 * constructor does not keep its argument.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;
import java.net.URL;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * View for XFGroupControl items: a light gray panel with a centered icon.
 *
 */
public class XFGroupControlView extends JPanel implements FormItemView
{
  private FormItem theItem = null;
  
  /**
   * Shared by all instances. Stays null if loading fails before the image is assigned, and
   * paintImage then skips the icon.
   */
  static private Image mImage = null;
  
  /**
   * Creates a new object.
   */
  public XFGroupControlView(FormItem it)
  {
    super();
    if (mImage == null)
    	initImage();
    this.setBackground(Color.lightGray);
    this.setSize(40, 40);
  }
  
  /**
   * Waits on a MediaTracker until the image has loaded, so that paint can measure its width and
   * height. Any exception is swallowed, and the panel is then painted without a complete icon.
   */
  private void initImage()
  {
    try {
      URL url= this.getClass().getResource("/com/torberel/wcm/app/xfbuilder/client/icons/toolbar/XFGroupControl.gif");
      mImage = this.getToolkit().getImage(url);
      MediaTracker mt = new MediaTracker(this);
      mt.addImage(mImage,0);
      mt.waitForAll();
    } catch (Exception e) {
      // no image available - the view is painted without it
   	}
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
    Color color = Color.lightGray;
    // Light gray is filtered through the form item each time, so the tint follows the item's
    // current state.
    color = getFormItem().filterColor(color);
    setBackground(color);
    // Calls paintComponent rather than super.paint, so only the background and look-and-feel
    // painting run here, not border or child painting.
    paintComponent( g);
    if (getFormItem().isMarked())
      theItem.paintMarked(g);
    // The icon is drawn after the marking, so it stays visible on top of it.
    paintImage(g);
  }
  
  private void paintImage(Graphics g) {
  	if (mImage == null)
  		return;
    try {
    	JComponent comp = theItem.getJCView();
	    // Centering uses the size of the item's own JComponent view. For a 40 by 40 view and a 16
	    // by 16 icon, the icon's corner lands at 12, 12.
	    int xpos = comp.getWidth()/2 - mImage.getWidth(this)/2;
  	  int ypos = comp.getHeight()/2 - mImage.getHeight(this)/2;
      g.drawImage(mImage,xpos,ypos,this);
    }
    catch (Exception e) {
    }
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
    // Prefers the form item's context and falls back to the panel's own only when the item returns
    // null.
    AccessibleContext context= getFormItem().getAccessibleContext();
    if (context == null) {
      return super.getAccessibleContext();
    } else {
      return context;
    }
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
