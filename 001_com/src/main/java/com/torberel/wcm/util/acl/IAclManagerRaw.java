/*
 * Combines both manager interfaces and adds Raw variants of the single and batch ACL lookups.
 */
package com.torberel.wcm.util.acl;

public interface IAclManagerRaw extends IAclManager, IAclManager4Tx
{
  public IAcl getAclRaw(String aclId, long dbVersion) throws AclPersistenceException;
  public IAcl[] getAclsRaw(String[] aclIds) throws AclPersistenceException;
}
