package com.torberel.wcm.repository;

import java.util.Date;

/**
 * The interface IEntityMetadata provides methods to access the entity metadata for resources.
 * This interface is defined in detail and semantics in the HTTP/1.1 specifcation, RFC 2616.
 *
 */
public interface IEntityMetadata {

  /**
   * Returns the entity tag of this resource.
   * @return the entity tag of this resource.
   * @throws  ResourceException  if an error occurs.
   */
  public String getEntityTag() throws ResourceException;

  /**
   * Returns the expiry date of this resource.
   * @return  the expiry date.
   * @throws  ResourceException  if an error occurs.
   */
   public Date getExpiryDate() throws ResourceException;

  /**
   * Returns the language information of this resource.
   * @return  the language information.
   * @throws  ResourceException  if an error occurs.
   */
  public String getLanguage() throws ResourceException;

  /**
   * Returns the date when this resource has been modified last.
   * @return	 the date when this resource was last modified.
   * @throws ResourceException   if an error occurs.
   */
  public Date getLastModified() throws ResourceException;

}
