/*
 * Builds a view for a form item by reflection. It derives a view class name from the item's class,
 * loads that class through the thread's context class loader and calls its one-argument FormItem
 * constructor. A failure at either step is only logged at debug level, and the method then returns
 * null.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemViewFactory;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.lang.reflect.Constructor;
import java.util.ResourceBundle;

/**
 * The default FormItemViewFactory.
 *
 */
public class DefFormItemViewFactory extends FormItemViewFactory {
    /**
     * Loaded once, on the first create call, with that item's user locale; later calls reuse it
     * whatever their locale.
     */
    public static ResourceBundle res = null;
    Category logCat = new Category("com.torberel.wcm.app.xfbuilder.client.form.item.view.defview.DefFormItemViewFactory");

    public FormItemView create(FormItem it) {
        if (res == null) {
            res
                    = ResourceBundle.getBundle(
                    "com.torberel.wcm.app.xfbuilder.client.form.item.view.defview.Res",
                    it.getFormManager().getEditorManager().
                                getUserLocale());
        }

        FormItemView vit = null;
        Class c = null;

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String s = "";
        try {
            // The view class is the item's simple class name plus "View" in the defview package.
            s = Global.getProperty("FormItemPackageName")
                    + ".view.defview"
                    + it.getClass().getName().
                    substring(it.getClass().getName().lastIndexOf(".")) + "View";
            // The substring keeps the leading dot. So an item class a.b.XFButton gives the
            // FormItemPackageName value followed by .view.defview.XFButtonView.
            c = cl.loadClass(s);
        }
        catch (Exception ex) {
            logCat.debug("unable to load class " + s);
        }

        try {
            Constructor constr = c.getConstructor(new Class[]{FormItem.class});
            vit = (FormItemView) constr.newInstance(new Object[]{it});
            // Set again after construction because a view constructor need not keep the item;
            // XFButtonView, for one, does not.
            vit.setFormItem(it);
        }
        catch (Exception ex) {
            logCat.debug("unable to create instance of class " + s);
        }

        return vit;
    }
}
