package com.torberel.wcm.util.acl;

import java.util.Iterator;

/**
 * AclEntryListIterator
 * <br>
 *
 */
public final class AclEntryListIterator implements IAclEntryListIterator {

    private Iterator m_iterator = null;

    /**
     * Constructor.
     *
     * @param iterator   iterator of list of AclEntries to iterate
     */
    public AclEntryListIterator(Iterator iterator) {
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
    public IAclEntry next() {
        return (IAclEntry)m_iterator.next();
    }
}
