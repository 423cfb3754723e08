/*
 * Draws a picture of a combo box for a form item; the picture cannot be used as a real combo box.
 * It shows a white field tinted through the FormItem, a gray button strip on the right with a
 * black arrow, a two-tone bevel, and the text from setText, shortened with an ellipsis so that it
 * fits. All of its appearance comes from paint, and setText only stores the string and asks for a
 * repaint. Moving, resizing and transactions go through ViewUtils. setFormItem must be called
 * before painting, because the constructor ignores its argument.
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
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * View for XFComboBox items.
 */
public class XFComboBoxView extends JComponent implements FormItemView, Accessible
{
	/**
	 * Bold 12 point, computed once from a JLabel's default font.
	 */
	private static final Font DEFAULT_FONT = (new JLabel()).getFont().deriveFont(Font.BOLD, 12f);

	private FormItem theItem = null;
  
	/**
	 * Caption shown in the field. It starts empty and is replaced by setText.
	 */
	private String ctext="";
  /**
   * Creates the view.
   * @param it connected model item
   */
  public XFComboBoxView(FormItem it)
  {
  	setSize(80,20);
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
  	super.paint(g);
  	// The white field is filled after super.paint, so it covers the whole component before the
  	// strip, bevel, arrow and text are drawn.
  	Color col = Color.white;
  	col = getFormItem().filterColor(col);
  	g.setColor(col);
  	g.fillRect(0,0,getWidth(), getHeight());
    g.setColor(new Color(200,200,200));
    // Button strip covering the rightmost 16 pixels, or the whole width when the view is narrower
    // than 16, so the rectangle never starts at a negative x.
    g.fillRect(getWidth()<16?0:getWidth()-16,0,getWidth()<16?getWidth():16, getHeight());
    g.setColor(new Color(100,100,100));
    g.drawLine(0,0,getWidth()-2,0);
    g.drawLine(0,0,0,getHeight()-2);
    g.drawLine(2,getHeight()-2,getWidth()-2,getHeight()-2);
    g.drawLine(getWidth()-2,getHeight()-2,getWidth()-2,2);
    g.setColor(new Color(240,240,240));
    g.drawLine(1,1,getWidth()-3,1);
    g.drawLine(1,1,1,getHeight()-3);
    g.drawLine(1,getHeight()-1,getWidth()-1,getHeight()-1);
    g.drawLine(getWidth()-1,getHeight()-1,getWidth()-1,1);
    // Keeps the arrow and text inside the bevel. The clip is set back to the full component before
    // the marking is drawn, so the marking is not cut off.
    g.setClip(2,2,getWidth()-3,getHeight()-5);
    g.setColor(Color.black);
    // Downward arrow. For an 80 by 20 view its corners are at x 67, 77, 71 and y 7, 7, 12.
    int[] xps = { getWidth()-13, getWidth()-3, getWidth()-9 };
    int[] yps = { getHeight()/2-3,getHeight()/2-3,getHeight()/2+2};
    g.fillPolygon(xps,yps,3);
    g.setFont(DEFAULT_FONT);
    // The first measurement is of the bare text. After the first cut each measurement includes
    // what remains of the ellipsis.
    double fwidth = g.getFont().getStringBounds(this.ctext,((Graphics2D)g).getFontRenderContext()).getWidth();
    String tstring = this.ctext;
    // Room for text, minus the 20 pixels used by the button strip and padding. Text fits once it
    // is narrower than lwidth - 4, which is 56 for an 80-pixel view.
    final int lwidth = getWidth()-20;
    boolean cut = false;
    String addon = "...";
    // shorten the text (and then the ellipsis) until it fits
    while (tstring.length()>=0 && addon.length()>0 && (fwidth>=lwidth-4 || lwidth<10))
    {
    	// When the view is narrower than 30 pixels, lwidth is below 10, so the loop strips every
    	// character and then every dot, and an empty string is drawn.
    	cut = true;
    	if (tstring.length()>0)  tstring = tstring.substring(0,tstring.length()-1);
    	else addon = addon.substring(0,addon.length()-1);
      fwidth = g.getFont().getStringBounds(tstring + addon,((Graphics2D)g).getFontRenderContext()).getWidth();
    }
    // The ellipsis is added only if something was cut. Text that fits at once is drawn unchanged.
    if (cut) tstring = tstring + addon;
    // Baseline 5 pixels below the vertical middle, which is y 15 for a 20-pixel-high view.
    g.drawString(tstring, 2, getHeight()/2+5);
    g.setClip(0,0,getWidth(),getHeight());
    if (getFormItem().isMarked())
      theItem.paintMarked(g);
  }

  public void setFormItem(FormItem it)
  {
    theItem = it;
  }

  public void setText(String s)
  {
  	ctext = s;
  	repaint();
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
    // Prefers the form item's context and falls back to the component's own only when the item
    // returns null.
    AccessibleContext context= getFormItem().getAccessibleContext();
    if (context == null) {
      return super.getAccessibleContext();
    } else {
      return context;
    }
  }


  private Rectangle bounds;

  /**
   * The previous rectangle is handed back to ViewUtils, and the returned one replaces it in the
   * field.
   */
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
