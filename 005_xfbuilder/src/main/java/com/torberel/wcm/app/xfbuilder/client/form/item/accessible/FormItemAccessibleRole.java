/*
 * Role constants returned by the item contexts' getAccessibleRole methods; every constant here is
 * AccessibleRole.LABEL, so none of them is an instance of this subclass.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import java.util.Locale;

import javax.accessibility.AccessibleRole;

/** 
 * Accessible roles of the FormItems
 */
public class FormItemAccessibleRole extends AccessibleRole {

    /**
     * Public, non-final static fields that point at the shared LABEL instance; reassigning one
     * changes the role that every matching context reports.
     */
    public static AccessibleRole XFFORM = AccessibleRole.LABEL;
    public static AccessibleRole XFLIST = AccessibleRole.LABEL;
    public static AccessibleRole XFLABEL = AccessibleRole.LABEL;
    public static AccessibleRole XFBUTTON = AccessibleRole.LABEL;
    public static AccessibleRole XFTEXTFIELD = AccessibleRole.LABEL;
    public static AccessibleRole XFTEXTAREA = AccessibleRole.LABEL;
    public static AccessibleRole XFHTMLEDITOR = AccessibleRole.LABEL;
    public static AccessibleRole XFBROWSER = AccessibleRole.LABEL;
    public static AccessibleRole XFTIMESTAMPEDIT = AccessibleRole.LABEL;
    public static AccessibleRole XFCHECKBOX = AccessibleRole.LABEL;
    public static AccessibleRole XFRADIOBUTTON = AccessibleRole.LABEL;
    public static AccessibleRole XFCOMBOBOX = AccessibleRole.LABEL;
    public static AccessibleRole XFCONTROLGROUP = AccessibleRole.LABEL;
    public static AccessibleRole XFIMAGE = AccessibleRole.LABEL;
    public static AccessibleRole XFGROUPING = AccessibleRole.LABEL;

    /** Constructor 
     * @param key*/
    protected FormItemAccessibleRole(String key) {
        // The key goes to AccessibleRole, which keeps it for bundle lookups.
        super(key);
    }

    /**                 
     * @return the Display String from Roles
     * @param locale the userlocale
     */
    
    public String toDisplayString(Locale locale) {
        // Looks up this role's key in the roles bundle for the given locale rather than in the
        // default accessibility bundle.
        return toDisplayString("com.torberel.wcm.app.xfbuilder.client.form.item.accessible.roles", locale);
    }

}
