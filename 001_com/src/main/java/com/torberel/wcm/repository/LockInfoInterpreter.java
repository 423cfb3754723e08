package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;

import java.util.Date;

/**
 * Static helpers around ILockInfo and LockInfo. The getters reject a null instance with
 * IllegalArgumentException before delegating, rather than letting a NullPointerException surface.
 */
public class LockInfoInterpreter {
	public static LockDepth getDepth(ILockInfo instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockInfo must not be null");
		return instance.getDepth();
	}
	public static LockScope getScope(ILockInfo instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockInfo must not be null");
		return instance.getScope();
	}
	public static LockType getType(ILockInfo instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockInfo must not be null");
		return instance.getType();
	}
		
	/**
	 * This is the only overload that also carries owner information supplied by the client; the
	 * other two omit it. All arguments go to the LockInfo constructor unchanged, with no checks
	 * made here.
	 */
	public static LockInfo newInstance_LockInfo(	LockType type,
											LockScope scope,
											LockDepth depth,
											String owner,
											int secondsToTimeout,
											String lockToken,
											Date lockStartTime,
											XMLMarkup ownerInfoFromClient) {
		return new LockInfo(type, scope, depth, owner, secondsToTimeout, lockToken, lockStartTime, ownerInfoFromClient);
	}

	/**
	 * Creates a new LockInfo instance
	 * @param type		Type of the lock, valid value is LockType.WRITE
	 * @param scope		Scope of lock, valid value is LockScope.EXCLUSIVE
	 * @param depth		Depth of lock, valid values are:
	 *                      LockDepth.ZERO -		  lock on single resource,
	 *                      LockDepth.INFINITY - 	  lock on collection and its members
	 * @param owner		Name of the owning user
	 * @param secondsToTimeout	Time when lock should expire
	 * @param lockToken	          The tokenstring of the lock @see LockInfo
	 * @param lockStartTime   Date object to indicate the time when the lock was created on server side
	 * @return A new LockInfo instance
	 */
	public static LockInfo newInstance_LockInfo(	LockType type,
											LockScope scope,
											LockDepth depth,
											String owner,
											int secondsToTimeout,
											String lockToken,
											Date lockStartTime) {
		// Same as the full form without client owner information; nothing is validated or
		// defaulted at this level.
		return new LockInfo(type, scope, depth, owner, secondsToTimeout, lockToken, lockStartTime);
	}
    /**
     * Creates a new LockInfo instance with lockStartTime=current time.
     * @param type      Type of the lock, valid value is LockType.WRITE
     * @param scope     Scope of lock, valid value is LockScope.EXCLUSIVE
     * @param depth     Depth of lock, valid values are: 
     *                      LockDepth.ZERO -      lock on single resource, 
     *                      LockDepth.INFINITY -    lock on collection and its members
     * @param owner     Name of the owning user
     * @param secondsToTimeout    Time when lock should expire
     * @param lockToken           The tokenstring of the lock @see LockInfo
     * @return A new LockInfo instance
     */
	public static LockInfo newInstance_LockInfo(	LockType type,
											LockScope scope,
											LockDepth depth,
											String owner,
											int secondsToTimeout,
											String lockToken) {
		return new LockInfo(type, scope, depth, owner,secondsToTimeout, lockToken);
	}
}
