/*
 * Stand-in for the repository framework's InvalidVariantContextException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.variant;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class InvalidVariantContextException extends ResourceException {
  public InvalidVariantContextException(String message) { super(message); }
  public InvalidVariantContextException(String message, String rid) { super(message, rid); }
}
