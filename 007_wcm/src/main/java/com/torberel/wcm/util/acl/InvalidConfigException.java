/*
 * AclException for invalid configuration, built with no detail, a message, or a message plus
 * cause.
 */
package com.torberel.wcm.util.acl;

public class InvalidConfigException
  extends AclException
{
  public InvalidConfigException() {}
  
  public InvalidConfigException(String message)
  {
    super(message);
  }

  public InvalidConfigException(String message, Exception e)
  {
    super(message, e);
  }
}
