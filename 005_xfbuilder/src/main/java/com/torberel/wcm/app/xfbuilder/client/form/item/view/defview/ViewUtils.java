/*
 * Shared geometry helpers that views delegate to. Bounds, moves and resizes read and write the
 * item's x, y, width and height properties as ints, so the geometry lives in the FormItem. Each
 * write is skipped unless every property it touches exists.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Rectangle;

public class ViewUtils {
	/**
	 * Fills dest when given, so a caller that passes back its previous result gets the same
	 * Rectangle updated in place; returns null when any of the four properties is missing.
	 */
	public static Rectangle getItemBounds(FormItemView view,Rectangle dest) {
		if (view.getFormItem().hasProperty("x") 
			&& view.getFormItem().hasProperty("y")
		    && view.getFormItem().hasProperty("width")
		    && view.getFormItem().hasProperty("height")) {
			if (dest == null) {
				dest = new Rectangle();
			}
			dest.x = view.getFormItem().getProperty("x").getIntValue();
			dest.y = view.getFormItem().getProperty("y").getIntValue();
			dest.width = view.getFormItem().getProperty("width").getIntValue();
			dest.height = view.getFormItem().getProperty("height").getIntValue();
			return dest;
		}
		return null;
	}
	public static void moveItemBy(FormItemView view,int dx,int dy) {
		if (view.getFormItem().hasProperty("x") 
			&& view.getFormItem().hasProperty("y")) {
			int x = view.getFormItem().getProperty("x").getIntValue() + dx;
			int y = view.getFormItem().getProperty("y").getIntValue() + dy;
			view.getFormItem().setProperty("x",new Integer(x),false);
			view.getFormItem().setProperty("y",new Integer(y),false);
		}
	}

	public static void resizeItemBy(FormItemView view,int dw,int dh) {
		if (view.getFormItem().hasProperty("width")
			&& view.getFormItem().hasProperty("height")) {
			int w = view.getFormItem().getProperty("width").getIntValue() + dw;
			int h = view.getFormItem().getProperty("height").getIntValue() + dh;
			view.getFormItem().setProperty("width",new Integer(w),false);
			view.getFormItem().setProperty("height",new Integer(h),false);
		}
	}

	/**
	 * Moves and resizes in one step, as when dragging a top or left edge: dx -10 with dw 10 shifts
	 * x left while the right edge stays put.
	 */
	public static void resizeItemBy(FormItemView view,int dx,int dy,int dw,int dh) {
		if (view.getFormItem().hasProperty("x") 
			&& view.getFormItem().hasProperty("y")
			&& view.getFormItem().hasProperty("width")
			&& view.getFormItem().hasProperty("height")) {
			int x = view.getFormItem().getProperty("x").getIntValue() + dx;
			int y = view.getFormItem().getProperty("y").getIntValue() + dy;
			int w = view.getFormItem().getProperty("width").getIntValue() + dw;
			int h = view.getFormItem().getProperty("height").getIntValue() + dh;
			view.getFormItem().setProperty("x",new Integer(x),false);
			view.getFormItem().setProperty("y",new Integer(y),false);
			view.getFormItem().setProperty("width",new Integer(w),false);
			view.getFormItem().setProperty("height",new Integer(h),false);
		}
	}
	/**
	 * Returns whatever edit the item's autoResizeParent yields, for the caller to put in the undo
	 * history after the move or resize.
	 */
	public static XFUndoableEdit finishTransaction(FormItemView view) {
		return view.getFormItem().autoResizeParent();	
	}
}
