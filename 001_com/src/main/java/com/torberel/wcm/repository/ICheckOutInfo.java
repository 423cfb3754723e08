package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * Implementations of the ICheckOutInfo interface are always send back, if it can be foreseen, that the client
 * needs them. 
 * The information inside the object form a common denominator of the information retrieved off all the versioning models 
 */
public interface ICheckOutInfo {

  /** 
   * Returns the RID of the version before checkout
   * @return expected RID of the version before checkout or NULL if the resource does not have it yet
   */
  public RID getExpectedRevisionRID();
  
  /**
   * Returns the label identifying a version the versioned resource before CHECK-OUT. The same value is
   * used by the title header in the VERSION-CONTROL.
   */
  public String getExpectedRevisionID();
};
