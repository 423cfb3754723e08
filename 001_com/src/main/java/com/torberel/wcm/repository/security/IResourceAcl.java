/*
 * Declares an access control list bound to one resource, which getResource returns. It covers
 * owners, ordered entries, permission checks and a lock. Each operation on a principal has two
 * overloads, one for IUMPrincipal and one for IPrincipal from com.sap.security.api. Owners and the
 * locking user are also offered in both forms, and the IPrincipal-side getters carry a UME suffix.
 * Write operations on owners and entries also declare NotAuthorizedException and
 * ResourceException, while read operations declare only AclPersistenceException.
 */
package com.torberel.wcm.repository.security;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.AlreadyAssignedToAclException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IUMPrincipalList;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.LastOwnerException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.PermissionNotSupportedException;

import java.util.List;

public interface IResourceAcl {
    /**
     * addOwner and removeOwner report their result as a boolean rather than returning the changed
     * owner list.
     */
    public boolean addOwner(IUMPrincipal principal) throws AclPersistenceException, NotAuthorizedException, ResourceException ;
    public boolean addOwner(IPrincipal principal) throws AclPersistenceException, NotAuthorizedException, ResourceException ;

    /**
     * Only removal declares LastOwnerException; adding an owner does not.
     */
    public boolean  removeOwner(IUMPrincipal principal) throws AclPersistenceException, NotAuthorizedException, LastOwnerException, ResourceException ;
    public boolean  removeOwner(IPrincipal principal) throws AclPersistenceException, NotAuthorizedException, LastOwnerException, ResourceException ;

    public boolean isOwner(IUMPrincipal principal) throws AclPersistenceException;
    public boolean isOwner(IPrincipal principal) throws AclPersistenceException;

   public boolean isAuthorized(IUMPrincipal principal) throws AclPersistenceException;
   public boolean isAuthorized(IPrincipal principal) throws AclPersistenceException;

   public IUMPrincipalList getOwners() throws AclPersistenceException ;
   /**
    * Returns an untyped List, so callers must cast the elements; the signature does not fix their
    * type.
    */
   public List getOwnersUME() throws AclPersistenceException ;


    /**
     * Only addEntry declares AlreadyAssignedToAclException and PermissionNotSupportedException;
     * removeEntry declares neither.
     */
    public boolean  addEntry(IResourceAclEntry entry) throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException, ResourceException ;
    public boolean  removeEntry(IResourceAclEntry entry) throws AclPersistenceException, InvalidClassException, NotAuthorizedException, ResourceException ;
    public IResourceAclEntryList getEntries() throws AclPersistenceException;
    /**
     * These overloads take a principal in either form and return the same entry list type as the
     * argument-free getEntries.
     */
    public IResourceAclEntryList getEntries(IUMPrincipal principal) throws AclPersistenceException ;
    public IResourceAclEntryList getEntries(IPrincipal principal) throws AclPersistenceException;



    public boolean checkPermission(IUMPrincipal principal, IAclPermission permission) throws AclPersistenceException;
    public boolean checkPermission(IPrincipal principal, IAclPermission permission) throws AclPersistenceException;


    public boolean isReadOnly() throws AclPersistenceException;


    public IResource getResource() throws AclPersistenceException;


    // optimistical locking methods
    public boolean lock() throws AclPersistenceException, NotAuthorizedException ;
    /**
     * The lock queries and isUpToDate declare only AclPersistenceException, while lock and unlock
     * also declare NotAuthorizedException.
     */
    public boolean isLocked() throws AclPersistenceException;
    public IUMPrincipal getLockingUser() throws AclPersistenceException;
    /**
     * This returns the locking user as an IPrincipal, beside the IUMPrincipal form on the line
     * above.
     */
    public IPrincipal getLockingUserUME() throws AclPersistenceException;
    public void unlock() throws AclPersistenceException, NotAuthorizedException ;
    public boolean isUpToDate() throws AclPersistenceException ;

}
