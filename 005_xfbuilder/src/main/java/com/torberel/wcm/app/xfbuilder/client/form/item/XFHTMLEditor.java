/*
 * A form item type that declares default tag, display name and caption constants and calls init
 * after construction. It reports itself as an editing control by always returning true from
 * isEditingControl.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

public class XFHTMLEditor extends FormItem {
	static final String defTagName="xftextarea";
  static final String defHRName="XFTextArea";
  static final String defCaption="TextArea";

	public XFHTMLEditor(EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		init();
	} 
    public boolean isEditingControl() {
        return true;
    }
}
