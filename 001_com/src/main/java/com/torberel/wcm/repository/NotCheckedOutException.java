package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.exception.ResourceNotCheckedOutException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * This exception is thrown when a versioned Resource is not checked out for an operation
 * which requires the checkout state.
 */

public class NotCheckedOutException extends ResourceException {

  /**
   * The URI and RID overloads mirror each other; all of them pass false to ResourceException.
   */
  public NotCheckedOutException(String msg, URI resourceID) {
    super(msg, resourceID, false);
  }

  public NotCheckedOutException(URI resourceID) {
    super(resourceID, false);
  }

  public NotCheckedOutException(String msg, RID resourceID) {
    super(msg, resourceID, false);
  }

  public NotCheckedOutException(RID resourceID) {
    super(resourceID, false);
  }

  /**
   * Wraps the framework's ResourceNotCheckedOutException so callers can keep catching this type.
   */
  public NotCheckedOutException(ResourceNotCheckedOutException newEx) {
    super(newEx);
  }
}
