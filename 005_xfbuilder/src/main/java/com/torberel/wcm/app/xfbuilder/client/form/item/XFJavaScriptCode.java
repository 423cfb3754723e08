/*
 * A JavaScript code form item that adds only its tag name, display name and caption constants to
 * FormItem and runs init() when constructed.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

public class XFJavaScriptCode extends FormItem {
  static final String defTagName = "xfjavascriptcode";
  static final String defHRName = "XFJavaScriptCode";
  static final String defCaption = "JavaScriptCode";

  public XFJavaScriptCode(EditorManager man, FormItemFactory parent) {
    super(man, parent);
    init();
  }
}
