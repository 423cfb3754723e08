/*
 * Property exception built from an optional message, a resource identifier (URI or RID) and a
 * property name, all passed to AbstractPropertyException.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class PropertyUnchangedException extends AbstractPropertyException
{
	
	public PropertyUnchangedException(URI resourceID, IPropertyName propertyName)
	{
		// With no message given, null is passed as the message.
		super(null, resourceID, propertyName);
	}

	public PropertyUnchangedException(String msg, URI resourceID, IPropertyName propertyName)
	{
		super(msg, resourceID, propertyName);
	}

	public PropertyUnchangedException(RID resourceID, IPropertyName propertyName)
	{
		super(null, resourceID, propertyName);
	}

	public PropertyUnchangedException(String msg, RID resourceID, IPropertyName propertyName)
	{
		super(msg, resourceID, propertyName);
	}
	
}
