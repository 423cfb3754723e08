package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;

/**
 * The lock a caller asks for: type, scope, depth, timeout and owner information.
 *
 * @see LockProperties
 */
public interface ILockProperties
{
  public LockType getType();

  public LockScope getScope();

  public LockDepth getDepth();

  public void setType(LockType type);

  public void setScope(LockScope scope);

  public void setDepth(LockDepth depth);

  public int getTimeout();

  public XMLMarkup getClientSuppliedOwner();
}
