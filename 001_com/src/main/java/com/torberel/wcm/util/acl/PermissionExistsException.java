/*
 * An ACL exception declared by createPermission and IAclPermission.addMember; the four
 * constructors hand message and cause unchanged to AclException.
 */
package com.torberel.wcm.util.acl;

public class PermissionExistsException extends AclException
{
  public PermissionExistsException()
  {
    super();
  }

  public PermissionExistsException(String message)
  {
    super(message);
  }

  public PermissionExistsException(Exception rootCause)
  {
    super(rootCause);
  }

  public PermissionExistsException(String message, Exception rootCause)
  {
    super(message, rootCause);
  }
}
