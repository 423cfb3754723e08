/*
 * Name exception that also records the largest allowed namespace and name lengths. Both
 * constructors first pass a message or a wrapped exception to IllegalPropertyNameException, then
 * store the two limits.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * Also refer to {@link com.sap.netweaver.bc.rf.common.property.PropertyNameTooLongException}.
 */
public class PropertyNameTooLongException extends IllegalPropertyNameException
{
    /**
     * Limits are stored as given; nothing here compares them with the actual name or namespace.
     */
    private int nameMax;
    private int namespaceMax;

    public PropertyNameTooLongException(String message, RID rid, String namespace, String name, int namespaceMax, int nameMax)
    {
        super(message, rid, namespace, name);
        // namespaceMax comes before nameMax in both signatures, so swapping them at a call site
        // swaps what the two getters return.
        this.nameMax = nameMax;
        this.namespaceMax = namespaceMax;
    }

    public PropertyNameTooLongException(com.sap.netweaver.bc.rf.common.property.PropertyNameTooLongException newEx, IPropertyName propertyName, String namespace, String name, int namespaceMax, int nameMax)
    {
        super(newEx, propertyName, namespace, name);
        this.nameMax = nameMax;
        this.namespaceMax = namespaceMax;
    }

    
    public int getNameMax()
    {
        return nameMax;
    }
    
    public int getNamespaceMax()
    {
        return namespaceMax;
    }
    
}
