package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.List;

/**
 * IAcl4Tx extends IAcl by a set method whose content change
 * is expected to be executed in the form of a transaction.
 * <br>
 *
 */
public interface IAcl4Tx extends IAcl {


    /**
     * Sets the entries of this ACL to the specified entries.
     * Ensures that the owner list is set to the specified owners.
     *
     * @param changer who changes the content. May not be null.
     * @param entries AclEntryList
     * @param owners IUMPrincipalList
     *
     * @return true, if the set operation was successfull; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception InvalidClassException exception occurred
     */
    boolean set( IUMPrincipal changer, IAclEntryList entries, IUMPrincipalList owners )
        throws AclPersistenceException,
               InvalidClassException,
               NotAuthorizedException,
               AlreadyAssignedToAclException,
               PermissionNotSupportedException;

    /**
     * Sets the entries of this ACL to the specified entries.
     * Ensures that the owner list is set to the specified owners.
     *
     * @param changer who changes the content. May not be null.
     * @param entries AclEntryList
     * @param owners list of owner principals
     *
     * @return true, if the set operation was successfull; false, otherwise
     *
     * @exception AclPersistenceException exception occurred
     * @exception InvalidClassException exception occurred
     */
    boolean set( IPrincipal changer, IAclEntryList entries, List owners )
        throws AclPersistenceException,
               InvalidClassException,
               NotAuthorizedException,
               AlreadyAssignedToAclException,
               PermissionNotSupportedException;

}
