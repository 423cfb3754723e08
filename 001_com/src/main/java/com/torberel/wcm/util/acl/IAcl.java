package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.List;

/**
 * IAcl is an interface for an ACL. An ACL has entries and owners.
 * <br>
 * Each entry contains a principal and a permission defining
 * the permission granted to the principal.
 * <br>
 * Entries can be modified through the {@link #addEntry(IUMPrincipal, IAclEntry)}
 * and the {@link #removeEntry(IUMPrincipal,IAclEntry)} methods.
 *
 */
public interface IAcl 
    extends IOwner {

    /**
     * Adds an ACL entry to this ACL.
     *
     * @param changer the principal which should be used as the changer in any displayed collaboration history. May not be null.
     * @param entry to be added
     *
     * @return true, if the entry is added successfully; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception InvalidClassException exception occurred
     * @exception NotAuthorizedException exception occurred
     * @exception AlreadyAssignedToAclException exception occurred
     * @exception PermissionNotSupportedException exception occurred
     */
    boolean addEntry (IUMPrincipal changer, IAclEntry entry)
        throws AclPersistenceException,
               InvalidClassException,
               NotAuthorizedException,
               AlreadyAssignedToAclException,
               PermissionNotSupportedException;

	
    /**
     * Adds an ACL entry to this ACL.
     *
     * @param changer the principal which should be used as the changer in any displayed collaboration history. May not be null.
     * @param entry to be added
     *
     * @return true, if the entry is added successfully; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception InvalidClassException exception occurred
     * @exception NotAuthorizedException exception occurred
     * @exception AlreadyAssignedToAclException exception occurred
     * @exception PermissionNotSupportedException exception occurred
     */
    boolean addEntry (IPrincipal changer, IAclEntry entry)
        throws AclPersistenceException,
               InvalidClassException,
               NotAuthorizedException,
               AlreadyAssignedToAclException,
               PermissionNotSupportedException;
   

    /**
     * Removes an ACL entry from this ACL.
     *
     * @param changer the principal which should be used as the changer in any displayed collaboration history. May not be null.
     * @param entry to be removed
     *
     * @return true, if the entry is removed successfully; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception InvalidClassException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    boolean removeEntry (IUMPrincipal changer, IAclEntry entry)
        throws AclPersistenceException,
               InvalidClassException,
               NotAuthorizedException;

    /**
     * Removes an ACL entry from this ACL.
     *
     * @param changer the principal which should be used as the changer in any displayed collaboration history. May not be null.
     * @param entry to be removed
     *
     * @return true, if the entry is removed successfully; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception InvalidClassException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    boolean removeEntry (IPrincipal changer, IAclEntry entry)
        throws AclPersistenceException,
               InvalidClassException,
               NotAuthorizedException;


    /**
     * Returns the ACL entry list.
     *
     * @return AclEntryList
     *
     * @exception AclPersistenceException exception occurred
     */
    IAclEntryList getEntries()
        throws AclPersistenceException;

    /**
     * Returns the ACL entry list.
     *
     * @param user  user principal
     * @return AclEntryList of user
     *
     * @exception AclPersistenceException exception occurred
     */
    IAclEntryList getEntries(IUMPrincipal user)
        throws AclPersistenceException;

    /**
     * Returns the ACL entry list.
     *
     * @param user  user principal
     * @return AclEntryList of user
     *
     * @exception AclPersistenceException exception occurred
     */
    IAclEntryList getEntries(IPrincipal user)
        throws AclPersistenceException;


    /**
     * Returns if the specified principal has the specified
     * permission on this ACL.
     *
     * @param principal to check the permission for
     * @param requestedPermission to check for
     *
     * @return true, if the specified principal has the specified permission, false, if not
     *
     * @exception AclPersistenceException exception occurred
     */
    boolean checkPermission(IUMPrincipal principal, IAclPermission requestedPermission)
        throws AclPersistenceException;

    /**
     * Returns if the specified principal has the specified
     * permission on this ACL.
     *
     * @param principal to check the permission for
     * @param requestedPermission to check for
     *
     * @return true, if the specified principal has the specified permission, false, if not
     *
     * @exception AclPersistenceException exception occurred
     */
    boolean checkPermission(IPrincipal principal, IAclPermission requestedPermission)
        throws AclPersistenceException;


    /**
     * Locks this ACL for the specified principal.
     *
     * @param principal who locks this ACL
     *
     * @return true, if this ACL was locked successfully; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    boolean lock (IUMPrincipal principal)
        throws AclPersistenceException,
               NotAuthorizedException;

    /**
     * Locks this ACL for the specified principal.
     *
     * @param principal who locks this ACL
     *
     * @return true, if this ACL was locked successfully; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    boolean lock (IPrincipal principal)
        throws AclPersistenceException,
               NotAuthorizedException;

    /**
     * @return Returns if this ACL is locked.
     * @throws AclPersistenceException 
     */
    boolean isLocked() 
		throws AclPersistenceException;
    
    
    /**
     * Returns the principal locking this ACL
     *
     * @return Returns the principal locking this ACL
     * @throws AclPersistenceException 
     */
    IUMPrincipal getLockingUser()
    	throws AclPersistenceException;

    /**
     * Returns the principal locking this ACL
     *
     * @return Returns the principal locking this ACL
     * @throws AclPersistenceException 
     */
    IPrincipal getLockingUserUME()
    	throws AclPersistenceException;
    
    
    /**
     * Unlocks this ACL for the specified principal.
     *
     * @param principal who unlocks this ACL
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    void unlock (IUMPrincipal principal)
        throws AclPersistenceException,
               NotAuthorizedException;

    /**
     * Unlocks this ACL for the specified principal.
     *
     * @param principal who unlocks this ACL
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    void unlock (IPrincipal principal)
        throws AclPersistenceException,
               NotAuthorizedException;


    /**
     * The path is given as a plain String. Persistence failures surface as
     * AclPersistenceException, like in the other IAcl methods.
     */
    boolean hasDescendantsWithAcl( String path )
        throws AclPersistenceException;

    /**
     * The List is raw, so this interface does not fix the element type.
     */
    List    getDescendantsWithAcl( String path )
        throws AclPersistenceException;


    /**
     * @return true if this ACL is read only
     * @throws AclPersistenceException 
     */
    boolean isReadOnly()
    	throws AclPersistenceException;

    /**
	 * Tests if this acl is up to date
	 * @return true if this acl is up to date
	 * @throws AclPersistenceException
	 */
	public boolean isUpToDate() throws AclPersistenceException;
}
