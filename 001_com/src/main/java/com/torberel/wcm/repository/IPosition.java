package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.OrderPosition;

/**
 * A place in the order of an ordered collection, optionally relative to a named sibling.
 *
 * @see Position
 */
public interface IPosition
{
  public String getRelativeName();

  public OrderPosition getPosition();
}
