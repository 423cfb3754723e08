package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;

import javax.swing.JPanel;

/**
 * This is the default implementation of an Line ItemView.
 */
public class XFLineView 
extends JPanel 
implements FormItemView  
{
	private FormItem theItem;
	private Rectangle bounds;

	/**
	 * Unlike the other views, no size is set here.
	 */
	public XFLineView(FormItem it){
	  setBackground(Color.black);
	}

	public FormItem getFormItem() {
		return this.theItem;
	}

	public void destroy(){
		this.theItem = null;
		if (getParent() != null) {
			getParent().remove(this);
		}
	}
	
	/**
	 * Anything that is not a Color, including null, falls back to black.
	 */
	public void setBgColor( Object color )
	{
		if (color instanceof Color){
			setBackground((Color)color);
		}else{
			setBackground(Color.black);
		}
		repaint();
	}
	
	/**
	 * Requires setFormItem before the first paint. The marking is drawn after super.paint so it
	 * lies on top.
	 */
	public void paint(java.awt.Graphics g){
		super.paint(g);
		if (getFormItem().isMarked()) {
			theItem.paintMarked(g);
		}
	}
	public void setFormItem(FormItem it){
		theItem = it;
	}
	
	public boolean isManagingFocus() {
		return true;
	}

	public void registerDropTargetListener(DropTargetListener l) {
		new FormItemDropTarget(this, l, this);
	}	
	
   public Rectangle getItemBounds()
   {
    // The previous result goes back to ViewUtils and whatever it returns is kept for the next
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
    // Smallest size reported to layout code: one pixel each way.
    return new Dimension(1,1);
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
    return false; 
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
