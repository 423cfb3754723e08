package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * The LockNotFoundException class indicates that a requested lock could not
 * be found for a resource.
 */
public class LockNotFoundException extends ResourceException
{
    /* ********** constructors ********** */

    /**
    * Constructs a LockNotFoundException with a user-defined error message and
    * the resourceID of the resource the error occured for.
    *
    * @param msg the error message
    * @param resourceID the URI of the resource that caused the exception
    */
    public LockNotFoundException(String msg, URI resourceID) {
        // The URI and RID forms each come with and without a message, so callers can name the
        // resource either way.
        super(msg, resourceID, false);
    }

    /**
    * Constructs a LockNotFoundException with a default message and
    * the resourceID of the resource the error occured for.
    *
    * @param resourceID the URI of the resource that caused the exception
    */
    public LockNotFoundException(URI resourceID) {
        super(resourceID, false);
    }

    /**
     * Constructs a LockNotFoundException with a user-defined error message and
     * the Rid of the resource the error occured for.
     * 
     * @param msg
     *            the error message
     * @param rid
     *            the Rid that caused the exception
     */
    public LockNotFoundException(String msg, RID rid) {
        super(msg, rid, false);
    }

    /**
     * Constructs a LockNotFoundException with a default message and the rid of
     * the resource the error occured for.
     * 
     * @param rid
     *            the RID of the resource that caused the exception
     */
    public LockNotFoundException(RID rid) {
        super(rid, false);
    }

	/**
	 * Wraps the exception of the same name from the bc lock package. No resource URI or RID is
	 * passed alongside it, unlike the other constructors.
	 */
	public LockNotFoundException(com.sap.netweaver.bc.rf.common.lock.LockNotFoundException bcException) 
	{    
		super(bcException);
	}
}
