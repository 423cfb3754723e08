package com.torberel.wcm.environmenttest.base.util;

import java.util.Enumeration;

/**
 * {@link QueryEnumeration} over an enumeration of {@link UserQuery UserQuery objects}.
 */
class QueryEnumerationImpl implements QueryEnumeration {

    private Enumeration en;

    /**
     * Creates a new QueryEnumerationImpl object.
     *
     * @param en an enumeration holding only UserQuery objects.
     */
    QueryEnumerationImpl(Enumeration en) {
        this.en = en;
    }

    public boolean hasMoreElements() {
        return en.hasMoreElements();
    }

    public Object nextElement() {
        return en.nextElement();
    }

    public UserQuery nextQuery() {
        return (UserQuery) en.nextElement();
    }
}
