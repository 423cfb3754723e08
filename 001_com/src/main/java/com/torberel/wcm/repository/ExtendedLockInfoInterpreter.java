package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;
import com.torberel.wcm.util.uri.RID;

import java.util.Date;

/**
 * Static factory only; it holds no state.
 */
public class ExtendedLockInfoInterpreter {

  /**
   * Create a new LockInfo-Object
   * @param    lockType        the lock type, must not be  <code>null</code>
   * @param    lockScope       the lock scope, must not be <code>null</code>
   * @param    lockDepth       the lock depth, must not be <code>null</code>
   * @param    owner           the owner info
   * @param    timeout         the time till the resource is locked
   * @param    lockToken       the lock token, must not be <code>null</code>
   * @param    creationDate    the creationDate info, must not be <code>null</code>
   * @param    ownerInfo       the owner info from client, must not be <code>null</code>
   * @param    requestRID      the RID of the resource, on which the lock was requested, must not be <code>null</code>
   * @return the created LockInfo.
   */
  public static ExtendedLockInfo newInstance(LockType lockType, 
                                             LockScope lockScope, 
                                             LockDepth lockDepth, 
                                             String owner, 
                                             int timeout, 
                                             String lockToken, 
                                             Date creationDate, 
                                             XMLMarkup ownerInfo,
                                             RID requestRID) {
         
    // Arguments are forwarded in their declared order. The must-not-be-null rules above are not
    // enforced here, and timeout is passed unchanged.
    return new ExtendedLockInfo(lockType, lockScope, lockDepth, owner, timeout, lockToken, creationDate, ownerInfo, requestRID);
  }

}
