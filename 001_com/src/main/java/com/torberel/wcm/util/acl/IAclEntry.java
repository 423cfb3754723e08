package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;

/**
 * IAclEntry is an interface for an ACL entry. Each entry
 * contains a principal and a permission defining the permission
 * granted to the principal.
 * <br>
 *
 */
public interface IAclEntry {

    /**
     * Returns the ACL permission which is associated with this
     * ACL entry.
     *
     * @return IAclPermission
     *
     * @exception AclPersistenceException exception occurred
     */
    IAclPermission getPermission()
     throws AclPersistenceException;

    /**
     * Determines whether this entry allows the specified permission. A true
     * return value indicates that the specified permission is implied by
     * this acl entry, false otherwise.
     *
     * @param permission to compare with
     *
     * @return true, if the specified permission is implied; false, if not
     *
     * @exception AclPersistenceException exception occurred
     */
    boolean checkPermission(IAclPermission permission)
     throws AclPersistenceException;

    /**
     * States, if this entry is positive or negative. A positive entry
     * means the that the permission is granted, where as a negative entry
     * means that the permission is denied.
     *
     * @return true, for negative entries, for positive false
     *
     * @exception AclPersistenceException exception occurred
     */
    boolean isNegative()
     throws AclPersistenceException;

    /**
     * Returns the IUMPrincipal associated with this entry.
     *
     * @return IUMPrincipal
     *
     * @exception AclPersistenceException exception occurred
     */
    IUMPrincipal getPrincipal()
     throws AclPersistenceException;

    /**
     * Returns the IPrincipal associated with this entry.
     *
     * @return IPrincipal
     *
     * @exception AclPersistenceException exception occurred
     */
    IPrincipal getPrincipalUME()
     throws AclPersistenceException;

    /**
     * Returns the sort index value of this entry.
     *
     * @return int
     *
     * @exception AclPersistenceException exception occurred
     */
    int getSortIndex()
     throws AclPersistenceException;

    /**
     * sets the sort index value af this entry.
     *
     * @param principal who changes the entry. May not be null.
     * @param sortIndex integer value defining the sort order for the list.
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    void setSortIndex(IUMPrincipal principal, int sortIndex)
     throws AclPersistenceException, NotAuthorizedException;

    /**
     * sets the sort index value af this entry.
     *
     * @param principal who changes the entry. May not be null.
     * @param sortIndex integer value defining the sort order for the list.
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    void setSortIndex(IPrincipal principal, int sortIndex)
     throws AclPersistenceException, NotAuthorizedException;

    /**
     * Returns true if entry propagates to descendants.
     *
     * @return boolean
     *
     * @exception AclPersistenceException exception occurred
     */
    boolean isPropagated() throws AclPersistenceException;

    /**
     * Marks entry as propagated/not propagated to descendants.
     *
     * @param principal who changes the entry. May not be null.
     * @param isPropagated mark flag true == propagated
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    void setPropagation(IUMPrincipal principal, boolean isPropagated)
     throws AclPersistenceException, NotAuthorizedException;

    /**
     * Marks entry as propagated/not propagated to descendants.
     *
     * @param principal who changes the entry. May not be null.
     * @param isPropagated mark flag true == propagated
     *
     * @exception AclPersistenceException exception occurred
     * @exception NotAuthorizedException exception occurred
     */
    void setPropagation(IPrincipal principal, boolean isPropagated)
     throws AclPersistenceException, NotAuthorizedException;

    /**
     * Tells if the entry is read only.
     *
     * @return true if the entry is read only
     *
     * @exception AclPersistenceException exception occurred
     */
    boolean isReadOnly() throws AclPersistenceException;
}
