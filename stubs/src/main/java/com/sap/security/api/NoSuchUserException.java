/*
 * Stand-in for the UME exception for unknown users (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public class NoSuchUserException extends UMException {
  public NoSuchUserException() {
    super("no such user");
  }

  public NoSuchUserException(String message) {
    super(message);
  }
}
