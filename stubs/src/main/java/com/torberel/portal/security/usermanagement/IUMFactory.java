/*
 * Stand-in for the portal user management's factory of factories (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IUMFactory {
  IUserFactory getDefaultFactory();

  IGroupFactory getGroupFactory();

  IRoleFactory getRoleFactory();
}
