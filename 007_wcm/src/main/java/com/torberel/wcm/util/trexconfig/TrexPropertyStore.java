package com.torberel.wcm.util.trexconfig;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurationService;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.util.config.ConfigurationProxy;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Trex property store
 */
public class TrexPropertyStore {

  private static final String CFG_SERVICE_USER = "cmadmin_service";
  private static final String CFG_PLUGIN_TREX = "/trex";
  private static final String CFG_PLUGIN_TREX_CLIENT = "/trex/client";
  private static final String CFG_CONFIG_FILE = "config.properties";
  /**
   * 2 * 60 * 1000 = 120,000 ms, passed as the lock timeout to getAndLockConfigPlugin.
   */
  private static final long CFG_LOCK_TIMEOUT = 2 * 60 * 1000;
  /**
   * 2 * 2 * 60 * 1000 = 240,000 ms, twice the lock timeout, passed as the wait timeout.
   */
  private static final long CFG_WAIT_TIMEOUT = 2 * 2 * 60 * 1000;

  private static TrexPropertyStore instance = null;
  private static Location s_log = Location.getLocation(TrexPropertyStore.class);

  private IConfigClientContext configContext = null;
  private IConfigManager configManager = null;

  /**
   * Return single instance of property store. Property store must be
   * synchronized to prevent duplicate creation.
   */
  public synchronized static TrexPropertyStore getInstance() throws Exception {
    // If the constructor throws, instance stays null, so the next call tries to build it again.
    if (instance == null) {
      instance = new TrexPropertyStore();
    }
    return instance;
  }

  /**
   * Constructor.
   */
  private TrexPropertyStore() throws Exception {
    // get configuration service user and connect the config manager
    this.configContext = IConfigClientContext.createContext(getConfigServiceUser());
    // The client context must exist first, because the config manager is obtained for that
    // context.
    IConfigurationService configService = (IConfigurationService) Configuration.getInstance();
    this.configManager = configService.getConfigManager(
        ConfigurationProxy.getInstance().getConfigManagerName(), this.configContext);
  }

  /**
   * Set property value of the configurable, creating the configurable if
   * it doesn't exist yet.
   */
  public void setProperty(String configClass, String base, String key, String value)
      throws Exception {
    // All four arguments must be non-null. Otherwise IllegalArgumentException is thrown before any
    // lock is taken.
    if (configClass != null && base != null && key != null && value != null) {

    } else {
      throw new IllegalArgumentException();
    }
    // If the plugin cannot be locked, the exception is logged and rethrown, and nothing is
    // written.
    try {
       // get plugin 
       IConfigPlugin trexPlugin = configManager.getAndLockConfigPlugin(CFG_PLUGIN_TREX_CLIENT,
            configContext, CFG_LOCK_TIMEOUT, CFG_WAIT_TIMEOUT);

       try {
        // get configurable or create configurable if it doesn't exist yet
        IMutableConfigurable configurable = trexPlugin.getConfigurable(base);
        // createConfigurable already adds the new configurable to the plugin, before the property
        // is set on it.
        if (configurable == null) {
          configurable = createConfigurable(trexPlugin, configClass, base);
        }
        // set property
        configurable.setPropertyValue(key, value);
        
        // The change is written back while the lock is still held. The unlock follows in finally.
        trexPlugin.replaceConfigurable(configurable);
        } finally {
          // Releases the lock even when lookup, creation, setting or writing throws.
          trexPlugin.unlock(configContext);
         }
      }catch (AlreadyExistLockConfigException e) {
        s_log.warningT("setProperty(105)","setProperty(): plugin " + CFG_PLUGIN_TREX_CLIENT + " can't be locked");
        throw e;
    }
  }

