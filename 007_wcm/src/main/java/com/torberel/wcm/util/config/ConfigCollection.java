package com.torberel.wcm.util.config;

import java.util.Properties;

/**
 * The values of a set of configuration properties, by property name, as checked by
 * {@link ConfigPropertyDef#check(ConfigCollection)}.
 */
public class ConfigCollection
{
  private final Properties m_properties;

  public ConfigCollection(Properties properties)
  {
    m_properties = properties;
  }

  /**
   * Returns the value of the named property, or null if it has none.
   */
  public String getProperty(String name)
  {
    return m_properties.getProperty(name);
  }
}
