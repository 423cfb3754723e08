/*
 * A form item type with no behaviour beyond FormItem: it declares default tag, display name and
 * caption constants and runs init after the superclass constructor.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

public class XFHLine extends com.torberel.wcm.app.xfbuilder.client.form.item.FormItem {
	static final String defTagName="xfhline";
	static final String defHRName="XFHLine";	
	static final String defCaption="HLine";

	public XFHLine(EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		init();
	} 
}
