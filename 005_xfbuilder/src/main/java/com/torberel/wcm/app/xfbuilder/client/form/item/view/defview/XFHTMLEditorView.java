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

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * This is the default implementation of an HTMLEditor ItemView.
 */
public class XFHTMLEditorView
    extends JComponent
    implements FormItemView, Accessible
{
   
   private FormItem theItem = null;
   private Color unfilteredBG;
   private MultiLineTextView textView;
   private Rectangle bounds;
	
   /**
    * One image shared by every instance; the first view constructed loads it and later views reuse
    * it.
    */
   private static Image mImage = null;

   /**
	* The Constructor.
	*/
   public XFHTMLEditorView(FormItem it)
   {

      if (mImage == null)
      {
         initImage();
      }

      setSize(80, 40);
      // The text view reports this view's accessible context, so assistive tools see one component
      // for header and text.
      textView = new MultiLineTextView() 
      {
		public AccessibleContext getAccessibleContext() 
		{
			return XFHTMLEditorView.this.getAccessibleContext();
		} 
      };      
      add(textView);
      setCursor(null);
      setBackground(Color.white);
      setBorder(BorderFactory.createLineBorder(Color.black, 1));
      // Keeps the colour before filtering; paint filters this base value each pass, so the filter
      // never stacks on an already filtered colour.
      unfilteredBG = getBackground();
      	
   }

   /**
    * Blocks on the MediaTracker until the icon is loaded, so its size is known at the first paint.
    * Exceptions are dropped; paintImage draws nothing only while mImage is still null.
    */
   private void initImage()
   {
      try
      {
         URL url = getClass().getResource("/com/torberel/wcm/app/xfbuilder/client/icons/toolbar/XFHTMLEditor.gif");
         mImage = getToolkit().getImage(url);
		
         MediaTracker mt = new MediaTracker(this);
         mt.addImage(mImage, 0);
         mt.waitForAll();
      }
      catch (Exception e)	{}	
   }

   /**
	* Gets the FormItem
	* @return FormItem the FormItem
	*/
   public FormItem getFormItem()
   {
      return this.theItem;
   }

   /**
	* Destroys this View
	* Removes the reference to the FormItem and
	* removes itself from the parent-Panel.
	*/
   public void destroy()
   {
      this.theItem = null;
      if (getParent() != null)
      {
         getParent().remove(this);
      }
   }

   /**
	* Repaints the view.
	* Called by Swing in the event thread.
	*/
   public void paint(java.awt.Graphics g)
   {
      // Requires setFormItem before the first paint. The colour is set before super.paint so this
      // pass already uses it.
      this.setBackground(getFormItem().filterColor(unfilteredBG));
      textView.setBackground(getBackground());
      // The top 32 pixels form a header for the icon and the text view fills the rest; an 80x40
      // view leaves the text view 80x8 at y=32.
      textView.setBounds(0,32,getWidth(), getHeight() - 32);
      
      super.paint(g);  
      
      // Drawn after super.paint so the header lies over the children, inset one pixel to keep the
      // border. With height 40, h is capped at 32 and rows 1 to 31 are filled.
      g.setColor(Color.lightGray);
      int w = this.getSize().width;  
      int h = Math.min(this.getSize().height,32);
      
      g.fillRect(1,1,w - 2,h - 1);
      g.setColor(Color.black);
      
      // 16 is the vertical middle of the 32-pixel header.
      paintImage(g, 16);
      

      if (getFormItem().isMarked())
      {
         theItem.paintMarked(g);
      }
   }
   
   /**
    * Paints the internal image ( Visual only )
    * 
	*/   
   private void paintImage(java.awt.Graphics g, int yMed)
   {
      if (mImage == null)
         return;

      try
      {
         JComponent comp = theItem.getJCView();
         int xpos = (comp.getWidth() / 2) - (mImage.getWidth(this) / 2);
         int ypos = yMed - (mImage.getHeight(this) / 2);
	        
         g.drawImage(mImage, xpos, ypos, this);
      }
      catch (Exception e)	{}	
   }	

   /**
    * Sets the FormItem
    * @param com.torberel.wcm.app.xfbuilder.client.form.item.FormItem it
	*/   
   public void setFormItem(FormItem it)
   {
      this.theItem = it;
   }

   /**
    * Sets the text of this View
    * @param java.lang.String text
	*/   
   public void setText(String text)
   {
      this.textView.setText(text);
      repaint();
   }

   /** Returns whether View implements management of focus traversing
    * @return boolean true
    */   
   public boolean isManagingFocus()
   {
      return true;
   }

   /** Registers drop targets for this view and its text view
    * @param DropTargetListener l - The Listener
    */   
   public void registerDropTargetListener(DropTargetListener l)
   {
      // The text view covers everything below the header, so it gets its own drop target as well.
      new FormItemDropTarget(this, l, this);
      new FormItemDropTarget(textView, l, this);
   }

   /** Returns the accessibility context
    * @return AccessibleContext
    */   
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