  /**
   * Set properties of the configurable, creating the configurable if
   * it doesn't exist yet.
   */
  public void setProperties(String configClass, String base, Properties properties)
      throws Exception {
    if (configClass != null && base != null && properties != null) {

    } else {
      throw new IllegalArgumentException();
    }
    try {
       // get plugin
       IConfigPlugin trexPlugin = configManager.getAndLockConfigPlugin(CFG_PLUGIN_TREX_CLIENT,
            configContext, CFG_LOCK_TIMEOUT, CFG_WAIT_TIMEOUT);

       try {
        // get configurable or create configurable if it doesn't exist yet
        IMutableConfigurable configurable = trexPlugin.getConfigurable(base);
        if (configurable == null) {
          configurable = createConfigurable(trexPlugin, configClass, base);
        }
        // get all properties and set them
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
          // keys() returns only the table's own keys, not those in a defaults Properties. A key
          // that is not a String throws ClassCastException here.
          String key = (String) keys.nextElement();
          String value = properties.getProperty(key);
          // getProperty returns null for a value that is not a String, so that entry is skipped.
          if (key != null && value != null) {
             configurable.setPropertyValue(key, value);
          }
        }
        
        // All properties go back in one replaceConfigurable call, under a single lock.
        trexPlugin.replaceConfigurable(configurable);
        } finally {
          trexPlugin.unlock(configContext);
         }
      }catch (AlreadyExistLockConfigException e) {
        s_log.warningT("setProperties(146)","setProperties(): plugin " + CFG_PLUGIN_TREX_CLIENT + " can't be locked");
        throw e;
    }
  }

  /**
   * Returns property or null when property does not exist.
   */
  public String getProperty(String base, String key) throws Exception {
    if (base != null && key != null) {
    } else {
      throw new IllegalArgumentException();
    }
    Properties properties = getProperties(base);
    // Returns null both when the configurable is missing and when it lacks the key.
    return properties == null ? null : properties.getProperty(key);
  }

  /**
   * Returns properties or null when properties does not exist.
   */
  public Properties getProperties(String base) throws Exception {
    if (base == null) {
      throw new IllegalArgumentException();
    }

    // get plugin
    IConfigPlugin trexPlugin = configManager.getConfigPlugin(CFG_PLUGIN_TREX_CLIENT);
        
    // get configurable
    IConfigurable configurable = trexPlugin.getConfigurable(base);
    // Reads take no plugin lock. A missing configurable yields null, not an empty Properties.
    return configurable == null ? null : ConfigurationProxy.getConfigurableProperties(configurable);
  }

  /**
   * Remove configurable from property store.
   */
  public void removeConfigurable(String base) throws Exception {
    if (base == null) {
      throw new IllegalArgumentException();
    }
 
    try {
        // get plugin
        IConfigPlugin trexPlugin = configManager.getAndLockConfigPlugin(CFG_PLUGIN_TREX_CLIENT,
            configContext, CFG_LOCK_TIMEOUT, CFG_WAIT_TIMEOUT);
      
        try {
         // get configurable and remove it if found
         IMutableConfigurable configurable = trexPlugin.getConfigurable(base);
         // A missing configurable is a no-op, and no exception is thrown.
         if (configurable != null) {
           trexPlugin.removeConfigurable(configurable);
        }
        } finally {
            trexPlugin.unlock(configContext);
         }
       }catch (AlreadyExistLockConfigException e) {
           s_log.warningT("removeConfigurable(210)","removeConfigurable(): plugin " + CFG_PLUGIN_TREX_CLIENT + " can't be locked");
    }
  }

  /**
   * Returns available configurables for supplied class. Read access on property
   * store.
   */
  public String[] listConfigurables(String configClass) throws Exception {
    if (configClass == null) {
      throw new IllegalArgumentException();
    }

    // get plugin
    IConfigPlugin trexPlugin = configManager.getConfigPlugin(CFG_PLUGIN_TREX_CLIENT);
       
    // get all configurables of specified class
    IConfigurable[] configurables = trexPlugin.getConfigurables(configClass, true);
    // One id per configurable, in the same order. Returns an empty array when the class has none.
    String[] configurableIDs = new String[configurables.length];
    for (int i = 0; i < configurables.length; i++) {
      configurableIDs[i] = configurables[i].getId().getValueAsString();
    }
    return configurableIDs;
  }

  /**
   * Create configurable for supplied class with supplied name.
   */
  private IMutableConfigurable createConfigurable(IConfigPlugin plugin, String configClass,
      String name) throws Exception {
    // create and register configurable
    IMutableConfigurable configurable = plugin.createConfigurable(configClass, null);
    // The id is set to the base name before the configurable is added, because callers look it up
    // by that name.
    configurable.setId(name);
    plugin.addConfigurable(configurable);
    return configurable;
  }

  /**
   * Returns CMS configuration user.
   */
  private IUser getConfigServiceUser() throws Exception {
    // the call is done with AccessController.doPrivileged
    Object serviceUser = null;
    // Runs the lookup with this class's permissions, so callers up the stack need not hold them. A
    // checked exception from run() reaches the caller wrapped in PrivilegedActionException.
    serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction() {
      public Object run() throws Exception {
        ConfigurationProxy configProxy = ConfigurationProxy.getInstance();
        return configProxy.getConfigServiceUser();
      }
    });
    return (IUser) serviceUser;
  }
}
