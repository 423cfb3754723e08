/*
 * Stand-in for the portal user management's user factory (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IUserFactory {
  /** The user with this id (a logon id or a UME unique id). */
  IUser getUser(String id) throws UserManagementException;

  /** As getUser(id); level tells how much the caller reads of the user. */
  IUser getUser(String id, int level) throws UserManagementException;

  IUser getEP5User(com.sap.security.api.IUser user) throws UserManagementException;

  boolean isUMEUniqueId(String id) throws UserManagementException;

  ISearchUser getSearchUser() throws UserManagementException;

  /** Ids of the users found; maxResults 0 means no limit. */
  String[] findUsers(ISearchUser search, int maxResults) throws UserManagementException;
}
