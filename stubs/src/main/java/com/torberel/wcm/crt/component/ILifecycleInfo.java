/*
 * Stand-in for the component runtime's ILifecycleInfo (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import com.torberel.wcm.crt.configuration.ConfigurationException;

import java.util.Date;

public interface ILifecycleInfo {
  ComponentState getState();

  ConfigurationException getLastConfigurationException();

  StartupException getStartupException();

  Date getCreationDate();

  Date getLastReconfigurationDate();

  Date getNextAutoRestartDate();
}
