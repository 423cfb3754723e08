/*
 * Stand-in for the component runtime's DefaultConfiguration (host runtime not in this commit).
 */
package com.torberel.wcm.crt.configuration;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class DefaultConfiguration implements IConfiguration {
  private final String location;
  private final Properties attributes;
  private final Set encrypted;

  public DefaultConfiguration(String location, Properties attributes) {
    this(location, attributes, null);
  }

  /** encryptedNames: the attributes whose values must not be shown (passwords). */
  public DefaultConfiguration(String location, Properties attributes, Set encryptedNames) {
    this.location = location;
    this.attributes = new Properties();
    if (attributes != null) {
      this.attributes.putAll(attributes);
    }
    this.encrypted = encryptedNames == null ? new HashSet() : new HashSet(encryptedNames);
  }

  public String getAttribute(String name) throws ConfigurationException {
    String value = attributes.getProperty(name);
    if (value == null) {
      throw new ConfigurationException("attribute " + name + " missing in configuration " + location);
    }
    return value;
  }

  public String getAttribute(String name, String defaultValue) {
    return attributes.getProperty(name, defaultValue);
  }

  public String[] getAttributeNames() {
    TreeSet names = new TreeSet(attributes.stringPropertyNames());
    return (String[]) names.toArray(new String[names.size()]);
  }

  public String getLocation() {
    return location;
  }

  public boolean isEncryptedProperty(String name) {
    return encrypted.contains(name);
  }

  public String toString() {
    return "DefaultConfiguration[" + location + "]";
  }
}
