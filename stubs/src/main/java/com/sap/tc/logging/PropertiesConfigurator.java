/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging): configures locations from
 * properties. A key "<location name>.severity" sets that location's effective severity (a name such
 * as Debug or a number); the key "severity" alone sets the root's.
 */
package com.sap.tc.logging;

import java.util.Properties;

public class PropertiesConfigurator {
  private Properties properties;

  public PropertiesConfigurator(Properties properties, ClassLoader loader) {
    this.properties = properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public void configure() {
    for (String key : properties.stringPropertyNames()) {
      String value = properties.getProperty(key);
      if (key.equals("severity")) {
        System.setProperty("logging.severity", value.trim());
      } else if (key.endsWith(".severity")) {
        Location.getLocation(key.substring(0, key.length() - ".severity".length())).setEffectiveSeverity(Severity.parse(value));
      }
    }
  }
}
