package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * Repository exception which is thrown if a resource cannot be found.
 */

public class ResourceNotFoundException extends ResourceException {

	/** Constructs exception with given message
	 *
	 * @param msg Message
	 */
	public ResourceNotFoundException(String msg) {
		// Every constructor in this class switches logging off, so a missing resource is not
		// logged when the exception is created.
		super(msg, false);
	}

	/** Constructs exception with given URI
	 *
	 * @param resourceID The resource identifier
	 */
	public ResourceNotFoundException(URI resourceID) {
		super(resourceID, false);
	}

	/** Constructs exception with given message and URI
	 *
	 * @param msg Message 
	 * @param resourceID The resource identifier
	 */
	public ResourceNotFoundException(String msg, URI resourceID) {
		super(msg, resourceID, false);
	}

	/** Constructs exception with given RID
	 *
	 * @param resourceID The resource identifier
	 */
	public ResourceNotFoundException(RID resourceID) {
		super(resourceID, false);
	}

	/** Constructs exception with given message and RID
	 *
	 * @param msg Message 
	 * @param resourceID The resource identifier
	 */
	public ResourceNotFoundException(String msg, RID resourceID) {
		super(msg, resourceID, false);
	}
	
	public ResourceNotFoundException(com.sap.netweaver.bc.rf.common.exception.ResourceNotFoundException newEx) {
		// Wraps the newer exception type; message, RID and stack trace come from the wrapped
		// exception.
		super(newEx);
	}

}
