/*
 * Stand-in for the repository framework's enum base class (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.util.enums;

public abstract class EnumWithDescription {
  private final int id;
  private final String description;
  private final boolean isDefault;

  protected EnumWithDescription(int id, String description, boolean isDefault) {
    this.id = id;
    this.description = description;
    this.isDefault = isDefault;
  }

  public int getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && ((EnumWithDescription) other).id == id;
  }

  public int hashCode() {
    return id;
  }

  public String toString() {
    return description;
  }
}
