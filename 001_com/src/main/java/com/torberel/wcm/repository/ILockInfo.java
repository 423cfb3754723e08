/*
 * Read-only view of one lock: its type, scope, depth, owner, token and timing. LockInfo implements
 * it and derives getExpiration from the creation time and the timeout in seconds.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;

import java.util.Date;

/**
 * Information about a lock on a resource.
 *
 * @see LockInfo
 */
public interface ILockInfo
{
  public LockType getType();

  public LockScope getScope();

  public LockDepth getDepth();

  public String getOwner();

  public String getLockToken();

  public int getTimeout();

  public Date getCreated();

  public Date getExpiration();

  public XMLMarkup getOwnerInfo();
}
