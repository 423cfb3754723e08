/*
 * Stand-in for the portal user management's service user factory (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface IServiceUserFactory {
  /** The service user (a store user marked "service=true") with this id. */
  IUser getServiceUser(String id) throws UserManagementException;
}
