package com.torberel.wcm.repository.service.appproperties;

import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.enums.PropertyType;

import java.util.List;

/**
 * An application property: a value an application keeps for a resource outside the
 * resource's own properties.
 *
 * @see AppProperty
 */
public interface IAppProperty
{
  public IPropertyName getPropertyName();

  public PropertyType getType();

  public boolean isMultivalued();

  public String getStringValue();

  public String getValueAsString();

  public Integer getIntegerValue();

  public Long getLongValue();

  public List getValues();
}
