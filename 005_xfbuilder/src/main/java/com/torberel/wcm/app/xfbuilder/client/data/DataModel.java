package com.torberel.wcm.app.xfbuilder.client.data;

/**
 * Holds the default namespace object and the namespace counter
 * of the datamodel
 */
public class DataModel {
    private static GenericDataObject defaultNamespaceObject = null;
    
    /**
     * Static and starting at 1, so one count is shared across the process. Nothing here resets it.
     */
    public static int nsCounter =1;
    
    public static void setDefaultNamespaceObject(GenericDataObject defNS) {
        defaultNamespaceObject = defNS;
    }
    
    public static GenericDataObject getDefaultNamespaceObject() {
        return defaultNamespaceObject;
    }
    
}
