/*
 * Stand-in for the portal user management's role (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IRole extends IUMPrincipal {
  com.sap.security.api.IRole getUMERole();

  /** Whether the user has this role, itself or through a group. */
  boolean containsUser(String userId);

  /** Whether the group has this role, itself or through a parent group. */
  boolean containsGroup(String groupId);

  String[] getDirectUsers();

  String[] getAllUsers();

  String[] getDirectGroups();
}
