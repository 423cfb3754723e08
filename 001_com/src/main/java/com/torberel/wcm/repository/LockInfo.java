/*
 * Immutable record of one lock. The shorter constructors chain to the full one, filling in the
 * current time as the start and null owner info when those are left out. The start time is copied
 * when stored and again in getCreated, so changing a Date passed in or returned leaves the lock's
 * timing unchanged.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;

import java.util.Date;

/**
 * The implementation of {@link ILockInfo}. The lock expires secondsToTimeout seconds after its
 * start time; a negative timeout means the lock does not expire (getExpiration gives null).
 */
public class LockInfo implements ILockInfo
{
  private final LockType type;
  private final LockScope scope;
  private final LockDepth depth;
  private final String owner;
  private final int secondsToTimeout;
  private final String lockToken;
  private final Date lockStartTime;
  private final XMLMarkup ownerInfo;

  public LockInfo(LockType type, LockScope scope, LockDepth depth, String owner, int secondsToTimeout, String lockToken)
  {
    this(type, scope, depth, owner, secondsToTimeout, lockToken, new Date(), null);
  }

  public LockInfo(LockType type, LockScope scope, LockDepth depth, String owner, int secondsToTimeout, String lockToken, Date lockStartTime)
  {
    this(type, scope, depth, owner, secondsToTimeout, lockToken, lockStartTime, null);
  }

  public LockInfo(LockType type, LockScope scope, LockDepth depth, String owner, int secondsToTimeout, String lockToken, Date lockStartTime, XMLMarkup ownerInfoFromClient)
  {
    this.type = type;
    this.scope = scope;
    this.depth = depth;
    this.owner = owner;
    this.secondsToTimeout = secondsToTimeout;
    this.lockToken = lockToken;
    // A null start is replaced by the current time, so lockStartTime is never null and getCreated
    // and getExpiration need no null check.
    this.lockStartTime = lockStartTime == null ? new Date() : (Date) lockStartTime.clone();
    this.ownerInfo = ownerInfoFromClient;
  }

  public LockType getType()
  {
    return type;
  }

  public LockScope getScope()
  {
    return scope;
  }

  public LockDepth getDepth()
  {
    return depth;
  }

  public String getOwner()
  {
    return owner;
  }

  public String getLockToken()
  {
    return lockToken;
  }

  public int getTimeout()
  {
    return secondsToTimeout;
  }

  public Date getCreated()
  {
    // Returns a fresh copy on each call.
    return (Date) lockStartTime.clone();
  }

  public Date getExpiration()
  {
    if (secondsToTimeout < 0) return null;
    // The 1000L literal makes the multiplication long, because int arithmetic would overflow for
    // timeouts above 2147483 seconds. For example, a start of 1,000,000 ms with a timeout of 60
    // gives 1,060,000 ms, and a timeout of 0 gives the start time itself.
    return new Date(lockStartTime.getTime() + secondsToTimeout * 1000L);
  }

  public XMLMarkup getOwnerInfo()
  {
    return ownerInfo;
  }

  public String toString()
  {
    // ownerInfo is left out of the text.
    return "LockInfo: token=" + lockToken + ", owner=" + owner + ", type=" + type + ", scope=" + scope
      + ", depth=" + depth + ", timeout=" + secondsToTimeout + ", created=" + lockStartTime;
  }
}
