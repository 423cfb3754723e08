package com.torberel.wcm.repository.security;

import com.torberel.wcm.util.acl.AclPersistenceException;

/**
 * This interface extends the interface IResourceAcl.
 */
public interface IResourceAclVersioned extends IResourceAcl  {
  /**
   * Returns the major version of the object.
   *
   * @return The major version of the object.
   */

public long getVersion() throws AclPersistenceException;

}
