package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.PropertyType;

import java.util.Properties;

/**
 * The definition of a property: type, multi-value and the required, read-only, indexed and
 * hidden flags, plus attributes.
 *
 * @see PropertyDef
 */
public interface IPropertyDef
{
  public boolean isMultivalued();

  public boolean isRequired();

  public PropertyType getType();

  public boolean isReadonly();

  public boolean isIndexed();

  public boolean isHidden();

  public String getAttribute(String name);

  public Properties getAttributes();
}
