/*
 * Builds IAclManager instances and caches them. It reads a class name and a configuration string
 * for a named entry, then calls that class's constructor through reflection. Get the factory from
 * getInstance. Both getAclManager overloads synchronize on it, and the one-argument form passes a
 * null cache. Managers are shared in a static table keyed by class and configuration, so a later
 * call with the same pair returns the first instance, whatever cache area it passes.
 */
package com.torberel.wcm.util.acl;

import com.torberel.wcm.IWcmConst;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.cache.IClusterCacheArea;
import com.torberel.wcm.util.config.ConfigurationProxy;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;

public final class AclManagerFactory
{
    private static AclManagerFactory s_instance = null;
    /**
     * Maps "className#cfg" to a manager, e.g. "x.Y#main". A missing class and configuration give
     * the key "null#null".
     */
    private static Hashtable s_managers = new Hashtable();

    private static final String CFG_MANAGER_CLASS_KEY   = "class";
    private static final String CFG_MANAGER_CONFIG_KEY  = "cfg";

    private AclManagerFactory()
    {
    }

    public synchronized IAclManager getAclManager(String cfgName) throws AclException, AclLoadClassException, AclPersistenceException, InvalidConfigException
    {
        return getAclManager(cfgName, null);
    }
    
    public synchronized IAclManager getAclManager(String cfgName, IClusterCacheArea cache) throws AclException, AclLoadClassException, AclPersistenceException, InvalidConfigException
    {
        // Rejected before any configuration look-up. A name that is not found surfaces as an
        // InvalidConfigException only if the look-up throws.
        if (cfgName == null)
            throw new IllegalArgumentException();

        String className = null;
        String cfg = null;
        try
        {
            
            String cfgPath = "/cm/utilities/acl_factories";

            Properties pc = ConfigurationProxy.getInstance().getPluginConfigurableProperties(cfgPath, cfgName);
            className = pc.getProperty(CFG_MANAGER_CLASS_KEY);
            cfg = pc.getProperty(CFG_MANAGER_CONFIG_KEY);
        }
        catch (Exception ce)
        {
            // Any configuration failure is reported with its message only; the original exception
            // is not kept as a cause.
            throw new InvalidConfigException(ce.getMessage());
        }

        // managers are cached per class name and configuration
        String code = className + '#' + cfg;
        IAclManager am = (IAclManager) s_managers.get(code);

        // On a cache hit, the cache argument is ignored and the manager keeps the cache area it
        // was built with.
        if (am != null)
        {
            return am;
        }
        else
        {
            Class clazz = null;
            try
            {
               
                clazz = CrtClassLoaderRegistry.forName(className);                            
                // The manager class needs a public constructor taking (String, String,
                // IClusterCacheArea); it receives the base namespace, the configuration string and
                // the cache.
                Class[] carr = { String.class, String.class, IClusterCacheArea.class };
                Object[] rarr = { IWcmConst.SAP_WCM_NAMESPACE, cfg, cache };
                Constructor constructor = clazz.getConstructor(carr);
                am = (IAclManager) constructor.newInstance(rarr);
            }
            catch (Exception e)
            {
                // Every failure is turned into this one exception, which names only the class: a
                // class not found, a missing constructor, a constructor that throws, or a result
                // that is not an IAclManager. A null class name gives "failed to load class null".
                throw new AclLoadClassException(className);
            }
            // Only a manager that was built successfully is cached, so a failed load is retried on
            // the next call.
            s_managers.put(code, am);
            return am;
        }
    }

    public static synchronized AclManagerFactory getInstance()
    {
        if (s_instance == null)
            s_instance = new AclManagerFactory();

        return s_instance;
    }
}
