/*
 * Accessible context for XFGroupControl items; items whose parent is an XFGroupControl get
 * position-free _nopos names from the base and item contexts.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import javax.accessibility.AccessibleRole;

/**
 * @see     FormItemAccessibleContext
 */
public class XFGroupControlContext extends FormItemAccessibleContext {

    /** 
     * Constructor
     */
    public XFGroupControlContext(FormItem item) {
        super(item);
    }
    
    /**
     * return the accessible role
     */
    public AccessibleRole getAccessibleRole() {
        // The constant is named XFCONTROLGROUP, not after the class.
        return FormItemAccessibleRole.XFCONTROLGROUP;
    }
}
