/*
 * Stand-in for the portal user management's back-end connection (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.toolkit.login.Credentials;

import java.util.HashMap;

public abstract class AbstractBackendConnection {
  /** The id of the back-end system the logon data is for. */
  public abstract String getRemoteApplication();

  /** Receives the logon data (field name to value) from a logon data broker. */
  public abstract void setLogonData(HashMap logonData);

  public abstract void connect() throws UserManagementException;

  public abstract void logoff();

  /** The logon fields the system needs; null lets the broker hand over every field it holds. */
  public Credentials getRequiredData() {
    return null;
  }
}
