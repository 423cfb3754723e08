package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.IFormModelLayoutComponent;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.accessibility.AccessibleContext;

/**
 * View for the root group: the form.
 *
 */
public class XFFormView extends XFGroupView
{
		/**
		 * Static, so each new form view replaces the bundle for all instances with one for the
		 * current user's locale.
		 */
		static ResourceBundle res;
  /**
   * Creates a new object.
   * @param it The model representation.
   */
  public XFFormView(FormItem it)
  {
    super(it);
    // Requires the item to have a form manager and an editor manager.
    res = ResourceBundle.getBundle( "com.torberel.wcm.app.xfbuilder.client.form.item.view.defview.Res", it.getFormManager().getEditorManager().getUserLocale());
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

  /**
   * The preferred size is the absolute size plus a margin, enlarged so that all
   * child items fit.
   */
  public Dimension getPreferredSize() {
  	/* without absolute size properties fall back to the parent's preferred size */
    if (getFormItem().hasProperty("absWidth") && getFormItem().hasProperty("absHeight"))
    {
			// Adds a 20-pixel margin to the absolute size. Example: absWidth 600 and absHeight 400
			// give 620x420, enlarged if a child reaches further.
			int w = getFormItem().getProperty( "absWidth").getIntValue() + 20;
			int h = getFormItem().getProperty( "absHeight").getIntValue() + 20;
	    
			Dimension dim = new Dimension(w,h);
	    
			Dimension bounds = calculateBounds();
			if (bounds.width  > dim.width  ) dim.width  = bounds.width;
			if (bounds.height > dim.height) dim.height = bounds.height;
			return dim;
    }
    // Used when either absolute property is missing.
    return super.getPreferredSize();
  }

  /**
   * Calculates width and height from the largest bottom right bounds
   * of the child items, plus a margin.
   * @return Dimension with horizontal and vertical bounds correspondingly.
   */
  private Dimension calculateBounds() {
    Dimension bounds= new Dimension();
    bounds.width= 0;
    bounds.height= 0;
    Rectangle r;
    IFormModelLayoutComponent c;
    for (int i= 0; i < this.getComponentCount(); i++) {
      // Children that are not layout components are ignored. With none, the result is 0x0 and the
      // absolute size wins.
      if (this.getComponent(i) instanceof IFormModelLayoutComponent) {
        c= (IFormModelLayoutComponent) this.getComponent(i);
        r= c.getItemBounds();
        if (r == null) continue;
        if (r.x + r.width + 20 > bounds.width) {
          // Example: a child at x 500 with width 150 needs a width of 670.
          bounds.width= r.x + r.width + 20 ;
        }
        if (r.y + r.height + 20 > bounds.height) {
          bounds.height= r.y + r.height + 20 ;
        }
      }
    }
    return bounds;
  }

}
