package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.util.Iterator;

/**
 * UMPrincipalListIterator
 * <br>
 *
 */
public final class UMPrincipalListIterator implements IUMPrincipalListIterator {

    private Iterator m_iterator = null;

    /**
     * Constructor.
     *
     * @param iterator   iterator of list of IUMPrincipals to iterate
     */
    public UMPrincipalListIterator(Iterator iterator) {
        m_iterator = iterator;
    }

    /**
     * See interface documentation.
     *
     * @return see interface documentation
     */
    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    /**
     * See interface documentation.
     *
     * @return see interface documentation
     */
    public IUMPrincipal next() {
        return (IUMPrincipal)m_iterator.next();
    }
}
