/*
 * Stand-in for the configuration framework's IConfigClientContext (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigClientContext {
  /** The id of the user the client works for, or null. */
  String getUserId();

  /** The configuration manager the client works with, or null for the default one. */
  String getConfigManagerName();

  static IConfigClientContext createContext(com.torberel.portal.security.usermanagement.IUser user) {
    return createContext(user, null);
  }

  static IConfigClientContext createContext(com.torberel.portal.security.usermanagement.IUser user, String configManagerName) {
    return new ClientContext(user == null ? null : user.getId(), configManagerName);
  }

  static IConfigClientContext createNewerContext(com.sap.security.api.IUser user) {
    return new ClientContext(user == null ? null : user.getUniqueName(), null);
  }
}
