package com.torberel.wcm.repository.manager;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;

import java.util.Properties;

/**
 * A repository manager: it owns the resources below its prefix (e.g. "/documents"), their
 * events and their security.
 */
public interface IRepositoryManager
{
  /**
   * The unique ID of the manager (its component ID).
   */
  public String getID();

  /**
   * The RID prefix of the resources of this manager, e.g. "/documents".
   */
  public String getPrefix();

  public IResourceEventBroker getEventBroker();

  /**
   * The security manager responsible for the resource, or null if resources are not protected.
   */
  public ISecurityManager getSecurityManager(IResource resource) throws ResourceException;

  /**
   * The configuration attributes of the manager.
   */
  public Properties getConfig();
}
