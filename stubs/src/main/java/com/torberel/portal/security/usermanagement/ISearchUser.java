/*
 * Stand-in for the portal user management's user search (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

public interface ISearchUser {
  /** The attribute keys a search may set values for. */
  String[] getSearchKeys();

  /** 0: every key set must match; otherwise one is enough. */
  void setSearchMethod(int method);

  /** Accepted values of the key ('*' matches any characters, case is ignored). */
  void setValuesForKey(String key, String[] values);

  /** Sets values of a key in a namespace (the store keeps one namespace; it is not used). */
  void setValuesForKey(String namespace, String key, String[] values);

  /** The outcome of the last search run with this object: 0 complete, 1 cut off at the maximum. */
  int getSearchResult();
}
