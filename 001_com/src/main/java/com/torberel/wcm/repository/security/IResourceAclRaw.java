/*
 * Joins the ACL with its transactional set methods. It adds raw counterparts of getOwners,
 * getOwnersUME and getEntries, each declaring only AclPersistenceException.
 */
package com.torberel.wcm.repository.security;

import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IUMPrincipalList;

import java.util.List;

public interface IResourceAclRaw extends IResourceAcl, IResourceAcl4Tx {
	public IUMPrincipalList getOwnersRaw() throws AclPersistenceException ;
	public List getOwnersUMERaw() throws AclPersistenceException ;
	public IResourceAclEntryList getEntriesRaw() throws AclPersistenceException ;
}
