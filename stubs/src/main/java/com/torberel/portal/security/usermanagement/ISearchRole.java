/*
 * Stand-in for the portal user management's role search (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface ISearchRole {
  /** The attribute keys a search may set values for. */
  String[] getSearchKeys();

  /** 0: every key set must match; otherwise one is enough. */
  void setSearchMethod(int method);

  /** Accepted values of the key ('*' matches any characters, case is ignored). */
  void setValuesForKey(String key, String[] values);

  /** The outcome of the last search run with this object: 0 complete, 1 cut off at the maximum. */
  int getSearchResult();
}
