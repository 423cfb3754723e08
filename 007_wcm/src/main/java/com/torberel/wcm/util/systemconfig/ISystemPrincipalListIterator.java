package com.torberel.wcm.util.systemconfig;

/**
 * Iterator of a list of system principals.
 */
public interface ISystemPrincipalListIterator
{
  public boolean hasNext();

  public ISystemPrincipal next();
}
