/*
 * A principal list backed by an ArrayList that records that it holds raw entries as soon as any
 * added principal is an IUMPrincipalRaw.
 */
package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.ArrayList;
import java.util.List;

public final class UMPrincipalList implements IUMPrincipalList
{
  private final List m_list = new ArrayList(8);
  private boolean m_containsRaw = false;

  public void add(IUMPrincipal principal)
  {
    m_list.add(principal);
    // Nothing removes entries, so once the flag is set it stays set; a null principal is stored
    // but never sets the flag.
    if (!m_containsRaw && principal instanceof IUMPrincipalRaw)
    {
      m_containsRaw = true;
    }
  }

  public boolean containsRawEntries()
  {
    return m_containsRaw;
  }

  public IUMPrincipalListIterator iterator()
  {
    return new UMPrincipalListIterator(m_list.iterator());
  }

  public int size()
  {
    return m_list.size();
	}

  public String toString() {
    return m_list.toString();
  }
}
