/*
 * Declares a principal list offering an iterator and a raw-entries flag.
 */
package com.torberel.wcm.util.acl;

public interface IUMPrincipalList
{
  public abstract IUMPrincipalListIterator iterator();

	public abstract boolean containsRawEntries();
}
