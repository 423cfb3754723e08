/*
 * Stand-in for the component runtime's IConfigurable (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;

public interface IConfigurable {
  void configure(IConfiguration config) throws ConfigurationException;
}
