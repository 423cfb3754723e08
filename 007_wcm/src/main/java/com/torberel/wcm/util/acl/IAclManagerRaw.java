/*
 * Adds raw counterparts of getAcl and getAcls that take the same parameters.
 */
package com.torberel.wcm.util.acl;

public interface IAclManagerRaw extends IAclManager
{
	public IAcl getAclRaw(String id, long dbVer) throws AclPersistenceException;
	
	public IAcl[] getAclsRaw(String[] ids) throws AclPersistenceException;
}
