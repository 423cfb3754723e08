/*
 * Tests whether a resource carries a given value in its resource type property; a null resource, a
 * null or empty type, or a missing property give false.
 */
package com.torberel.wcm.repository.util;

import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;

public class ResourceTypeUtil
{
	public static boolean isA ( IResource resource, String resourceType ) throws ResourceException
	{
		if ( null == resource )
			return false;
			
		if ( null == resourceType || resourceType.length () == 0 )
			return false;

		IProperty prop = resource.getProperty ( PropertyName.createResourceType () );
		if ( null == prop )
			return false;
	
		// A multivalued property matches when any value equals the type; a single value must equal
		// it exactly.
		if ( true == prop.isMultivalued () )
            return ( prop.getValues().contains(resourceType) );
            
        return ( prop.getValueAsString().equals(resourceType));
	}
}
