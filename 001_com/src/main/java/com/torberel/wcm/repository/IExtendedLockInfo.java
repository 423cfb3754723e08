package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * An IExtendedLock is an extension of the ILockInfo, acting as interface to get more lock specific information.
 * Especially needed to find the current request RID, needed for the If header processing.
 *
 */
public interface  IExtendedLockInfo {
   
  /**
   * @return The rid of the source resource on which the lock was requested 
   */
  public RID getRequestRID();
   
}
