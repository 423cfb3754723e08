package com.torberel.wcm.environmenttest.base.util;

import java.util.Enumeration;

/**
 * Enumeration for iterating over {@link UserQuery UserQuery objects}.
 */
public interface QueryEnumeration extends Enumeration {

    /** An empty enumeration */
    QueryEnumeration EMPTY_ENUMERATION =  new QueryEnumeration() {
        // Both next methods return null instead of throwing, so callers must check hasMoreElements
        // first.
        public UserQuery nextQuery() {
            return null;
        }

        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() {
            return null;
        }
    };


    /**
     * Gets the next query in the enumeration.
     *
     * @return a {@link UserQuery UserQuery object}.
     */
    UserQuery nextQuery();

}
