/*
 * Stand-in for the portal user management's group (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IGroup extends IUMPrincipal {
  com.sap.security.api.IGroup getUMEGroup();

  /** Whether the user is in this group, directly or through other groups. */
  boolean containsUser(String userId);

  /** Whether the group is in this group, directly or through other groups. */
  boolean containsGroup(String groupId);

  String[] getDirectChildUsers();

  String[] getAllChildUsers();

  String[] getDirectChildGroups();
}
