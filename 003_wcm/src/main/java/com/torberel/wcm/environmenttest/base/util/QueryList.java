package com.torberel.wcm.environmenttest.base.util;

import java.util.Vector;

/**
 * List of {@link UserQuery UserQuery objects}.
 */
public class QueryList {

    /**
     * Keeps insertion order and accepts null and duplicate entries.
     */
    private Vector vec;


    /* Constructor */
    /**
     * Creates a new empty QueryList object.
     */
    public QueryList() {
        vec = new Vector();
    }


    /* public methods */

    /**
     * Adds the {@link UserQuery UserQuery object} to this QueryList.
     *
     * @param q the {@link UserQuery UserQuery object}.
     */
    public void addQuery(UserQuery q) {
        vec.addElement(q);
    }

    /**
     * Removes all UserQuery objects from this QueryList.
     */
    public void clear() {
        vec.removeAllElements();
    }

    /**
     * Returns whether this QueryList contains no UserQuery objects.
     *
     * @return <code>true</code> if this QueryList contains no components; <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return vec.isEmpty();
    }

    /**
     * Returns a specific element in this QueryList.
     *
     * @param idx the index of the desired element.
     * @return an {@link UserQuery UserQuery object} at position <code>idx</code>.
     */
    public UserQuery getQuery(int idx) {
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException from Vector.elementAt.
        return (UserQuery) vec.elementAt(idx);
    }

    /**
     * Returns an enumeration of the UserQuery objects in this QueryList.
     *
     * @return an enumeration of the UserQuery objects in this QueryList.
     */
    public QueryEnumeration getQueries() {
        // Enumerates the live vector, not a snapshot. Adding or clearing while enumerating changes
        // what is returned.
        return new QueryEnumerationImpl(vec.elements());
    }

}
