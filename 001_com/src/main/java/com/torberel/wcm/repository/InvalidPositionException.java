package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.OrderPositionInvalidException;

/**
 * Thrown if an illegal position is given for one of the
 * child resources of the target collection.
 */
public class InvalidPositionException extends ResourceException {

  /**
   * Takes the reason and the RID of the affected resource.
   */
  public InvalidPositionException(String reason, com.torberel.wcm.util.uri.RID affectedResourceRID) {
    super(reason, affectedResourceRID, false);
  }

  /**
   * Wraps the matching exception from the com.sap.netweaver.bc.rf packages.
   */
  public InvalidPositionException(OrderPositionInvalidException newEx) {
    super(newEx);
  }
}
