/*
 * Declares one ACL entry: a principal, a permission, a negative flag and a sort index. The
 * principal is readable as either an IUMPrincipal or an IPrincipal.
 */
package com.torberel.wcm.repository.security;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.NotAuthorizedException;

public interface IResourceAclEntry {
    public IAclPermission getPermission() throws AclPersistenceException ;
    /**
     * This checks a given permission against the entry and may throw InvalidClassException as well
     * as AclPersistenceException.
     */
    public boolean  checkPermission(IAclPermission permission) throws AclPersistenceException, InvalidClassException;
    public boolean isNegative() throws AclPersistenceException;
    public IUMPrincipal getPrincipal() throws AclPersistenceException;
    public IPrincipal getPrincipalUME() throws AclPersistenceException;


    public boolean isReadOnly() throws AclPersistenceException;

    /**
     * The sort index is the only value here with a setter, and changing it may throw
     * NotAuthorizedException.
     */
    public int getSortIndex() throws AclPersistenceException;
    public void setSortIndex(int newIndex) throws AclPersistenceException, NotAuthorizedException;
}
