/*
 * Stand-in for the component runtime's IComponentInfo (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import java.util.Locale;
import java.util.Properties;

public interface IComponentInfo {
  String getName();

  String getDescription(Locale locale);

  Properties getProperties();
}
