/*
 * Stand-in for the portal page toolkit's horizontal cell alignment (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb.enums;

public final class CellHAlign {
  public static final CellHAlign LEFT = new CellHAlign("left");
  public static final CellHAlign CENTER = new CellHAlign("center");
  public static final CellHAlign RIGHT = new CellHAlign("right");

  private final String value;

  private CellHAlign(String value) {
    this.value = value;
  }

  /** The value of the HTML align attribute. */
  public String getValue() {
    return value;
  }

  public String toString() {
    return value;
  }
}
