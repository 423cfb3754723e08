package com.torberel.wcm.util.uri;

import java.util.ListIterator;

/** Iterates over a list of <code>URI</code> instances.
  */
public class UriIterator implements IUriIterator
{
    private ListIterator m_it = null;

    /**
     * Creates a new <code>UriIterator</code> instance.
     */
    public UriIterator(ListIterator it)
    {
        super();
        m_it = it;
    }

    public boolean hasNext()
    {
        return m_it.hasNext();
    }

    public URI next()
    {
        // Each element is cast, so a non-URI element throws ClassCastException here.
        return (URI) m_it.next();
    }
}
