/*
 * Extends the ACL manager with createAcl overloads that take the entries and a principal list in
 * the same call. The IUMPrincipal form takes an IUMPrincipalList and the IPrincipal form takes a
 * plain List.
 */
package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.List;

public interface IAclManager4Tx extends IAclManager
{
  public IAcl createAcl(IUMPrincipal owner, String aclId, IObjectType objectType, IAclEntryList aclEntries, IUMPrincipalList principals) throws AclPersistenceException, AclExistsException, InvalidClassException, PermissionNotSupportedException;
  public IAcl createAcl(IPrincipal owner, String aclId, IObjectType objectType, IAclEntryList aclEntries, List principals) throws AclPersistenceException, AclExistsException, InvalidClassException, PermissionNotSupportedException;
}
