package com.torberel.wcm.repository.security;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.AlreadyAssignedToAclException;
import com.torberel.wcm.util.acl.IUMPrincipalList;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.PermissionNotSupportedException;

import java.util.List;

/**
 * Adds set, which replaces entries and owners in one call instead of separate addEntry and
 * addOwner calls.
 */
public interface IResourceAcl4Tx extends IResourceAcl {
  /**
   * special method for NewSPI programming models. ACL entry list and Acl-owner list must be defined together
   * either the entire ACL is saved or the entire ACLis discarded (on commit)
   * this method should minimize the number of update statements
   */
  public boolean set(IResourceAclEntryList entries, IUMPrincipalList owners)
              throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException, ResourceException ;
  /**
   * Same as the IUMPrincipalList overload, with owners as an untyped List; the save-or-discard
   * rule above applies here as well.
   */
  public boolean set(IResourceAclEntryList entries, List owners)

          throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException, ResourceException ;

}
