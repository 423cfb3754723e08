package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;

/**
 * A resource representing an external link.
 *
 */
public interface IExternalLinkResource {

  /**
   * Returns the TargetURI.
   * @return the URI the link points to
   * @throws ResourceException  if an error occurs.
   */
  public IUri getTargetUri() throws ResourceException;

  /**
   * Returns the TargetURIReference.
   * @return the URIReference the link points to
   * @throws ResourceException if an error occurs.
   */
  public IUriReference getTargetUriReference() throws ResourceException;

  /**
   * Returns TRUE, if the link is permanent.
   * To set the link status this property must be set with setProperty.
   * @return if the link is permanent.
   * @throws ResourceException  if an error occurs.
   */
  public boolean isPermanent() throws ResourceException;

  /**
   * Sets the TargetURI.
   * @param   uri the target URI
   * @throws ResourceException  if an error occurs.
   * @throws ResourceNotFoundException  if the target Resource is not found.
   */
  public void setTargetUri(IUri uri) throws ResourceException;

  /**
   * Sets the TargetURIReference.
   * To change the URI reference.
   * @throws ResourceException if an error occurs.
   * @throws ResourceNotFoundException  if the target Resource is not found.
   * @param   uri the target URIReference
   */
  public void setTargetUriReference(IUriReference uri) throws ResourceException;


}
