package com.torberel.wcm.repository.security;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.AclExistsException;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IUMPrincipalList;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.PermissionNotSupportedException;

import java.util.List;

/**
 * Adds createAcl variants that store entries and owners when the ACL is created, alongside the
 * plain createAcl inherited from IResourceAclManager.
 */
public interface IResourceAclManager4Tx extends IResourceAclManager {

  /**
   * special method for NewSPI programming models. ACL entry list and Acl-owner list must be defined together
   * either the entire ACL is saved or the entire ACLis discarded (on commit)
   * this method should minimize the number of update statements
   */


  public IResourceAcl createAcl(IResource rid, IResourceAclEntryList entries, IUMPrincipalList owners)
                    throws AclPersistenceException, NotAuthorizedException, AclExistsException, InvalidClassException, PermissionNotSupportedException, ResourceException ;
    /**
     * Same as the IUMPrincipalList overload, with owners as an untyped List; the resource
     * parameter is an IResource despite its name.
     */
    public IResourceAcl createAcl(IResource rid, IResourceAclEntryList entries, List owners)
                    throws AclPersistenceException, NotAuthorizedException, AclExistsException, InvalidClassException, PermissionNotSupportedException, ResourceException ;
}
