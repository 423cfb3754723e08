/*
 * An ACL exception declared by catalogue and membership changes to permissions; each constructor
 * passes message and cause through to AclException.
 */
package com.torberel.wcm.util.acl;

public class PredefinedPermissionException extends AclException
{
  public PredefinedPermissionException()
  {
    super();
  }

  public PredefinedPermissionException(String message)
  {
    super(message);
  }

  public PredefinedPermissionException(Exception rootCause)
  {
    super(rootCause);
  }

  public PredefinedPermissionException(String message, Exception rootCause)
  {
    super(message, rootCause);
  }
}
