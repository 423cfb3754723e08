/*
 * A request for a lock, of the kind IResource.lock(ILockProperties) takes. Type, scope and depth
 * can be changed after construction through the setters. The timeout and the owner markup supplied
 * by the client stay as constructed, and the four-argument constructor leaves the owner null.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;

/**
 * The implementation of {@link ILockProperties}.
 */
public class LockProperties implements ILockProperties
{
  private LockType type;
  private LockScope scope;
  private LockDepth depth;
  /**
   * Stored without any range check, so a negative or zero value is kept as given.
   */
  private final int secondsToTimeout;
  private final XMLMarkup clientSuppliedOwner;

  public LockProperties(LockType type, LockScope scope, LockDepth depth, int secondsToTimeout)
  {
    this(type, scope, depth, secondsToTimeout, null);
  }

  public LockProperties(LockType type, LockScope scope, LockDepth depth, int secondsToTimeout, XMLMarkup clientSuppliedOwner)
  {
    this.type = type;
    this.scope = scope;
    this.depth = depth;
    this.secondsToTimeout = secondsToTimeout;
    // Stored as given, with no check for null or validity.
    this.clientSuppliedOwner = clientSuppliedOwner;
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

  public void setType(LockType type)
  {
    this.type = type;
  }

  public void setScope(LockScope scope)
  {
    this.scope = scope;
  }

  public void setDepth(LockDepth depth)
  {
    this.depth = depth;
  }

  public int getTimeout()
  {
    return secondsToTimeout;
  }

  public XMLMarkup getClientSuppliedOwner()
  {
    return clientSuppliedOwner;
  }
}
