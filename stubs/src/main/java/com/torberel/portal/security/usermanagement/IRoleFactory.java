/*
 * Stand-in for the portal user management's role factory (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IRoleFactory {
  IRole getRole(String id) throws UserManagementException;

  IRole getEP5Role(com.sap.security.api.IRole role) throws UserManagementException;

  ISearchRole getSearchRole() throws UserManagementException;

  /** Ids of the roles found; maxResults 0 means no limit. */
  String[] findRoles(ISearchRole search, int maxResults) throws UserManagementException;
}
