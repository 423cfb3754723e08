package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/** Thrown from <code>IResource</code> (or derived) interfaces to indicate, that a
 * resource is not of type folder. E.g. if an operation would required a resource with subresources
 * this exception is thrown.
 */

public class ResourceNotCollectionException extends ResourceException {

	/** Constructs exception with given RID
	 *
	 * @param resourceID The resource identifier
	 */
	public ResourceNotCollectionException(RID resourceID) {
		// Created with logging switched off.
		super(resourceID, false);
	}

	public ResourceNotCollectionException(com.sap.netweaver.bc.rf.common.exception.ResourceNotCollectionException newEx) {
		// Wraps the newer exception type; its message and RID are then reported through the
		// wrapped exception.
		super(newEx);
	}
}
