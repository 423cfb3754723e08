package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * The IInternalLinkResource provides an inferface for resources representing dynamic or statical internal links.
 *
 */

public interface IInternalLinkResource  {

  /**
   * Returns a Resource to which this link is pointing to. The methods return value is NULL if
   * a DynamicLinkResource currently does not point to any other resource. However this should
   * not be possible for StaticLinkResource because the target of a static link must always
   * point to a physical resource.
   *
   * Should not be implemented when the ressource is handled by a DAV-Connector.
   * return  the target resource.
   * @throws  ResourceException  if an error occurs.
   */
  public IResource getTargetResource() throws ResourceException;

  /**
   * Returns RID to which this link is pointing to. The methods return value is NULL if
   * a DynamicLinkResource currently does not point to any other resource. However this should
   * not be possible for StaticLinkResource because the target of a static link must always
   * point to a physical resource.
   * @return  a RID to which this link is pointing to.
   * @exception  ResourceException     if an error occurs.
   */
  public RID getTargetRID() throws ResourceException;

  /**
   * Sets the target RID..
   * If the target resource is dynamic, this method does nothing, because the target is set during
   * the next getTargetRID().
   * If the target resource is static, this method switches the static target to anather one.
   * @param targetId the target RID.
   * @exception  ResourceException     if an error occurs.
   */
  public void setTargetRID(RID targetId) throws ResourceException;

  /**
    * The method is intended to determine, wether the link refers to a dynamic target.
    * @return TRUE, if the link corresponds to a dynamic link otherwise
    * @exception  ResourceException   if an error occurs.
    */
  public boolean isDynamic() throws ResourceException;

  /**
    * The method is intended to determine, wether the link refers to a dynamic or static target.
    * @return TRUE, if the link corresponds to a permanent link otherwise
    * @exception  ResourceException   if an error occurs.
    */
  public boolean isPermanent() throws ResourceException;
}
