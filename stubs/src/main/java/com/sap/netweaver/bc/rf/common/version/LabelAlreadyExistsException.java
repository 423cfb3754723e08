/*
 * Stand-in for the repository framework's LabelAlreadyExistsException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class LabelAlreadyExistsException extends ResourceException {
  private final String label;

  public LabelAlreadyExistsException(String message, String rid, String label) {
    super(message, rid);
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
