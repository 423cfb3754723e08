package com.torberel.wcm.repository.manager;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.RID;

import java.util.Collection;

/**
 * Gives access to the repository managers.
 */
public interface IManagerFactory
{
  /**
   * The manager with this ID, or null.
   */
  public IRepositoryManager getRepositoryManager(String id) throws ResourceException;

  /**
   * The manager whose prefix the RID starts with, or null.
   */
  public IRepositoryManager getRepositoryManager(RID rid) throws ResourceException;

  /**
   * All repository managers, as a collection of {@link IRepositoryManager}.
   */
  public Collection getAllRepositoryManagers() throws ResourceException;
}
