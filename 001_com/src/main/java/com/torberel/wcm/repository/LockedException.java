package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.lock.LockInPlaceException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * The LockedException class indicates that a resource is locked by another
 * lock holder.
 */
public class LockedException extends ResourceException {
	/**
	 * All three fields are final and set by every constructor. The indirect pair is null unless
	 * the caller supplies it, as for a resource locked only through another, directly locked
	 * resource.
	 */
	private final String userID;
	private final RID indirectlyLockedResource;
	private final String indirectLockToken;

	/* ********** constructors ********** */

	/**
	 * Constructs a LockedException with a user-defined error message and
	 * the resourceID of the resource the error occured for.
	 * 
	 * @param msg
	 *            the error message
	 * @param resourceID
	 *            the URI of the resource that caused the exception
	 * @param userID
	 *            name of the lock owner
	 */
	public LockedException(String msg, URI resourceID, String userID) {
		super(msg, resourceID, false);
		this.userID = userID;
		// The URI and RID forms describe a direct lock, so both indirect fields are always null
		// here.
		this.indirectlyLockedResource = null;
		this.indirectLockToken = null;
	}

	/**
	 * Constructs a LockedException with a user-defined error message and
	 * the resourceID of the resource the error occured for.
	 * 
	 * @param msg
	 *            the error message
	 * @param rid
	 *            the RID of the resource that caused the exception
	 * @param userID
	 *            name of the lock owner
	 */
	public LockedException(String msg, RID rid, String userID) {
		super(msg, rid, false);
		this.userID = userID;
		this.indirectlyLockedResource = null;
		this.indirectLockToken = null;
	}

	/**
	 * Constructs a LockedException with a user-defined error message and
	 * the id of the resource the error occured for.
	 * 
	 * @param msg
	 *            the error message
	 * @param rid
	 *            The id of the requested resource
	 * @param userID
	 *            name of the lock owner
	 * @param indirectlyLockedBy
	 *            RID of the resourece that is locked directly, while the rid passed is only locked indirectly
	 * @param indirectLockToken
	 *            Lock from the directly locked resource
	 */
	public LockedException(	String msg, RID rid, String userID, 
							RID indirectlyLockedBy, String indirectLockToken) 
	{
		super(msg, rid, false);
		this.userID = userID;
		this.indirectlyLockedResource = indirectlyLockedBy;
		this.indirectLockToken = indirectLockToken;
	}

	/**
	 * @param bcException The nested root exception
	 * @param userID
	 *            name of the lock owner
	 * @param indirectlyLockedBy
	 *            RID of the resourece that is locked directly, while the rid passed is only locked indirectly
	 * @param indirectLockToken
	 *            Lock from the directly locked resource
	 */
	public LockedException(	LockInPlaceException bcException, 
								 			String userID,
								 			RID indirectlyLockedBy, 
								 			String indirectLockToken) 
	{    
		// Lock owner and indirect lock data are not taken from the wrapped exception. They must be
		// passed alongside it and may be null.
		super(bcException);
		this.userID = userID;
		this.indirectlyLockedResource = indirectlyLockedBy;
		this.indirectLockToken = indirectLockToken;
	}

	/**
	 * Returns the name of the lock owner
	 * 
	 * @return the userID of the lock holder
	 */
	public String getUserID() {
		return this.userID;
	}

	/**
	 * @return RID of the resourece that is locked directly, while the rid passed is only locked indirectly
	 */
	public RID getIndirectlyLockedRid() 
	{
		// Null unless one of the two constructors taking indirect lock data was given a non-null
		// RID.
		return indirectlyLockedResource;
	}
	/**
	 * @return Lock from the directly locked resource
	 */
	public String getIndirectLockToken()
	{
		return indirectLockToken;
	}
}
