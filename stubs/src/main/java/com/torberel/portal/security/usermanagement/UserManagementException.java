/*
 * Stand-in for the portal user management's exception (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public class UserManagementException extends Exception {
  public UserManagementException() {
    super();
  }

  public UserManagementException(String message) {
    super(message);
  }
}
