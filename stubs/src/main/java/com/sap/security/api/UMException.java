/*
 * Stand-in for the UME exception (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public class UMException extends Exception {
  public UMException() {
    super();
  }

  public UMException(String message) {
    super(message);
  }

  public UMException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public UMException(String message, Throwable cause) {
    super(message, cause);
  }
}
