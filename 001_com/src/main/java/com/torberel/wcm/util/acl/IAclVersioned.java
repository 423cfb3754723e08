/*
 * An ACL that reports its own long version and may fail with AclPersistenceException.
 */
package com.torberel.wcm.util.acl;

public interface IAclVersioned extends IAcl
{
  public long getVersion() throws AclPersistenceException;
}
