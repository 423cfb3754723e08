/*
 * Property exception built from a RID and property name with an optional message, or from the
 * same-named exception of the imported rf package. Unlike its siblings, it has no URI
 * constructors.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * Also refer to {@link com.sap.netweaver.bc.rf.common.property.PropertyTypeMismatchException}
 *
 */
public class PropertyTypeMismatchException extends AbstractPropertyException
{
	
	public PropertyTypeMismatchException(RID resourceID, IPropertyName propertyName)
	{
		// With no message given, null is passed as the message.
		super(null, resourceID, propertyName);
	}

	public PropertyTypeMismatchException(String msg, RID resourceID, IPropertyName propertyName)
	{
		super(msg, resourceID, propertyName);
	}

	 public PropertyTypeMismatchException(com.sap.netweaver.bc.rf.common.property.PropertyTypeMismatchException newEx, IPropertyName propertyName)
	 {
		super(newEx,propertyName);
	 }

}
