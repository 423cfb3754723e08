/*
 * Stand-in for the component runtime's IConfiguration (host runtime not in this commit).
 */
package com.torberel.wcm.crt.configuration;

public interface IConfiguration {
  /** The value of the attribute; a missing attribute is a ConfigurationException. */
  String getAttribute(String name) throws ConfigurationException;

  /** The value of the attribute, or defaultValue when it is missing. */
  String getAttribute(String name, String defaultValue);

  String[] getAttributeNames();

  /** Where the configuration came from (file, plugin path), for messages. */
  String getLocation();
}
