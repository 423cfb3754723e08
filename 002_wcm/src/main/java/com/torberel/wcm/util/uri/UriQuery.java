/*
 * Keeps query parameters as an ordered list of name/value pairs, decoded from and encoded to text
 * by URICodec. Names may repeat: remove deletes every match, while set replaces only the first
 * match in place or appends a new pair.
 */
package com.torberel.wcm.util.uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A modifiable collection of URI query parameter.
 */
public final class UriQuery
{

    /**
     * The name must not be null; the value may be null.
     */
    public final static class Parameter
    {
        public final String name;
        public final String value;

        public Parameter(final String name, final String value)
        {
            if (name == null)
                throw new NullPointerException("parameter key cannot be null");
            this.name = name;
            this.value = value;
        }
    }

    private final List params;

    public static UriQuery valueOf(final String query)
    {
        return new UriQuery(query);
    }

    private UriQuery(final String query)
    {
        params = URICodec.DecodeQueryParameter(query);
    }

    public UriQuery()
    {
        params = new ArrayList(10);
    }

    public String toString()
    {
        return URICodec.EncodeQueryParameter(params);
    }

    public String toExternalForm()
    {
        return toString();
    }

    public void add(final String name, final String value)
    {
        params.add(new Parameter(name, value));
    }

    /**
     * Removes every entry with this name; a null name matches nothing.
     */
    public void remove(final String name)
    {
        for (Iterator i = params.iterator(); i.hasNext();)
        {
            final Parameter p = (Parameter) i.next();
            if (p.name.equals(name))
                i.remove();
        }
    }

    public void clear()
    {
        params.clear();
    }

    /**
     * Iterates the live list, not a copy.
     */
    public Iterator iterator()
    {
        return params.iterator();
    }

    /**
     * Only the first match is replaced, and it keeps its position; later duplicates remain.
     */
    public void set(final String name, final String value)
    {
        for (int i = 0, n = params.size(); i < n; i++)
        {
            final Parameter p = (Parameter) params.get(i);
            if (p.name.equals(name))
            {
                params.set(i, new Parameter(name, value));
                return;
            }
        }
        add(name, value);
    }

    /**
     * Every element must be a Parameter, because get and toString-side code treat entries as
     * Parameter.
     */
    public void set(final List parameter)
    {
        params.clear();
        params.addAll(parameter);
    }

    public int size()
    {
        return params.size();
    }

    /**
     * The index is a position in insertion order; out-of-range values throw from the list.
     */
    public Parameter get(final int index) throws IndexOutOfBoundsException
    {
        return (Parameter) params.get(index);
    }
}
