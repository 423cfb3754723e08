/*
 * An ACL exception declared by IOwner.removeOwner; all four constructors pass message and cause
 * straight to AclException.
 */
package com.torberel.wcm.util.acl;

public class LastOwnerException extends AclException
{
  public LastOwnerException()
  {
    super();
  }

  public LastOwnerException(String message)
  {
    super(message);
  }

  public LastOwnerException(Exception rootCause)
  {
    super(rootCause);
  }

  public LastOwnerException(String message, Exception rootCause)
  {
    super(message, rootCause);
  }
}
