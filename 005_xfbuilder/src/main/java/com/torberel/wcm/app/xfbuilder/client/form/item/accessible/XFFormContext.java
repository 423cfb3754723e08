package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.text.MessageFormat;

import javax.accessibility.AccessibleRole;

/**
 * @see     FormItemAccessibleContext
 */
public class XFFormContext extends FormItemAccessibleContext {

    /** 
     * Constructor
     */
    public XFFormContext(FormItem item) {
        // This public one-argument constructor is required by the reflective factory.
        super(item);
    }

    /**
     * return the accessible role
     */
    public AccessibleRole getAccessibleRole() {
        return FormItemAccessibleRole.XFFORM;
    }

    /**
     * @see   FormItemAccessibleContext
     */
    public String getAccessibleName() {
        String parentName = null;
        //get the parent
        if (item.getParent() != null) {
            parentName = item.getParent().getClass().getName();
            //delete the packagename of the className to get the name of the parent
            int idx = parentName.lastIndexOf('.');
            parentName = parentName.substring(idx + 1);
        }
        
        String key = "";
        // The form's name depends only on its caption, never on coordinates.
        String caption = item.getProperty("caption").getStringValue();
        //It depends on stored string properties that key is set correctly
        if ("".equals(caption)) { //caption is not set
            // An empty caption selects a key whose text takes no arguments.
            key = PREFIX + "XFForm_nocaption";
            return names.getString(key);
        } else {
            key = PREFIX + "XFForm";
            String val = names.getString(key);
            // The caption is passed as {0}.
            val = MessageFormat.format(val, new Object[] { caption });
            return val;
        }
    }
}
