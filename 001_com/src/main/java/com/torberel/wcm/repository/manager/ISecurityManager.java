package com.torberel.wcm.repository.manager;

import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;

/**
 * Decides whether a user holds a permission on a resource.
 */
public interface ISecurityManager
{
  /**
   * The permission with this name, or null if the manager doesn't know it.
   */
  public IPermission getPermission(String name);

  public boolean isAllowed(IResource resource, IUser user, IPermission permission) throws ResourceException;
}
