/*
 * Adds Raw accessors for entries and for owners, with owners in both IUMPrincipal-list and UME
 * List forms.
 */
package com.torberel.wcm.util.acl;

import java.util.List;

public interface IAclRaw extends IAcl4Tx
{
  // UME
  public IUMPrincipalList getOwnersRaw() throws AclPersistenceException;
  public List getOwnersUMERaw() throws AclPersistenceException;
  // AclEntry
  public IAclEntryList getEntriesRaw() throws AclPersistenceException;
}
