package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;
import com.torberel.wcm.util.uri.RID;

import java.util.Date;

/**
 * A lock info that also tells on which resource the lock was requested (a deep lock on a
 * collection covers its members).
 */
public class ExtendedLockInfo extends LockInfo implements IExtendedLockInfo
{
  private final RID requestRID;

  public ExtendedLockInfo(LockType lockType, LockScope lockScope, LockDepth lockDepth, String owner, int timeout,
                          String lockToken, Date creationDate, XMLMarkup ownerInfo, RID requestRID)
  {
    super(lockType, lockScope, lockDepth, owner, timeout, lockToken, creationDate, ownerInfo);
    this.requestRID = requestRID;
  }

  public RID getRequestRID()
  {
    return requestRID;
  }
}
