/*
 * Stand-in for the repository framework's LabelNotFoundException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class LabelNotFoundException extends ResourceException {
  private final String label;

  public LabelNotFoundException(String message, String rid, String label) {
    super(message, rid);
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
