package com.torberel.wcm.repository;

import com.torberel.wcm.util.name.IName;

/**
 * The name of a property: a namespace and a local name.
 *
 * @see PropertyName
 */
public interface IPropertyName extends IName
{
  public String getNamespace();

  public String getName();
}
