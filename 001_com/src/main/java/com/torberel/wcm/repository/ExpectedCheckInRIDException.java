package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.version.ExpectedCheckInRidException;
import com.torberel.wcm.util.uri.RID;

/**
 * Carries the RID a resource is expected to have after check-in.
 */
public class ExpectedCheckInRIDException extends ResourceException {
  
  /**
  * Create a new ExpectedCheckInRIDException.
  * @param   newRid the expected new checkIn RID
  * @param resourceID a resource RID
  */
  public ExpectedCheckInRIDException(RID resourceID, RID newRid) {
    super(resourceID, false);   
    this.newRid = newRid;
  }

  /**
  * Create a new ExpectedCheckInRIDException.
  * @param   newRid the expected new checkIn RID
  * @param newEx   an exception that the new exception is based on
  */
  public ExpectedCheckInRIDException(ExpectedCheckInRidException newEx, RID newRid) {
    // The expected RID is passed in separately; it is not read from newEx.
    super(newEx);   
    this.newRid = newRid;
  }
  
  /**
   * @return the expected RID of checked-in resource
   */
  public RID getNewExpectedCheckInRID() {
    return newRid;
  }
  
  /**
   * Sets the ExpectedCheckInRID.
   * @param newRid the expected checkIn RID.
   */
  public void setNewExpectedCheckInRIDException(RID newRid) {
    // Can be changed after construction, so a catcher sees the RID that was set last.
    this.newRid = newRid;
  }
  

  private RID newRid = null;
}
