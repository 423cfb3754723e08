package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.IUri;

/**
 * A collection whose children are kept in an order (WebDAV ordered collections); the ordering
 * type names the ordering semantics.
 */
public interface IOrderableCollection
{
  public IUri getOrderingType() throws ResourceException;
}
