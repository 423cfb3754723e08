package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.IUri;

/**
 * The IBindableResource provides methods to manage a resources global unique id and bindings.
 *
 */

public interface IBindableResource {

  /**
   * Returns a IRidSet of bindings for this resource.
   * @return    a Set of bindings.
   * @throws  ResourceException  if an error occurs.
   */
  public IRidSet getBindings() throws ResourceException;

  /**
   * Returns the globally unique identifier of this resource.
   * @return  the Uri of the globally unique identifier.
   * @throws  ResourceException  if an error occurs.
   */
  public IUri getGloballyUniqueId() throws ResourceException;

  /**
   * Determines, wether this resource supports additional binds.
   * @return true if we support additional binds, else false.
   * @throws  ResourceException  if an error occurs.
   */
  public boolean supportsAdditionalBinds() throws ResourceException;

}
