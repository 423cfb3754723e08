package com.torberel.wcm.repository.service.appproperties;

import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.enums.PropertyType;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of {@link IAppProperty}. A single value is kept as given (String, Integer,
 * Long, ...); a multi-valued property keeps a copy of its list. The user ID is null for a
 * property that belongs to no single user.
 */
public class AppProperty implements IAppProperty
{
  private final IPropertyName name;
  private final PropertyType type;
  private final Object value;
  private final List values;
  private final String userId;
  private final boolean shared;

  public AppProperty(IPropertyName name, Object value, String userId, boolean shared)
  {
    this.name = name;
    this.type = typeOf(value);
    this.value = value;
    this.values = null;
    this.userId = userId;
    this.shared = shared;
  }

  public AppProperty(IPropertyName name, PropertyType type, List values, String userId, boolean shared)
  {
    this.name = name;
    this.type = type;
    this.value = null;
    this.values = values == null ? new ArrayList() : new ArrayList(values);
    this.userId = userId;
    this.shared = shared;
  }

  private static PropertyType typeOf(Object value)
  {
    if (value instanceof Integer) return PropertyType.INTEGER;
    if (value instanceof Long) return PropertyType.LONG;
    if (value instanceof Boolean) return PropertyType.BOOLEAN;
    if (value instanceof java.util.Date) return PropertyType.DATE;
    return PropertyType.STRING;
  }

  public IPropertyName getPropertyName()
  {
    return name;
  }

  public PropertyType getType()
  {
    return type;
  }

  public boolean isMultivalued()
  {
    return values != null;
  }

  /**
   * The single value as string; null for a multi-valued property.
   */
  public String getStringValue()
  {
    return value == null ? null : value.toString();
  }

  /**
   * The single value as string, or the values of a multi-valued property joined by commas.
   */
  public String getValueAsString()
  {
    if (values == null) return getStringValue();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < values.size(); i++)
    {
      if (i > 0) sb.append(',');
      sb.append(values.get(i));
    }
    return sb.toString();
  }

  /**
   * The single value as Integer (a stored string is parsed), or null.
   */
  public Integer getIntegerValue()
  {
    if (value == null) return null;
    if (value instanceof Integer) return (Integer) value;
    return Integer.valueOf(value.toString());
  }

  /**
   * The single value as Long (a stored string is parsed), or null.
   */
  public Long getLongValue()
  {
    if (value == null) return null;
    if (value instanceof Long) return (Long) value;
    return Long.valueOf(value.toString());
  }

  /**
   * A copy of the values of a multi-valued property; null for a single-valued one.
   */
  public List getValues()
  {
    return values == null ? null : new ArrayList(values);
  }

  public String toString()
  {
    return name + "=" + (values != null ? values.toString() : String.valueOf(value));
  }
}
