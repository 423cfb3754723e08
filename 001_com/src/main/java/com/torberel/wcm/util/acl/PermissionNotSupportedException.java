/*
 * An ACL exception declared by the entry-taking createAcl overloads of IAclManager4Tx; each
 * constructor forwards message and cause to AclException.
 */
package com.torberel.wcm.util.acl;

public class PermissionNotSupportedException extends AclException
{
  public PermissionNotSupportedException()
  {
    super();
  }

  public PermissionNotSupportedException(String message)
  {
    super(message);
  }

  public PermissionNotSupportedException(Exception rootCause)
  {
    super(rootCause);
  }

  public PermissionNotSupportedException(String message, Exception rootCause)
  {
    super(message, rootCause);
  }
}
