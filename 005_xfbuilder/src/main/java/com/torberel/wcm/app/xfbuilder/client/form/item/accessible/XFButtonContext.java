package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.text.MessageFormat;

import javax.accessibility.AccessibleRole;

/**
 * @see     FormItemAccessibleContext
 */
public class XFButtonContext extends FormItemAccessibleContext {

    /** 
     * Constructor
     */
    public XFButtonContext(FormItem item) {
        // This constructor must stay public with one FormItem argument, because the factory finds
        // it by reflection.
        super(item);
    }

    /**
     * return the accessible role
     */
    public AccessibleRole getAccessibleRole() {
        return FormItemAccessibleRole.XFBUTTON;
    }
    
    /**
     * @see   FormItemAccessibleContext
     */
    public String getAccessibleName() {
        String  parentName = null;
        //get the parent
        if (item.getParent() != null) {
            parentName = item.getParent().getClass().getName();
            //delete the packagename of the className to get the name of the parent
            int idx = parentName.lastIndexOf('.');
            parentName = parentName.substring(idx + 1);
        }
        // Inside an XFGroupControl the name has no coordinates, only the caption when one is set.
        if (parentName != null && "XFGroupControl".equals(parentName)) {
            String key = "";
            String caption = item.getProperty("caption").getStringValue();
            //It depends on stored string properties that key is set correctly
            if ("".equals(caption)) { //caption is not set
                // An empty caption selects a key whose text takes no arguments.
                key = PREFIX + "XFButton_nopos_nocapt";
                return names.getString(key);
            } else {
                key = PREFIX + "XFButton_nopos";
                String val = names.getString(key);
                val = MessageFormat.format(val, new Object[] {caption});
                return val;
            }
        } else {
            String caption = item.getProperty("caption").getStringValue();
            //It depends on stored string properties that key is set correctly
            String x = item.getProperty("x").getStringValue();
            String y = item.getProperty("y").getStringValue();
            String key = "";
            if ("".equals(caption)) { //caption is not set
                key = PREFIX + "XFButton_nocaption";
                String val = names.getString(key);
                // Without a caption, the text receives {0}=x and {1}=y.
                val = MessageFormat.format(val, new Object[] { x, y });
                return val;
            } else {
                key = PREFIX + "XFButton";
                String val = names.getString(key);
                // With a caption, the text receives {0}=caption, {1}=x and {2}=y, and the bundle
                // text must use these positions.
                val = MessageFormat.format(val, new Object[] { caption, x, y });
                return val;
            }
        }
    }
}
