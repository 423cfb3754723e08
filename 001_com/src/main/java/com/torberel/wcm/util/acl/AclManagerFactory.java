package com.torberel.wcm.util.acl;

import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.cache.IClusterCacheArea;
import com.torberel.wcm.util.config.ConfigCrutch;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * AclManagerFactory
 * <br>
 *
 */
public final class AclManagerFactory {

    private static final String           CFG_PLUGIN_CM_UTILITIES_ACL_FACTORIES   = "/cm/utilities/acl_factories";
    private static final String           CFG_MANAGER_CLASS_KEY                   = "class";
    private static final String           CFG_MANAGER_CONFIG_KEY                  = "cfg";

    private static       AclManagerFactory s_instance                              = null;
    private static       Hashtable        s_managers                               = null;

    private AclManagerFactory() {
    }

    /**
     * Gets ACL manager by configuration.
     *
     * @param factoryConfig ACL manager configuration
     *
     * @return ACL manager
     *
     * @exception AclException exception occurred
     * @exception AclLoadClassException exception occurred
     * @exception AclPersistenceException exception occurred
     * @exception InvalidConfigException exception occurred
     */
    public synchronized IAclManager getAclManager(String factoryConfig)
        throws AclException,
               AclLoadClassException,
               AclPersistenceException,
               InvalidConfigException {

        // Passes a null cache area. A manager already cached for the same class and config is
        // returned regardless.
        return getAclManager(factoryConfig, null);
    }

    /**
     * Gets ACL manager by configuration.
     *
     * @param factoryConfig ACL manager configuration
     * @param cacheArea cluster cache area handed to the manager, may be null
     *
     * @return ACL manager
     *
     * @exception AclException exception occurred
     * @exception AclLoadClassException exception occurred
     * @exception AclPersistenceException exception occurred
     * @exception InvalidConfigException exception occurred
     */
    public synchronized IAclManager getAclManager(String factoryConfig, IClusterCacheArea cacheArea)
        throws AclException,
               AclLoadClassException,
               AclPersistenceException,
               InvalidConfigException {

        // Rejected before any config lookup, so a null name never reaches the config plugin.
        if (factoryConfig == null) {
            throw new IllegalArgumentException("factoryConfig is null");
        }

        // Use provided config to get class name and class config from NW KM.
        String               managerClassName = null;
        String               managerConfig    = null;

        try {
            IConfigClientContext context       = IConfigClientContext.createNewerContext(ConfigCrutch.getConfigServiceUserUME());
            IConfigManager       cfgManager    = Configuration.getInstance().getConfigManager(context);
            IConfigPlugin        plugin        = cfgManager.getConfigPlugin(CFG_PLUGIN_CM_UTILITIES_ACL_FACTORIES);
            // factoryConfig names a configurable inside the acl_factories plugin. Its "class" and
            // "cfg" properties select the manager.
            Properties           properties    = ConfigCrutch.getConfigurableProperties(plugin.getConfigurable(factoryConfig));
            
            managerClassName = properties.getProperty(CFG_MANAGER_CLASS_KEY);
            managerConfig    = properties.getProperty(CFG_MANAGER_CONFIG_KEY);
        }
        catch (Exception exc) {
            // Any lookup failure, including a missing plugin or configurable, is reported as
            // InvalidConfigException, with the original kept as cause.
            throw new InvalidConfigException(exc.getMessage(), exc);
        }

        // Lookup existing manager by (cached) class name and config.
        String      managerKey = managerClassName + '#' + managerConfig;
        // Requires getInstance to have run since the last resetFactory, because s_managers is null
        // until then. The key joins class and config with '#', so class "a.B" with cfg "x" gives
        // "a.B#x". Missing properties give "null#null". Different factoryConfig names that resolve
        // to the same pair share one manager.
        synchronized (AclManagerFactory.class) {
        IAclManager manager    = (IAclManager)s_managers.get(managerKey);

        if (manager != null) {
            // There is already a manager for the specified configuration existing
            // which can be returned immediately.
            return manager;
        }

        // Lookup class and create an instance.
        Class    managerClass = null;
        Class[]  classes      = null;
        Object[] params       = null;

        try {
            // The class is resolved through CrtClassLoaderRegistry. A null class name fails here
            // and ends up as AclLoadClassException.
            managerClass = CrtClassLoaderRegistry.forName(managerClassName);
            classes      = new Class[] {String.class, String.class, IClusterCacheArea.class};
            params       = new Object[] {"http://torberel.com/xmlns/cm", managerConfig, cacheArea};
            // getConstructor finds only a public (String, String, IClusterCacheArea) constructor.
            // The first argument is always the fixed namespace string.
            manager      = (IAclManager)managerClass.getConstructor(classes).newInstance(params);
        }
        catch (Exception exc) {
            // Failures in the constructor, a missing constructor, and a class that is not an
            // IAclManager are all reported this way, with the class name as the message.
            throw new AclLoadClassException(managerClassName, exc);
        }

        // Only successfully created managers are cached, so a failed creation is attempted again
        // on the next call.
        s_managers.put(managerKey, manager);

        return manager;
        }
    }

    /**
     * Gets the singleton instance.
     *
     * @return singleton instance
     */
    public static synchronized AclManagerFactory getInstance() {
        if (s_instance == null) {
            s_instance = new AclManagerFactory();
            // The table is created together with the instance. After resetFactory both start out
            // empty again.
            s_managers = new Hashtable();
        }

        return s_instance;
    }

    /**
     * Resets the ACL manager factory.
     * After that you have to call getInstance() to be able to use
     * the factory again.
     */
    public static synchronized void resetFactory() {
        if (s_managers != null) {
            Enumeration e = s_managers.elements();

            while (e.hasMoreElements()) {
                Object o = e.nextElement();

                // Call shutdown method on all managers via reflection.
                try {
                    // getMethod finds only a public no-argument shutdown, which may be inherited.
                    Method m = o.getClass().getMethod("shutdown");
                    // Exceptions thrown by shutdown itself are swallowed too, so one failing
                    // manager does not keep the others from shutting down.
                    m.invoke(o);
                }
                catch (Exception exc) {
                    // Ignore managers without a usable shutdown method.
                }
            }

            // Clear managers.
            s_managers.clear();
            // Managers are dropped, not reused. The next getAclManager after getInstance
            // constructs them anew.
            s_managers = null;
        }

        s_instance = null;
    }

}
