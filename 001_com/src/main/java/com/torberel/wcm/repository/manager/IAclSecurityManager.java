package com.torberel.wcm.repository.manager;

import com.torberel.wcm.repository.security.IResourceAclManager;

/**
 * A security manager that keeps its permissions in access control lists.
 */
public interface IAclSecurityManager extends ISecurityManager
{
  public IResourceAclManager getAclManager();
}
