/*
 * An ACL exception declared by ACL removal, renaming and owner changes; the other constructors
 * forward message and cause to AclException.
 */
package com.torberel.wcm.util.acl;

public class NotAuthorizedException extends AclException
{
  public NotAuthorizedException()
  {
    // Unlike its sibling exceptions, this passes the boolean false to AclException instead of
    // calling the no-argument constructor.
    super(false);
  }

  public NotAuthorizedException(String message)
  {
    super(message);
  }

  public NotAuthorizedException(Exception rootCause)
  {
    super(rootCause);
  }

  public NotAuthorizedException(String message, Exception rootCause)
  {
    super(message, rootCause);
  }
}
