/*
 * Keeps one lazily created view factory that all callers share, and declares the lookups any view
 * factory offers: by name, by name with a node, by node alone, and all views at once. The shared
 * instance is always a DataObjectViewFactory.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.util.Enumeration;

import org.w3c.dom.Node;

public abstract class AbstractDataObjectViewFactory {
    
    private static AbstractDataObjectViewFactory defaultInstance = null;
        
    public AbstractDataObjectViewFactory() {
        super();
    }
    
    public static void init() {
        if (defaultInstance == null) {
            defaultInstance = new DataObjectViewFactory();
        }
    }
    
    /**
     * Calls init only on first use, so every later call returns the same instance.
     */
    public static AbstractDataObjectViewFactory getDefaultImplementation() {
        if (defaultInstance == null) {
            init();
        }
        return defaultInstance;
    }
    
    abstract public DataObjectView getDataObjectView(String name) throws XFormsException ;
    
    abstract public DataObjectView getDataObjectView(String name,Node node) throws XFormsException ;
    
    abstract public DataObjectView getDataObjectView(Node node) throws XFormsException ;
    
    abstract public Enumeration getAllDataObjectViews();
}
