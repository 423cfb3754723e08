/*
 * Stand-in for the configuration helper of the portal (outside code not in this commit): short
 * cuts into the configuration framework stand-in.
 */
package com.sap.netweaver.config.util;

import com.sap.security.api.UMException;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

public final class ConfigHelper {
  private ConfigHelper() {
  }

  /** The default configuration manager, used on behalf of the service user with this id. */
  public static IConfigManager getConfigManager(String serviceUserId) throws ConfigException, UMException {
    IConfigClientContext context;
    try {
      context = IConfigClientContext.createContext(WPUMFactory.getServiceUserFactory().getServiceUser(serviceUserId));
    } catch (com.torberel.portal.security.usermanagement.UserManagementException ex) {
      throw new UMException(ex);
    }
    return Configuration.getInstance().getConfigManager(context);
  }

  /** Registers the listener for events of the plugins at or below the given paths. */
  public static void addConfigEventListener(IConfigEventListener listener, String[] domains)
      throws InitialConfigException, InvalidEntryException {
    Configuration.getInstance().getConfigEventServiceInstance().addConfigEventListener(listener, domains);
  }
}
