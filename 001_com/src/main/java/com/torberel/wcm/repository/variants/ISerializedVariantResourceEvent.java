package com.torberel.wcm.repository.variants;

import com.torberel.wcm.repository.manager.ISerializedResourceEvent;
import com.torberel.wcm.util.uri.RID;

/**
 * A serialiazable resource event for clustering variant resources.
 *
 */
public interface ISerializedVariantResourceEvent
	extends ISerializedResourceEvent {
	
	/**
	 * Counterpart of IVariantResourceEvent.getPhysicalResource, given as a RID instead of an
	 * IResource.
	 */
	RID getPhysicalResourceRID();
	
	int getPhysicalResourceEventSubType();
	
}
