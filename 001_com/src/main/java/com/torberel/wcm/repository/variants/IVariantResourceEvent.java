/*
 * Adds to a resource event the physical resource it concerns and an int sub type coded by
 * EVENT_SUB_TYPE.
 */
package com.torberel.wcm.repository.variants;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.manager.IResourceEvent;

/**
 * A resource event on a variant resource.
 *
 */
public interface IVariantResourceEvent
	extends IResourceEvent {
	
    public interface EVENT_SUB_TYPE {
        /**
         * NONE has no counterpart in VariantResourceEventSubType, whose ids start at 1.
         */
        int NONE			= 0;
		int CREATE			= 1;
		int UPDATE_CONTENT	= 2;
		int DELETE			= 3;
    }
	
	IResource getPhysicalResource();
	
	int getPhysicalResourceEventSubType();
	
}
