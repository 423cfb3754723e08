package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

/**
 * Class that represents the Line XFormsBuilder item.
 */
public class XFLine extends FormItem {
    /**
     * constructor
     * 
     * @param m
     *            reference to the EditorManager
     */
    public XFLine(EditorManager m, FormItemFactory fac) {
        super(m, fac);
        init();
    }

    /**
     * binds the FormItems View methods to it's controlling Methods
     */
    protected void bindViewMethods() {
        super.bindViewMethods();
        // Changes of the "color" property are passed to setBgColor as a java.awt.Color. This is
        // added after the bindings of the superclass.
        connectMethod(getProperty("color"), "setBgColor", new String[] { "java.awt.Color" });
    }

}
