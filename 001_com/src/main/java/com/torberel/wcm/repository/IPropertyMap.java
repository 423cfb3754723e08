/*
 * A set of properties keyed by IPropertyName that also keeps exceptions per property name.
 * IMutablePropertyMap.addException records them, and they are read all at once or one at a time.
 */
package com.torberel.wcm.repository;

import java.util.Map;

/**
 * A set of properties, keyed by property name.
 *
 * @see PropertyMap
 */
public interface IPropertyMap
{
  public int size();

  public boolean isEmpty();

  public boolean containsProperty(IPropertyName propertyName);

  public boolean containsProperty(IProperty property);

  public IProperty get(IPropertyName propertyName);

  public IPropertyIterator iterator();

  public IMutablePropertyMap getMutable();

  public Map getExceptions();

  public Exception getException(IPropertyName propertyName);
}
