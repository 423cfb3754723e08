/*
 * Stand-in for the portal user management's user mapping (logon data for back-end systems) (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface ILogonDataBroker {
  /**
   * Hands the user's logon data for the connection's back-end system to the connection
   * (setLogonData); false when the user has none for that system.
   */
  boolean enrich(AbstractBackendConnection connection) throws UserManagementException;
}
