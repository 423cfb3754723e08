/*
 * Lets a quick-search component be told which search plugin name to use.
 */
package com.torberel.wcm.control.util.search;

public interface ISearchQuickComponent {
  public abstract void setSearchPluginName (String pluginName);
}
