package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * Implementations of the ICheckInInfo interface are always send back, if it can be foreseen, that the client
 * needs them. It gives to the paramters the client has send with the checkIn request back,
 * any additional information, which may be necessary for further processing the rersource.
 * The information inside the object form a common denominator of the information retrieved off all the versioning models 

 */
public interface ICheckInInfo {
  
  /**
   * Returns the RID of the revision
   * @return RID reference to the revision or NULL if the resource does not have it yet
   */
  public RID getRevisionRID();

  /** 
   * Returns the URI of the revisions live session
   * @return URI of the revision,
   */
  public URI getRevisionURI();
  
  /**
   * Returns the label, that is used by the client to identify a version the versioned resource. The same value is
   * used by the title header in the VERSION-CONTROL.
   * @return checkInInfo containing the label
   */
  public String getRevisionID();
}
