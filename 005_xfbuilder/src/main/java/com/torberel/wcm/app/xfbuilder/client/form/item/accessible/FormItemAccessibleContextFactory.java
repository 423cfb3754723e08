package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.lang.reflect.Constructor;

/**
 * Factory to create FormItem Accessible contexts
 */
public class FormItemAccessibleContextFactory {

    /** CATEGORY **/
    private static Category logCat = Category.getInstance("com.torberel.wcm." + 
            "com.torberel.wcm.app.xfbuilder.client.form.item.accessible." +
            "FormItemAccessibleContextFactory");
    
    /**
     * creates the associate context
     * @param item the actual formitem
     * @return the created context
     */
    public static FormItemAccessibleContext createContext(FormItem item) {
        FormItemAccessibleContext context = null;
        Class c = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String s = "";
        try {
            //Use Reflection to create the context
            //build the qualified name of the context class
            s =
                Global.getProperty("FormItemPackageName")
                    + ".accessible"
                    + item.getClass().getName().substring(item.getClass().getName().lastIndexOf("."))
                    + "Context";
            // A load failure is only logged at debug level. c then stays null, and the next step
            // fails inside its own catch.
            c = cl.loadClass(s);
        } catch (Exception ex) {
            logCat.debug("unable to load class " + s);
        }

        try {
            Constructor constr = c.getConstructor(new Class[] { FormItem.class });
            // The context class needs a public constructor that takes a FormItem.
            context = (FormItemAccessibleContext) constr.newInstance(new Object[] { item });
        } catch (Exception ex) {
            logCat.debug("unable to create instance of class " + s);
        }

        // This is null when loading or instantiation failed, so callers must handle null.
        return context;
    }
}
