package com.torberel.wcm.util.acl;

import java.util.Iterator;

/**
 * AclPermissionListIterator
 * <br>
 *
 */
public final class AclPermissionListIterator implements IAclPermissionListIterator{

    private Iterator m_iterator = null;

    /**
     * Constructor.
     *
     * @param iterator   iterator of list of AclPermissions to iterate
     */
    public AclPermissionListIterator(Iterator iterator) {
        // The iterator is used as given. Any constraints of its source list apply unchanged.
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
    public IAclPermission next(){
        // An element that is not an IAclPermission causes a ClassCastException. Calling next past
        // the end throws NoSuchElementException, as Iterator requires.
        return (IAclPermission)m_iterator.next();
    }
}
