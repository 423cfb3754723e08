package com.torberel.wcm.repository.variants;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;

/**
 * declares operations on physical variant resources
 * 
 */
public interface IPhysicalVariantResource {
    
	/**
	 * gets the logical resource owning this physical one
	 * @return the logical resource owning this physical one
	 * @throws ResourceException if the logical resource cannot be retrieved
	 */
	IResource getLogicalResource()
    					throws	ResourceException;

	

}
