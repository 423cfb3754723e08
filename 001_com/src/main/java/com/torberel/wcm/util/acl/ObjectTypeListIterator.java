package com.torberel.wcm.util.acl;

import java.util.Iterator;

/**
 * ObjectTypeListIterator
 * <br>
 *
 */
public final class ObjectTypeListIterator implements IObjectTypeListIterator {

    private Iterator m_iterator = null;

    /**
     * Constructor.
     *
     * @param iterator   iterator of list of IObjectTypes to iterate
     */
    public ObjectTypeListIterator(Iterator iterator) {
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
    public IObjectType next() {
        return (IObjectType)m_iterator.next();
    }
}
