/*
 * Reports a multi-resource operation that did not finish on every resource. The native
 * constructors link the first failing ResourceException with setNextResourceException and record
 * the URI or RID given. successfulOperations collects the RIDs that did succeed, so a caller can
 * tell the two groups apart.
 */
package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.exception.OperationNotCompletedException;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class IncompleteOperationException extends ResourceException {

  /**
   * Starts as an empty RidList, so addSuccessfulOperation works even if setSuccessfulOperations is
   * never called.
   */
  private IRidList successfulOperations = new com.torberel.wcm.util.uri.RidList(); 

  /**
   * Creates an IncompleteOperationException.
   * @param firstException The first failed operation on a resource.
   * @param resourceID The resource ID where the operation failed.
   */  
  public IncompleteOperationException(ResourceException firstException, URI resourceID) {
    super(resourceID, false);
    // Keeps the first failure reachable as the next exception in the chain, not as the message.
    super.setNextResourceException(firstException);
  }
  
  public IncompleteOperationException(String msg, ResourceException firstException, URI resourceID) {
    super(msg, resourceID, false);
    super.setNextResourceException(firstException);
  }
  
  public IncompleteOperationException(ResourceException firstException, RID resourceID) {
    super(resourceID, false);
    super.setNextResourceException(firstException);
  }
  
  public IncompleteOperationException(String msg, ResourceException firstException, RID resourceID) {
    super(msg, resourceID, false);
    super.setNextResourceException(firstException);
  }

  /**
   * Unlike the other constructors, this one links no first exception.
   */
  public IncompleteOperationException(OperationNotCompletedException newEx) {
    super(newEx);
  }
  
  public void setSuccessfulOperations(IRidList ridList) {
    // Replaces the whole list, so RIDs added earlier with addSuccessfulOperation are dropped.
    successfulOperations = ridList;
  }
  
  public IRidList getSuccessfulOperations() {
    return successfulOperations;
  }

  public void addSuccessfulOperation(com.torberel.wcm.util.uri.RID rid) {
    successfulOperations.add(rid); 
  }
}
