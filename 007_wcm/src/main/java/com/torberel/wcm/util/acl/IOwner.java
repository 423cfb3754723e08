/*
 * Declares an owner list of principals: a caller principal adds or removes owners, with
 * persistence, authorization and last-owner failures as exceptions, and owners can be checked or
 * listed.
 */
package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;

public interface IOwner
{
  public abstract boolean addOwner(IUMPrincipal caller, IUMPrincipal owner) throws AclPersistenceException, NotAuthorizedException;

	public abstract boolean removeOwner(IUMPrincipal caller, IUMPrincipal owner) throws AclPersistenceException, NotAuthorizedException, LastOwnerException;

	public abstract boolean isOwner(IUMPrincipal principal) throws AclPersistenceException;

	public abstract boolean isAuthorized(IUMPrincipal principal) throws AclPersistenceException;

	public abstract IUMPrincipalList getOwners() throws AclPersistenceException;
}
