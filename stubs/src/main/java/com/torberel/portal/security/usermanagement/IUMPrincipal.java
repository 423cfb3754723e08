/*
 * Stand-in for the portal user management's principal (user, group or role) (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IUMPrincipal {
  /** 0 user, 1 group, 2 role, 3 principal known only to the UME. */
  int getType();

  String getId();

  String getDisplayName();

  String getDisplayId();

  /** The unique id of the principal in the UME. */
  String getUMEId();

  String getDescription();

  String[] getDirectParentGroups();

  String[] getAllParentGroups();
}
