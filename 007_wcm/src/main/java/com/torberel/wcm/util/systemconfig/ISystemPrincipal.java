package com.torberel.wcm.util.systemconfig;

import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.List;
import java.util.Set;

/**
 * A user, group or role configured as system principal, with its flags and mapped permissions.
 */
public interface ISystemPrincipal
{
  public IUMPrincipal getPrincipal();

  public boolean isLockBreaker();

  public boolean hasServiceAcls();

  public Set getMappedPermissions();

  public boolean canChangePermissions();

  public List getAclPermissions();

  public boolean isAclOwner();

  public boolean isAppLogViewer();
}
