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
     * Always replaces the stored manager but builds the shared instance only once. A later manager
     * therefore gets the factory that was built for the first one.
     */
    public static void init(DataManager manager) {
        dataManager = manager;
        if (defaultInstance == null) {
            defaultInstance = new DataObjectFactory(manager);
        }
    }
    
    /**
     * A different manager calls init again, which updates the stored manager and returns the same
     * instance.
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
