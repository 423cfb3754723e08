package com.torberel.wcm.repository;

import com.torberel.wcm.repository.manager.IArchivingSession;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

/**
 * The IArchivingFactory is responsible for the (internal) resource archiving.
 *
 */
public interface IArchivingFactory {

  /**
   * Returns a archiving session for the given resourceID and the given
   * timeout.
   * @param resourceId     the resourceId; the repository context must not be <code>null</code>.
   * @param timeout       the timeout in seconds
   * @param context        the context
   * @throws ResourceException if an error occurs.
   * @return the ArchivingSession
   */
  public IArchivingSession getSession(RID resourceId, long timeout, IResourceContext context) throws ResourceException;

  /**
   * Returns a ridlist of all resources whose archiving session is already expired.
   * @param resourceId	 the resourceId
   * @param context		 the context
   *
   * @return	IRIDList conaining the resource rids
   * @throws ResourceException if an error occurs.
   */
  public IRidList getExpiredResources(RID resourceId, IResourceContext context) throws ResourceException;

  /**
   * Deletes the archiving table on the repository context.
   *
   * @param resourceId  the resourceId
   * @param context  the context
   * @throws ResourceException if an error occurs.
   */
  public void delete(RID resourceId, IResourceContext context) throws ResourceException;
  
}
