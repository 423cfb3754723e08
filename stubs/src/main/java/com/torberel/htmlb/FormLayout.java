/*
 * Stand-in for the portal page toolkit's form layout (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

public class FormLayout extends Layout {
  /** Puts the component in the cell and hands the cell back for its settings. */
  public FormLayoutCell addComponent(int row, int column, Component component) {
    FormLayoutCell cell = cell(row, column);
    cell.setContent(component);
    return cell;
  }
}
