/*
 * Constructors pass an optional message, the resource identifier (URI or RID) and the property
 * name up to AbstractPropertyException. The last constructor takes the same-named exception of the
 * imported rf package and hands it to the superclass with the property name.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * Also refer to {@link com.sap.netweaver.bc.rf.common.property.PropertyMandatoryException}.
 */
public class PropertyMandatoryException extends AbstractPropertyException
{

	public PropertyMandatoryException(URI resourceID, IPropertyName propertyName)
	{
		// With no message given, null is passed as the message.
		super(null, resourceID, propertyName);
	}

	public PropertyMandatoryException(String msg, URI resourceID, IPropertyName propertyName)
	{
		super(msg, resourceID, propertyName);
	}
	
	public PropertyMandatoryException(RID resourceID, IPropertyName propertyName)
	{
		super(null, resourceID, propertyName);
	}

	public PropertyMandatoryException(String msg, RID resourceID, IPropertyName propertyName)
	{
		super(msg, resourceID, propertyName);
	}

	 /**
	  * Converts the other package's exception; the property name is supplied separately here.
	  */
	 public PropertyMandatoryException(com.sap.netweaver.bc.rf.common.property.PropertyMandatoryException newEx, IPropertyName propertyName)
	 {
		super(newEx,propertyName);
	 }	
}
