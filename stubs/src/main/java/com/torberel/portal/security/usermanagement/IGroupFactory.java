/*
 * Stand-in for the portal user management's group factory (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IGroupFactory {
  IGroup getGroup(String id) throws UserManagementException;

  IGroup getEP5Group(com.sap.security.api.IGroup group) throws UserManagementException;

  ISearchGroup getSearchGroup() throws UserManagementException;

  /** Ids of the groups found; maxResults 0 means no limit. */
  String[] findGroups(ISearchGroup search, int maxResults) throws UserManagementException;
}
