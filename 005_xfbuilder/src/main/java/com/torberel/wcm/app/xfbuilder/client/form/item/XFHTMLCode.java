/*
 * A form item type that only declares its default tag, display name and caption constants and
 * calls init after the FormItem constructor.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

public class XFHTMLCode extends com.torberel.wcm.app.xfbuilder.client.form.item.FormItem {
	static final String defTagName="xfhtmlcode";
	static final String defHRName="XFHTMLCode";	
	static final String defCaption="HTMLCode";

	public XFHTMLCode(EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		init();
	} 
}
