/*
 * Joins the ACL manager with its transactional variant and adds getAclRaw. That method fetches a
 * resource's ACL in raw form, with the same exceptions as getAcl.
 */
package com.torberel.wcm.repository.security;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.AclPersistenceException;

public interface IResourceAclManagerRaw extends IResourceAclManager, IResourceAclManager4Tx {
	
  public IResourceAcl getAclRaw(IResource resource) throws AclPersistenceException, ResourceException;


}
