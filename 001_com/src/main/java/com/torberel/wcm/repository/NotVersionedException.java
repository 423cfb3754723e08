/*
 * Signals that a resource is not under versioning control, identified by a URI or RID, with or
 * without a message, or wraps the framework exception.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * This exception is thrown when a resource is not under versioning control.
 */

public class NotVersionedException extends ResourceException {


  public NotVersionedException(String msg, URI resourceID) {
    super(msg, resourceID, false);
  }

  public NotVersionedException(URI resourceID) {
    super(resourceID, false);
  }

  public NotVersionedException(String msg, RID resourceID) {
    super(msg, resourceID, false);
  }
  
  public NotVersionedException(RID resourceID) {
    super(resourceID, false);
  }

  /**
   * The parameter type is fully qualified because the framework exception has the same simple name
   * as this class.
   */
  public NotVersionedException(com.sap.netweaver.bc.rf.common.version.NotVersionedException newEx) {
    super(newEx);
  }
}
