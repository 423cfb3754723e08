/*
 * Declares owner management for an ACL: adding and removing owners on behalf of a caller,
 * ownership and authorisation queries, and listing owners. Each operation exists once for the
 * portal IUMPrincipal and once for the UME IPrincipal. getOwners returns an IUMPrincipalList,
 * while getOwnersUME returns a plain List.
 */
package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.List;

public interface IOwner
{
  public boolean addOwner(IUMPrincipal caller, IUMPrincipal newOwner) throws AclPersistenceException, NotAuthorizedException;
  public boolean addOwner(IPrincipal caller, IPrincipal principal) throws AclPersistenceException, NotAuthorizedException;
  /**
   * Only removeOwner declares LastOwnerException, together with NotAuthorizedException for the
   * caller.
   */
  public boolean removeOwner(IUMPrincipal caller, IUMPrincipal owner) throws AclPersistenceException, NotAuthorizedException, LastOwnerException;
  public boolean removeOwner(IPrincipal caller, IPrincipal owner) throws AclPersistenceException, NotAuthorizedException, LastOwnerException;
  public boolean isOwner(IUMPrincipal principal) throws AclPersistenceException;
  public boolean isOwner(IPrincipal principal) throws AclPersistenceException;
  public boolean isAuthorized(IUMPrincipal principal) throws AclPersistenceException;
  public boolean isAuthorized(IPrincipal principal) throws AclPersistenceException;
  public IUMPrincipalList getOwners() throws AclPersistenceException;
  public List getOwnersUME() throws AclPersistenceException;
}
