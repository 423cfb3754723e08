/*
 * Reports a version label that already exists on a resource and keeps the label for callers. The
 * wrapping constructor takes the label from the wrapped exception.
 */
package com.torberel.wcm.repository;

public class LabelAlreadyExistsException extends ResourceException {
  
  private final String label;
  
  public LabelAlreadyExistsException(String msg, String label, com.torberel.wcm.util.uri.RID resourceRid) {
    super(msg, resourceRid, false);
    this.label = label;
  }

  public LabelAlreadyExistsException(String label, com.torberel.wcm.util.uri.RID resourceRid) {
    super(resourceRid, false);
    this.label = label;
  }
  
  public LabelAlreadyExistsException(com.sap.netweaver.bc.rf.common.version.LabelAlreadyExistsException newEx) {
    super(newEx);
    // The label comes from the wrapped exception, so it matches whatever that exception reports.
    this.label = newEx.getLabel(); 
    }
  
  public String getLabel() {
    return this.label;
  }

}
