/*
 * A sized, iterable principal list that also reports whether it holds raw entries.
 */
package com.torberel.wcm.util.acl;

public interface IUMPrincipalList
{
  public IUMPrincipalListIterator iterator();
  public boolean containsRawEntries();
  public int size();
}
