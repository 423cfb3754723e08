/*
 * An abstract factory that turns a FormItem into its FormItemView. getDefaultFactory hands out one
 * shared DefFormItemViewFactory instance, created when this class is initialized.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.defview.DefFormItemViewFactory;

public abstract class FormItemViewFactory {
  private static final FormItemViewFactory	defaultFactory = 
    new DefFormItemViewFactory();
  public FormItemViewFactory() {
  }
  public static FormItemViewFactory getDefaultFactory() {
    return defaultFactory;
  }
  public abstract FormItemView create(FormItem it);
}
