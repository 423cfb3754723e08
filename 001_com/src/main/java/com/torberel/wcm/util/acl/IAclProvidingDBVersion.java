/*
 * An ACL that also reports a long database version.
 */
package com.torberel.wcm.util.acl;

public interface IAclProvidingDBVersion extends IAcl
{
  public long getDBVersion();
}
