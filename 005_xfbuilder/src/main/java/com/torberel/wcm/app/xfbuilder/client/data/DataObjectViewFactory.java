/*
 * Implements the view factory: for a request with a name and a node it builds a new
 * GenericDataObjectView from them, and a lookup by name alone is answered from the DataViews
 * table.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Implementatuion of an DataObjectViewFactory
 * This implementation creates a GenericDataObjectView for every named data object.
 */

public class DataObjectViewFactory extends AbstractDataObjectViewFactory{
    private Hashtable DataViews =new Hashtable();
    
    public DataObjectViewFactory() {
        super();
    }
    
    public Enumeration getAllDataObjects() {
        return DataViews.elements();
    }
    
    /**
     * Returns null for any name that has no entry in DataViews.
     */
    public DataObjectView getDataObjectView(String name)  {
        return (DataObjectView)DataViews.get(name);
    }
    
    
    
    public DataObjectView getDataObjectView(Node node) throws XFormsException {
        throw new XFormsException("Method not implemented");
    }
    
    public DataObjectView getDataObjectView(String name,Node node) throws XFormsException {
        // Nothing is cached, so each call builds a new view; a null name raises XFormsException
        // instead.
        if (name != null)
            return new GenericDataObjectView(node,name);
        throw new XFormsException("No DataObjectView found for: '"+name+"'");
    }
    
    public Enumeration getAllDataObjectViews()   {
        return null;
    }
}
