/*
 * Static helpers that read the order position from an IPosition and build new Position instances.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.OrderPosition;

public class PositionInterpreter
{

  public static OrderPosition getPosition(IPosition instance)
  {
    // A null argument fails here with IllegalArgumentException instead of a NullPointerException
    // on the getPosition call.
    if (instance == null)
      throw new IllegalArgumentException("Parameter IPosition must not be null");

    return instance.getPosition();

  }

  public static Position newInstance_Position(String relativeName,
      OrderPosition pos)
  {
    return new Position(relativeName, pos);
  }

}
