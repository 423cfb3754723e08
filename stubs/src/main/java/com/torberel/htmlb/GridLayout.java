/*
 * Stand-in for the portal page toolkit's grid layout (host runtime not in this commit): writes
 * plain HTML.
 */
package com.torberel.htmlb;

public class GridLayout extends Layout {
  public void addComponent(int row, int column, Component component) {
    cell(row, column).setContent(component);
  }

  public void setCellPadding(int cellPadding) {
    this.cellPadding = cellPadding;
  }
}
