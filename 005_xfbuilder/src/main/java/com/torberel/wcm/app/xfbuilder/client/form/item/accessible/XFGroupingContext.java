/*
 * Accessible context for XFGrouping items, found by the factory through the item's simple class
 * name with Context appended.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import javax.accessibility.AccessibleRole;

/**
 * @see     FormItemAccessibleContext
 */
public class XFGroupingContext extends FormItemAccessibleContext {

    /** 
     * Constructor
     */
    public XFGroupingContext(FormItem item) {
        super(item);
    }
    
    /**
     * return the accessible role
     */
    public AccessibleRole getAccessibleRole() {
        // Reports LABEL through the XFGROUPING constant.
        return FormItemAccessibleRole.XFGROUPING;
    }
}
