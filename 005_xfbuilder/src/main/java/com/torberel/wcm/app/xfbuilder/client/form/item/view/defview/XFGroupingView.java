package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGrouping;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * View for XFGrouping. Shows a light gray border and a translucent light gray background
 * with 30% alpha value.
 *
 */
public class XFGroupingView extends XFGroupView
{
  /**
   * Creates a new object.
   * @param it The model representation.
   */
  public XFGroupingView(FormItem it)
  {
    super(it);
    // Not opaque, so the parent shows through the translucent fill.
    this.setOpaque( false);
    this.setBackground( new Color(220, 220, 220));
    this.setBorder( BorderFactory.createLineBorder( Color.lightGray));
    this.setForeground( Color.black);
    // A grouping neither accepts drops nor joins the selection rectangle, which matches
    // isDropTarget returning false.
    this.dropTarget.removeDropTargetListener( this);
    this.selectionRect.unregister( this);
  }

  public void paint(Graphics g) 
  {
    // paint a translucent background before the regular content
    JComponent c = this;
    // A new ARGB buffer is made on each paint and filled with the filtered color at 30% alpha. It
    // needs a width and height above 0, because BufferedImage rejects zero.
    final BufferedImage buffImg = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D gbi = buffImg.createGraphics();
  
    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
    gbi.setComposite(ac);
    
    Color color = new Color(225, 225, 225);
    color = getFormItem().filterColor(color);
  
    gbi.setColor(color);
    gbi.fill(new Rectangle(0, 0, c.getWidth(), c.getHeight() ));
    ((Graphics2D)g).drawImage(buffImg, null, 0, 0);
  
    // Regular content is painted over the translucent fill.
    super.paint( g);    
  }
  
  
  public void repaintGrid()
  {
    createBufferedImage();
  }
  
  
  public boolean isManagingFocus() {
    return true;
  } 

  /**
   * Accessibility support: returns AccessibleContext.
   * Attention: it is bound to the form item!
   * @return The accessible context of the form item.
   */
  public AccessibleContext getAccessibleContext() {
    AccessibleContext context= getFormItem().getAccessibleContext();
    if (context == null) {
      return super.getAccessibleContext();
    } else {
      return context;
    }
  }

	public boolean isDropTarget()
	{
		return false;
	}

  public Dimension getMinItemSize()
  {
  	// Casts the item to XFGrouping; any other item type throws ClassCastException.
  	return new Dimension( ((XFGrouping)getFormItem()).getMinWidth(), ((XFGrouping)getFormItem()).getMinHeight());
  }

  public void resizeItemBy( int dw, int dh)
  {
    ViewUtils.resizeItemBy( this, dw, dh);
  }

  public void resizeItemBy(int dx, int dy, int dw, int dh)
  {
    ViewUtils.resizeItemBy( this, dx, dy, dw, dh);
  }

  public boolean allowsChildMovement()
  {
  	// Children cannot be moved inside a grouping.
  	return false;
  }
}
