package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.version.ResourceNotVersionException;
import com.torberel.wcm.util.uri.RID;

/**
 * This exception is thrown when a resource is not under versioning control.
 */

public class NoRevisionException extends ResourceException {

  public NoRevisionException(RID rid) {
    super(rid, false);
  }


  public NoRevisionException(String msg, RID rid) {
    super(msg, rid, false);
  }

  /**
   * Wraps ResourceNotVersionException so callers see this repository's own exception type.
   */
  public NoRevisionException(ResourceNotVersionException newEx) {
    super(newEx);
  }

}
