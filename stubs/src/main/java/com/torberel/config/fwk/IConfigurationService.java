/*
 * Stand-in for the configuration framework's IConfigurationService (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

import com.torberel.config.event.IConfigEventService;

public interface IConfigurationService {
  IConfigManager getConfigManager(IConfigClientContext context) throws InitialConfigException;

  IConfigManager getConfigManager(String name, IConfigClientContext context) throws InitialConfigException;

  boolean isInitialized(String configManagerName);

  IConfigEventService getConfigEventServiceInstance() throws InitialConfigException;
}
