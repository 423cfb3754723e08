package com.torberel.wcm.repository;

import com.torberel.wcm.WcmObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of {@link IPropertyMap}.
 */
public class PropertyMap extends WcmObject implements IPropertyMap {
	
	/** a {@link HashMap} containing all properties */
    protected HashMap map = null;

	/**
	 * the exception map storing exceptions per property name; stays <code>null</code> if no exceptions were set
	 */
    protected Map exceptionMap = null;

	/**
	 * default constructor
	 * Initialize internal {@link Map} with a HashMap, holding any IProperty.
	 */
	public PropertyMap() {
		map = new HashMap();
	}
	
	/**
	 * copy constructor
	 */
	public PropertyMap(PropertyMap propMap) {
		// Copies only the property entries; exceptionMap stays null in the copy. A null argument
		// fails with NullPointerException.
		map = new HashMap(propMap.map);
	}

	/**
	 * Constructor that copies from an {@link IPropertyMap}.
	 * @param propMap
	 */
	public PropertyMap(IPropertyMap propMap){
		// Copies the backing map directly when possible; other implementations are read through
		// their iterator.
		if (propMap instanceof PropertyMap)
			map = new HashMap(((PropertyMap)propMap).map);
		else {
			map = new HashMap(propMap.size());
			if (propMap.size() > 0){
				IPropertyIterator it = propMap.iterator();
				while (it.hasNext()){
					IProperty p = it.next() ;
					// Keyed by property name, so a later property with an equal name replaces the
					// earlier one.
					map.put(p.getPropertyName(),p);
				}
			}
		}
	}

	/**
	 * constructor to preallocate some memory for use by a subclass
	 * @param initialCapacity as defined by the HashMap
	 */
	protected PropertyMap(int initialCapacity){
		map = new HashMap(initialCapacity);
	}

	/**
	 * constructor that just accepts a {@link Map} 
	 * @param m
	 */
	protected PropertyMap(Map m){
		map = new HashMap(m);
	}

	
	/**
	 * returns the string representation of the internal map
	 */
    public String toString()
    {
        return map.toString();
    }

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#size()
	 */
	public int size() {
		return map.size();
	}

    /**
     * Returns <tt>true</tt> if this map contains no key-value mappings.
     *
     * @return <tt>true</tt> if this map contains no key-value mappings.
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }
	
	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#containsProperty(com.torberel.wcm.repository.IPropertyName)
	 */
	public boolean containsProperty(IPropertyName propertyName) {
		return map.containsKey(propertyName);
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#containsProperty(com.torberel.wcm.repository.IProperty)
	 */
	public boolean containsProperty(IProperty property) {
		return map.containsKey(property.getPropertyName());
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#get(com.torberel.wcm.repository.IPropertyName)
	 */
	public IProperty get(IPropertyName propertyName) {
		return (IProperty)map.get(propertyName);
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#iterator()
	 */
	public IPropertyIterator iterator() {
		// HashMap order, so iteration order is unspecified; remove() on this iterator deletes from
		// this map.
		return new PropertyIterator(map.values().iterator());
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#getMutable()
	 */
	public IMutablePropertyMap getMutable() {
		// Hands the backing map to MutablePropertyMap.
		return new MutablePropertyMap(map);
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#getExceptions()
	 */
	public Map getExceptions() {
		// When no exceptions were set this returns the shared immutable empty map, so callers must
		// not add to the result.
		return exceptionMap == null ? Collections.EMPTY_MAP : exceptionMap ;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.repository.IPropertyMap#getException(com.torberel.wcm.repository.IPropertyName)
	 */
	public Exception getException(IPropertyName propertyName) {
		// Returns null both when no exceptions exist and when this name has none.
		return exceptionMap == null ? null : (Exception)exceptionMap.get(propertyName) ;
	}

}
