/*
 * One ACL entry: a principal that is granted a permission, or denied it when isNegative is true,
 * plus a sort index and a propagation flag. Both setters take a requesting principal and may throw
 * NotAuthorizedException.
 */
package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;

public interface IAclEntry
{

    public IAclPermission getPermission() throws AclPersistenceException;

    public boolean checkPermission(IAclPermission permission) throws AclPersistenceException;

    public boolean isNegative() throws AclPersistenceException;

    public IUMPrincipal getPrincipal() throws AclPersistenceException;

    public int getSortIndex() throws AclPersistenceException;

    /**
     * The requestor is passed along with the new index, so permission to change is judged per
     * call.
     */
    public void setSortIndex(IUMPrincipal requestor, int idx) throws AclPersistenceException, NotAuthorizedException;

    public boolean isPropagated() throws AclPersistenceException;

    public void setPropagation(IUMPrincipal requestor, boolean propagation) throws AclPersistenceException, NotAuthorizedException;

    public boolean isReadOnly() throws AclPersistenceException;
}
