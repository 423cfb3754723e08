/*
 * A typed forward iterator over IUMPrincipal entries that offers hasNext and next only.
 */
package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;

public interface IUMPrincipalListIterator
{
  public boolean hasNext();
  public IUMPrincipal next();
}
