package com.torberel.wcm.app.xfbuilder.client.data;

import java.util.Enumeration;

import org.w3c.dom.Node;

public abstract class AbstractDataObjectFactory {
    private static AbstractDataObjectFactory defaultInstance = null;
    private static DataManager dataManager = null;
    
    public AbstractDataObjectFactory() {
        super();
    }
    /**
     * Always replaces the stored manager and builds a new shared instance whenever the manager
     * changes, so each manager gets a factory built for it.
     */
    public static void init(DataManager manager) {
        if ((defaultInstance == null) || (manager != dataManager)) {
            defaultInstance = new DataObjectFactory(manager);
        }
        dataManager = manager;
    }
    
    /**
     * A different manager calls init again, which updates the stored manager and returns a new
     * instance bound to it.
     */
    public static AbstractDataObjectFactory getDefaultImplementation(DataManager manager) {
        if ((defaultInstance == null) || (manager != dataManager)) {
            init(manager);
        }
        
        return defaultInstance;
    }
    
   abstract public Node getDataObject(String name);  //returns directly XFormsType-Node
   abstract public Enumeration getAllDataObjects();
   abstract public void putDataObject(String name,Node obj);
   abstract public Enumeration getAllDataObjectNames();
}
