package com.torberel.wcm.util.uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * A URI <em>query</em> part or <em>style</em> part is a simple name-value-pair construct which
 * is mooted to the right of the resource part with the separator '?' :
 * e.g. ?name1=value1;name2=value2
 * 
 * 
 */
public final class UriQuery {
	/**
	 * @param query
	 *            the aforementioned <em>query</em> or <em>style</em> part of
	 *            the URI holding all the name-value pairs in
	 *            percent-encoded form
	 */
	public static UriQuery valueOf(String query) {
		return new UriQuery(query);
	}

	private UriQuery(String query) {
		// The percent-encoded string is decoded once, here, into the list of Parameter objects
		// that every other method works on.
		m_params = URICodec.DecodeQueryParameter(query);
	}

	/** Creates a new query without any parameters. */
	public UriQuery() {
		m_params = new ArrayList(10);	
	}
	
	/**
	 * Yields a URI representation of this query object.
	 */
	public String toString() {
		// The string is rebuilt from the current list on each call, so pairs come out in list
		// order, including duplicate names.
		return URICodec.EncodeQueryParameter(m_params);
	}

	/**
	 * Same as {@link #toString()}.
	 */
	public String toExternalForm() {
		return toString();
	}
	
	/**
	 * Adds a new name value pair to the end of the query list (without prior checking for same
	 * name key).
	 * 
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public void add(String name, String value) {
		m_params.add(new Parameter(name, value));
	}
	
	/**
	 * Removes all parameters with the given name from the query list.
	 * 
	 * @param name the parameter name
	 */
	public void remove(String name) {
		Iterator i = m_params.iterator();
		while(i.hasNext()) {
			Parameter p = (Parameter)i.next();
			// p.name is never null because the Parameter constructor rejects it, so a null
			// argument matches nothing and removes nothing.
			if(p.name.equals(name)){
				i.remove();
			}
		}
	}
	
	public void clear() {
		m_params.clear();
	}

	public Iterator iterator() {
		// This is the live list iterator, so its remove() changes this query.
		return m_params.iterator();
	}
	
	/**
	 * Only the first pair with this name is replaced. Later pairs with the same name keep their
	 * old values. If no pair matches, the new pair is appended.
	 */
	public void set(String name, String value) {
		int n = m_params.size();
	    for (int i = 0; i < n; ++i) {
	    	Parameter p = (Parameter)m_params.get(i);
	        if (p.name.equals(name))  {
	        	m_params.set(i, new Parameter(name, value));
	        	return;
	        }
	    }
	    this.add(name, value);
	}

	public void set(List parameter) {
	  	m_params.clear();
	  	// Elements must be Parameter instances, because get() casts each one and fails otherwise.
	  	// The list is copied element by element, so later changes to the argument list do not
	  	// reach this query.
	  	m_params.addAll(parameter);
	}

	public int size() {
		return m_params.size();
	}
    
	public Parameter get(int index) throws IndexOutOfBoundsException {
		return (Parameter)m_params.get(index);
	}
	
  /**
   *  Parameter holder (name-value pair).
   *  
   */
	public final static class Parameter {
		public final String name;
		public final String value;

		public Parameter(String name, String value) {
			// A null name is rejected so that name lookups can call name.equals safely. The value
			// may be null.
			if (name == null) {
				throw new NullPointerException("parameter key cannot be null");
			}

			this.name = name;
			this.value = value;
		}
	}

	private final List m_params;
}
