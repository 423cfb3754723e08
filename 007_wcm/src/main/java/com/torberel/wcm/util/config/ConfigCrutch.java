package com.torberel.wcm.util.config;

import com.torberel.config.fwk.IConfigurable;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.util.Properties;

/**
 * The newer counterpart of {@link ConfigurationProxy} for clients that open configuration contexts
 * with the UME user of the configuration service user.
 */
public final class ConfigCrutch
{
  /** the service user the configuration is read with, the same one ConfigurationProxy uses */
  private static final String CONFIG_SERVICE_USER = "index_service";

  private ConfigCrutch()
  {
  }

  /**
   * Returns the UME user of the configuration service user.
   */
  public static com.sap.security.api.IUser getConfigServiceUserUME() throws UserManagementException
  {
    IUser user = WPUMFactory.getServiceUserFactory().getServiceUser(CONFIG_SERVICE_USER);
    if (user == null)
    {
      throw new UserManagementException("service user " + CONFIG_SERVICE_USER + " not found");
    }
    return user.getUMEUser();
  }

  /**
   * Returns all properties of the configurable, including its ID, as
   * {@link ConfigurationProxy#getConfigurableProperties(IConfigurable)} does.
   */
  public static Properties getConfigurableProperties(IConfigurable configurable)
  {
    return ConfigurationProxy.getConfigurableProperties(configurable);
  }
}
