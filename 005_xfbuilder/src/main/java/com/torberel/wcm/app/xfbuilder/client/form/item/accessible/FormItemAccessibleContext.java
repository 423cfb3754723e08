package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.awt.IllegalComponentStateException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

/** 
 * Base accessible context of the FormItems. 
 */
public abstract class FormItemAccessibleContext extends AccessibleContext {

    /**
     * Every key looked up in the names bundle starts with this prefix, e.g. "xmsg_XFTextField" for
     * an XFTextField item.
     */
    protected static final String PREFIX = "xmsg_";
    protected ResourceBundle names;
    protected FormItem item;
    protected Locale locale;

    protected FormItemAccessibleContext(FormItem item) {
        this.item = item;
        // Without an editor manager, the JVM default locale is used both for the bundle and for
        // getLocale.
        if (item.getEditorManager() != null)
            locale = item.getEditorManager().getUserLocale();
        else
            locale = Locale.getDefault();
        // This throws MissingResourceException if no names bundle is found for the locale or its
        // fallbacks.
        names =  ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.form.item.accessible.names",locale);
    }

    /**
     * @return item Child required
     * @param i 
     */
    public Accessible getAccessibleChild(int i) {
        // Children must implement Accessible, or this cast throws ClassCastException.
        return (Accessible) item.getChildAt(i);
    }

    /**
     * @return number of children
     */
    public int getAccessibleChildrenCount() {
        return item.getChildCount();
    }

    /**
     * @return -1 or index in parent
     */
    public int getAccessibleIndexInParent() {
        // A root item has no index in a parent and reports -1.
        if (item.getParent() == null)
            return -1;
        return item.getParent().getIndex(item);
    }

    /**
     * @return locale
     * @throws java.awt.IllegalComponentStateException 
     */
    public Locale getLocale() throws IllegalComponentStateException {
        return locale;
    }

    /**
     * @return Parent of item
     */
    public Accessible getAccessibleParent() {
        return (Accessible) item.getParent();
    }

    /**
     * @return the accessible name
     */
    public String getAccessibleName() {
        //get the class name of the item
        String clName = item.getClass().getName();
        //delete the packagename of the className to get the name of the item
        int idx = clName.lastIndexOf('.');
        // This keeps the simple class name, e.g. "...item.XFLine" becomes "XFLine". A name without
        // a dot is kept whole.
        clName = clName.substring(idx + 1);
        String parentName = null;

        //get the parent
        if (item.getParent() != null) {
            parentName = item.getParent().getClass().getName();
            //delete the packagename of the className to get the name of the parent
            idx = parentName.lastIndexOf('.');
            parentName = parentName.substring(idx + 1);
        }
        //test if StringPart no position is required
        if (parentName != null && "XFGroupControl".equals(parentName)) {
            // Items inside an XFGroupControl are named without coordinates, using the "_nopos"
            // key.
            String key = PREFIX + clName + "_nopos";
            return names.getString(key);
        } else {
            String key = PREFIX + clName;
            String x = item.getProperty("x").getStringValue();
            String y = item.getProperty("y").getStringValue();
            String val = names.getString(key);
            // The bundle text receives {0}=x and {1}=y as strings from the item's properties.
            val = MessageFormat.format(val, new Object[] { x, y });
            return val;
        }
    }

    /**
     * @return the AccessibleStateSet (selectable, enabled, focusable, visible, showing)
     */
    public AccessibleStateSet getAccessibleStateSet() {
        // A new set is built on each call and always holds these five states.
        AccessibleStateSet accessiblestateset = new AccessibleStateSet();
        accessiblestateset.add(AccessibleState.SELECTABLE);
        accessiblestateset.add(AccessibleState.ENABLED);
        accessiblestateset.add(AccessibleState.FOCUSABLE);
        accessiblestateset.add(AccessibleState.VISIBLE);
        accessiblestateset.add(AccessibleState.SHOWING);
        return accessiblestateset;
    }

}
