/*
 * Label that remembers its initial foreground color for later restoring and reports its enclosing
 * Result as the parent container.
 */
package com.torberel.wcm.environmenttest.ext.awt;

class TestLabel extends java.awt.Label implements ResultList.Selectable {

  private java.awt.Color defaultForeground;

  public TestLabel() {
    defaultForeground = getForeground();
    setBackground(null);
  }

  public Result getResult() {
    return (Result) getParent();
  }

  public void setDefaultForeground() {
    setForeground(defaultForeground);
  }
}
