package com.torberel.wcm.util.systemconfig;

/**
 * A list of system principals.
 */
public interface ISystemPrincipalList
{
  public ISystemPrincipalListIterator iterator();
}
