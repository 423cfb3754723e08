package com.torberel.wcm.repository;

/**
 * A property map that can be changed.
 *
 * @see MutablePropertyMap
 */
public interface IMutablePropertyMap extends IPropertyMap
{
  public IProperty put(IProperty property);

  public IProperty remove(IPropertyName pName);

  public IPropertyMap getImmutable();

  public void addException(IPropertyName pname, Exception ex);
}
