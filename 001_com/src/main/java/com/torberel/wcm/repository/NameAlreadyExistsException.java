package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.ResourceNameAlreadyAssignedException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * NameAlreadyExistsException
 * Signals that a resource or collection in the current folder
				   already exists under the same name.
 */

public class NameAlreadyExistsException extends ResourceException {
	/**
	 * Creates a NameAlreadyExistsException with the specified detail message and 
	 the specified resource.
	 * 
	 * @param message A String that contains a message
	 * @param resourceID An URL that Identifies the resource causing the exception.
	 */
	public NameAlreadyExistsException(String message, URI resourceID) {
		// Every URI and RID constructor passes false as the last ResourceException argument.
		super(message, resourceID, false);
	}

	/**
	 * Creates a NameAlreadyExistsException with the specified resource.
	 * 
	 * @param resourceID An URL that Identifies the resource causing the exception.
	 */
	public NameAlreadyExistsException(URI resourceID) {
		super(resourceID, false);
	}

	/**
	 * Creates a NameAlreadyExistsException with the specified 
	 detail message and the specified resource.
	 * 
	 * @param message A String that contains a message
	 * @param resourceID An RID that Identifies the resource causing the exception.
	 */
	public NameAlreadyExistsException(String message, RID resourceID) {
		super(message, resourceID, false);
	}

	/**
	 * Creates a NameAlreadyExistsException with the specified resource.
	 * 
	 * @param resourceID An RID that Identifies the resource causing the exception.
	 */
	public NameAlreadyExistsException(RID resourceID) {
		super(resourceID, false);
	}
	/**
	 * Builds this exception from a ResourceNameAlreadyAssignedException, so callers can catch it
	 * as a ResourceException.
	 */
	public NameAlreadyExistsException(ResourceNameAlreadyAssignedException newEx)
	{
		super(newEx);
	}

}
