/*
 * Reports a version label that was not found on a resource and keeps the label, including when it
 * wraps another exception.
 */
package com.torberel.wcm.repository;

public class LabelNotFoundException extends ResourceException {
  private final String label;
  
  public LabelNotFoundException(String msg, String label, com.torberel.wcm.util.uri.RID resourceRid) {
    super(msg, resourceRid, false);
    this.label = label;
  }

  public LabelNotFoundException(String label, com.torberel.wcm.util.uri.RID resourceRid) {
    super(resourceRid, false);
    this.label = label;
  }

  public LabelNotFoundException(com.sap.netweaver.bc.rf.common.version.LabelNotFoundException newEx) {
    super(newEx);
    // The label is read from the wrapped exception, not passed in separately.
    this.label = newEx.getLabel(); 
  }

  public String getLabel() {
    return this.label;
  }

}
