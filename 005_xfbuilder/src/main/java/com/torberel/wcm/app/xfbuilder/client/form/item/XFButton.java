/*
 * Defines the button form item. It adds nothing to FormItem but its default tag name, readable
 * name and caption constants, and a constructor that calls init once the superclass is set up.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

/* ==================================================================
 * Button form item
 * ================================================================== */
public class XFButton extends FormItem {
	// ---------------------------------------------------
	// CLASS Variables

	static final String defTagName = "xfbutton";

	static final String defHRName = "XFButton";

	static final String defCaption = "Button";

	// ---------------------------------------------------
	// Constructors and init

	public XFButton( EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		init();
	}
}
