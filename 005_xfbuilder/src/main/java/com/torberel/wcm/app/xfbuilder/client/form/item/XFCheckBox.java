/*
 * Defines the check box form item: a FormItem with its own default tag name, readable name and
 * caption constants. It is built by calling init after the superclass constructor, and
 * isEditingControl reports it as an editing control.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

/* ==================================================================
 * CheckBox form item
 * ================================================================== */
public class XFCheckBox extends FormItem {
	// ---------------------------------------------------
	// CLASS Variables

	static final String defTagName = "xfcheckbox";

	static final String defHRName = "XFCheckBox";

	static final String defCaption = "CheckBox";

	// ---------------------------------------------------
	// Constructors and init

	public XFCheckBox( EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		init();
	}

	public boolean isEditingControl() {
		return true;
	}

}
