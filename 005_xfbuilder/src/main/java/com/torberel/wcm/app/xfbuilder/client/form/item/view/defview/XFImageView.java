package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;
import java.net.URL;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This is the default implementation of an Image ItemView.
 */
public class XFImageView 
extends JPanel 
implements FormItemView  
{
	private FormItem theItem = null;
	private Rectangle 	bounds;

	/**
	 * One image shared by every instance; the first view constructed loads it and later views
	 * reuse it.
	 */
	private static Image mImage = null;
	
	/**
	 * The Constructor.
	 */
	public XFImageView(FormItem it){
		if (mImage == null){
			initImage();
		}
		// Replaced on every paint by the filtered light grey.
		setBackground(java.awt.Color.lightGray);
		setSize(40, 40);
	}

	/**
	 * Blocks on the MediaTracker until the icon is loaded, so its size is known at the first
	 * paint. Exceptions are dropped, leaving mImage as far as it was set.
	 */
	private void initImage() {
		try {
			URL url = getClass().getResource("/com/torberel/wcm/app/xfbuilder/client/icons/toolbar/XFImage.gif");
			mImage = getToolkit().getImage(url);
			
			MediaTracker mt = new MediaTracker(this);
			mt.addImage(mImage,0);
			mt.waitForAll();
		}
		catch(Exception e)	{}	
	}

	public FormItem getFormItem() {
		return this.theItem;
	}
	
	/**
	 * Destroys this Item.
	 * Removes the reference of the FormItem and
	 * removes itself from the Parent
	 */
	public void destroy(){
		this.theItem = null;
		if (getParent() != null) {
			getParent().remove(this);
		}
	}
	
	/**
	 * Repaints the view.
	 * Called by Swing in the event thread.
	 */
	
	public void paint(java.awt.Graphics g){
		// Filters a fresh light grey each pass, so the filter never stacks. Requires setFormItem
		// before the first paint.
		Color color = Color.lightGray;
		color = getFormItem().filterColor(color);
		setBackground(color);
		super.paint(g);
		if (getFormItem().isMarked()) {
			theItem.paintMarked(g);
		}
		// Drawn after the marking, so the icon lies over it where they overlap.
		paintImage(g);
	}
	
	/**
	 * Centres the icon on the item's view; a 40x40 view and a 16x16 icon give 12,12. Exceptions
	 * are dropped.
	 */
	private void paintImage(java.awt.Graphics g) {
		if (mImage == null)
			return;
			
		try {
			JComponent comp = theItem.getJCView();
			int xpos = (comp.getWidth() / 2) - (mImage.getWidth(this) / 2);
			int ypos = (comp.getHeight() / 2) - (mImage.getHeight(this) / 2);
	        
			g.drawImage(mImage, xpos, ypos, this);
		}
		catch(Exception e)	{}	
	}	

	public void setFormItem(FormItem it){
		this.theItem = it;
	}

	public boolean isManagingFocus() {
		return true;
	}

	public void registerDropTargetListener(DropTargetListener l) {
		new FormItemDropTarget(this, l, this);
	}	

	public AccessibleContext getAccessibleContext()
	{
		// Uses the item's context when it has one, otherwise Swing's own.
		AccessibleContext context =  getFormItem().getAccessibleContext();
		if (context == null)
		{
			return super.getAccessibleContext();
		}
		else
		{
			return context;
		}	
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
