package com.torberel.wcm.repository;

import java.util.HashMap;

/**
 * This MutablePropertyMap class represents  mutable PropertyMap.
 * Implements IMutablePropertyMap interface.
 */
public class MutablePropertyMap extends PropertyMap implements IMutablePropertyMap {

  /**
   * create a new instance
   */
  public MutablePropertyMap() {
    super();
  }

  /**
   * Creates a new instance from the given property map.
   */
  public MutablePropertyMap(MutablePropertyMap propMap) {
    super(propMap);
  }

  /**
   * Constructs an empty PropertyMap with the specified initial capacity.
   *
   * @param initCapacity
   */
  public MutablePropertyMap(int initCapacity) {
    super(initCapacity);
  }

  /**
   * Creates a new instance holding a copy of the given map.
   */
  protected MutablePropertyMap(HashMap m) {
    // Only the table is new. Keys and IProperty values are shared with m, but adding or removing
    // entries here does not change m.
    super();
    // NOTE: the values are not copied in a deep fashion !
    map = new HashMap(m);
  }

  /**
   * Adds a property to the PropertyMap.
   * This put method means PUT and not INSERT (overwrites existing entries)!
   *
   * @return the <code>Property</code> previously associated with the property name,
   *	   or <tt>null</tt> if there was no mapping for the property name.
   */
  public IProperty put(IProperty property) {

    // The key is always the property's own name, so a second property with an equal name replaces
    // the first. A null property throws NullPointerException.
    return (IProperty) (map.put(property.getPropertyName(),property));
  }

  /**
   * Removes the property of the specified name from the PropertyMap.
   *
   * @param pName
   *            the name of the property whose value is to be removed
   * @return the <code>Property</code> previously associated with the property name,
   *	   or <tt>null</tt> if there was no mapping for the property name.
   */
  public IProperty remove(IPropertyName pName) {

    return (IProperty) (map.remove(pName));
  }

  /**
   * Returns an immutable property map which does not permit any changes
   *
   * @return a reference to the property map
   */
  public IPropertyMap getImmutable() {

    return new PropertyMap(map);
  }

  /**
   * Adds an exception for a property
   *
   * @param pname the name of the property whose value is invalid
   * @param ex the exception to be added to the map
   */
  public void addException(IPropertyName pname, Exception ex) {

    // The exception table is created on first use. Only one exception is kept per name, so a later
    // call replaces an earlier one.
    if (super.exceptionMap == null)
      super.exceptionMap = new HashMap();
    super.exceptionMap.put(pname, ex);
  }

  /**
   * Returns a mutable property map which supports change methods.
   *
   * @return this property map
   */
  @Override
  public IMutablePropertyMap getMutable() {

    // Returns this map, not a copy, so changes made through the result apply here.
    return this;
  }
}
