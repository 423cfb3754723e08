package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.OrderPosition;

public class Position implements IPosition
{
  /**
   * Shared instances returned by createFirstPosition and createLastPosition; Position has no
   * setters, so sharing them is harmless.
   */
  private static final Position LAST = new Position(null, OrderPosition.LAST);
  private static final Position FIRST = new Position(null, OrderPosition.FIRST);
  private OrderPosition pos = null;
  private String relativeName = null;

  /**
   * Constructor
   *
   * @param relativeName the name of the resource relative to the position is set.
   * Is only used if pos equals AFTER or BEFORE.
   * @param pos The position where the resource is contained in the ordering.
   */
  public Position(String relativeName, OrderPosition pos)
  {
    super();
    this.pos = pos;
    this.relativeName = relativeName;
  }


  public String getRelativeName()
  {
    return relativeName;
  }

  public OrderPosition getPosition()
  {
    return pos;
  }

  public static Position createLastPosition() {
    return LAST;
  }

  public static Position createFirstPosition() {
    return FIRST;
  }

  /**
   * Any value other than AFTER, BEFORE or FIRST prints as "last"; a null pos throws
   * NullPointerException.
   */
  public String toString() {
    if (pos.equals(OrderPosition.AFTER)) {
      return "after " + relativeName;
    } else {
      if (pos.equals(OrderPosition.BEFORE)) {
        return "before " + relativeName;
      } else {
        if (pos.equals(OrderPosition.FIRST)) {
          return "first";
        } else {
          return "last";
        }
      }
    }
  }

}
