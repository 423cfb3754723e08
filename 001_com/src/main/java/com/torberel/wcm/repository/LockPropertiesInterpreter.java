package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;

/**
 * Static helpers around ILockProperties and LockProperties. Every getter and setter rejects a null
 * instance with IllegalArgumentException before delegating.
 */
public class LockPropertiesInterpreter {
	public static LockType getType(ILockProperties instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockProperties must not be null");
		return instance.getType();
	}
	public static LockScope getScope(ILockProperties instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockProperties must not be null");
		return instance.getScope();
	}
	public static LockDepth getDepth(ILockProperties instance) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockProperties must not be null");
		return instance.getDepth();
	}
	/**
	 * The setters pass the value on unchecked, so a null type, scope or depth reaches the instance
	 * as is.
	 */
	public static void setType(ILockProperties instance, LockType type) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockProperties must not be null");
		instance.setType(type);
	}
	public static void setScope(ILockProperties instance, LockScope scope) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockProperties must not be null");
		instance.setScope(scope);
	}
	public static void setDepth(ILockProperties instance, LockDepth depth) {
		if (instance==null)
			throw new IllegalArgumentException("Parameter ILockProperties must not be null");
		instance.setDepth(depth);
	}
		
	/**
	 * Form without client-supplied owner information. The values go to the LockProperties
	 * constructor unchanged.
	 */
	public static LockProperties newInstance_LockProperties(	LockType type,
													LockScope scope,
													LockDepth depth,
													int secondsToTimeout) {
		return new LockProperties(type, scope, depth, secondsToTimeout);
	}

    /**
     * Creates a new LockProperties instance
     * @param type      Type of the lock, valid value is LockType.WRITE
     * @param scope     Scope of lock, valid value is LockScope.EXCLUSIVE
     * @param depth     Depth of lock, valid values are: 
     *                      LockDepth.ZERO -      lock on single resource, 
     *                      LockDepth.INFINITY -    lock on collection and its members
     * @param secondsToTimeout    Time when lock should expire
     * @param clientSuppliedOwner   Can return clients Info thats associated with the lock
     * @return A new LockProperties instance
     */
	public static LockProperties newInstance_LockProperties(	LockType type,
													LockScope scope,
													LockDepth depth,
													int secondsToTimeout,
													XMLMarkup clientSuppliedOwner) {
		return new LockProperties(type, scope, depth, secondsToTimeout, clientSuppliedOwner);
	}
}
