/*
 * An ACL exception declared by permission removals and membership changes; each constructor
 * forwards message and cause to AclException.
 */
package com.torberel.wcm.util.acl;

public class PermissionUsedException extends AclException
{
  public PermissionUsedException()
  {
    super();
  }

  public PermissionUsedException(String message)
  {
    super(message);
  }

  public PermissionUsedException(Exception rootCause)
  {
    super(rootCause);
  }

  public PermissionUsedException(String message, Exception rootCause)
  {
    super(message, rootCause);
  }
}
