/*
 * Walks a fixed array of system principals from front to back, with hasNext and next sharing one
 * index.
 */
package com.torberel.wcm.util.systemconfig;

import java.util.NoSuchElementException;

/**
 * Iterates the array of a {@link SystemPrincipalList}.
 */
public class SystemPrincipalListIterator implements ISystemPrincipalListIterator
{
  private final ISystemPrincipal[] m_principals;
  /**
   * Index of the next principal to return; it equals the array length once all principals have
   * been returned.
   */
  private int m_next = 0;

  public SystemPrincipalListIterator(ISystemPrincipal[] principals)
  {
    m_principals = principals;
  }

  public boolean hasNext()
  {
    return m_next < m_principals.length;
  }

  public ISystemPrincipal next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    return m_principals[m_next++];
  }
}
