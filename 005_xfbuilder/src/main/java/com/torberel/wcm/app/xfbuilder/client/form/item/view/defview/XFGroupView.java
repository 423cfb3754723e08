package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.FormEditorPanel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.awt.Graphics;

/**
 * View for XFGroups.
 *
 */
public class XFGroupView extends FormEditorPanel
{
  /**
   * Creates a new object.
   * @param it The model representation.
   */
  public XFGroupView(FormItem it)
  {
    // Starts at 300x300.
    super( it.getFormManager());
    setSize(300, 300);
  }

  public void paint(Graphics g) 
  {
    super.paint( g);
    // The group paints its mark after the regular content.
    if (getFormItem().isMarked())
      getXFGroup().paintMarked(g);
  }

  public boolean isManagingFocus() {
    return true;
  } 
  
	/**
	 * Registers this view with the selection rectangle if value is "true". Unregisters it otherwise.
	 * @param val Either "true" or "false".
	 */
	public void setDocked( String val)
	{
		// Comparison ignores case. Any other value, including null, unregisters the view.
		if ( "true".equalsIgnoreCase( val))
			selectionRect.register( this);
		else
			selectionRect.unregister( this);
	}

}
