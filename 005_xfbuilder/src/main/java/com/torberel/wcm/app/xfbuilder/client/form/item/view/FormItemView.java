package com.torberel.wcm.app.xfbuilder.client.form.item.view;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.Graphics;
import java.awt.dnd.DropTargetListener;

public interface FormItemView extends IFormModelLayoutComponent {
	/**
	 * Interface fields are implicitly public static final, so this one logger is shared by every
	 * view implementation.
	 */
	public static Category logCat =
		Global.getLog("com.torberel.wcm.app.xfbuilder.form.item.FormItemView");
	/**
	 * Releases any external resources, internal references and any other resources that need to be released when the object is removed from service.
	 */
	public void destroy();
	/**
	 * Sets the FormItem that this view represents.
	 * @param it The FormItem that this view represents.
	 */
	public void setFormItem(FormItem it);
	/**
	 * Gets the FormItem that this view represents.
	 * @return The FormItem that this view represents.
	 */
	public FormItem getFormItem();

	public void paint(Graphics g);
	/**
	 * The shown views wrap each component that can receive a drop in a FormItemDropTarget pointing
	 * back at the view.
	 */
	public void registerDropTargetListener(DropTargetListener listener);

	public boolean isDropTarget();
	
	public boolean allowsChildMovement();
}
