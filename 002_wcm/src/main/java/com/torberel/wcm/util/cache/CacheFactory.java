package com.torberel.wcm.util.cache;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.config.ConfigCrutch;
import com.torberel.wcm.util.uuid.UUID;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is the factory for getting caches. It is not possible to create an instance of this class using a constructor.
 * To get a <code>CacheFactory</code> reference, call the static <code>CacheFactory.getInstance</code> method.
 */
public class CacheFactory
{
	//---- static members
	public static final String CFG_CACHE_CLASS_KEY = "class";
	public static final String CFG_CACHE_TYPE_KEY = "type";
	public static final String CFG_CAPACITY_KEY = "capacity";
	public static final String CFG_MAX_CACHE_SIZE_KEY = "maxsize";
	public static final String CFG_AVERAGE_ENTRY_SIZE_KEY = "averageentrysize";
	public static final String CFG_MAX_ENTRY_SIZE_KEY = "maxentrysize";
	public static final String CFG_STORAGE_CLASS_KEY = "storageclass";
	public static final String CFG_FOLDER_KEY = "folder";
	public static final String CFG_FILE_PREFIX_KEY = "fileprefix";
	public static final String CFG_SECURE_KEY = "secure";
	public static final String CFG_CLEAR_CACHE_ON_INIT_KEY = "clearcacheoninit";
	public static final String CFG_PERSISTENT_KEY = "persistent";
	public static final String CFG_MEMORY_KEY = "memory";
	public static final String CFG_LONGKEYMEMORY_KEY = "longkeymemory";
	public static final String CFG_STRINGKEYMEMORY_KEY = "stringkeymemory";
	public static final String CFG_DEFAULT_TIME_TO_LIVE_KEY = "defaulttimetolive";
	public static final String CFG_AUTO_DELAY_EXPIRATION_KEY = "autodelayexpiration";
	public static final String CFG_SINGLETON_KEY = "singleton";

	/**
	 * Every cache configuration is read from this plugin path. If the plugin is absent,
	 * construction and each lookup fail with a CacheException wrapping a RuntimeException.
	 */
	private static final String CFG_PLUGIN_CM_UTILITIES_CACHES = "/cm/utilities/caches";
	/**
	 * These names are compared with the configurable's config class name in getCacheProperties to
	 * set the type property.
	 */
	private static final String CFG_MEMORY_CACHE_CLASS_NAME = "MemoryCache";
	private static final String CFG_LONGKEYMEMORY_CACHE_CLASS_NAME = "LongKeyMemoryCache";
	private static final String CFG_STRINGKEYMEMORY_CACHE_CLASS_NAME = "StringKeyMemoryCache";
	private static final String CFG_PERSISTENT_CACHE_CLASS_NAME = "PersistentCache";

	// logging
	private static Location s_log = Location.getLocation(CacheFactory.class);

	// the factory
	private static CacheFactory s_cacheFactory = null;

	//---- object members
	// caches configured in repository
	private Set m_configuredCaches = null;
	// singleton caches
	private Hashtable m_singletonCaches = null;
	// all caches
	private Hashtable m_allCaches = null;

	// the refresh thread is called every 5 minutes and invokes the refresh method of all caches
	private RefreshThread m_refreshThread = null;


	/**
	  * Gets a reference to the cache factory. The method creates a new <code>CacheFactory</code> instance when invoked the first time.
	  *
	  * @return The cache factory object.
	  * @throws CacheException Method could not find the cache or the cache definition is not valid.
	  */
	public static synchronized CacheFactory getInstance() throws CacheException
	{
		// The class lock means concurrent first calls create only one factory. If the constructor
		// throws, s_cacheFactory stays null and the next call tries again.
		if (s_cacheFactory == null)
		{
			s_cacheFactory = new CacheFactory();
		}
		return s_cacheFactory;
	}

	/**
	 * Produces a unique id string which can be used to identify caches.
	 * @return The unique cache identifier.
	 */
	public static String getUniqueCacheID()
	{
    	// Each call returns a new random UUID string, so two calls never share an id.
    	return new UUID().toString();
	}

	/**
	 * Creates an instance of the cache factory.
	 * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	private CacheFactory() throws CacheException
	{
		// Every configured cache is validated up front, so one bad entry makes the whole factory
		// fail to build.
		try
		{
			// config plugin
			m_configuredCaches = new HashSet(10);
			// determine clientcontext for createNewerContext-call
			 IConfigClientContext context = IConfigClientContext.createNewerContext(ConfigCrutch.getConfigServiceUserUME());
			 IConfigManager cfg = Configuration.getInstance().getConfigManager(context);
			 IConfigPlugin plugin = cfg.getConfigPlugin(CFG_PLUGIN_CM_UTILITIES_CACHES);
			if (plugin == null)
			{
				throw new RuntimeException("missing plugin " + CFG_PLUGIN_CM_UTILITIES_CACHES);
			}

			IConfigurable[] configurables = plugin.getConfigurables();
			for (int i = 0; i < configurables.length; i++)
			{
				// check the configuration
				Properties properties = getCacheProperties(configurables[i]);
				// Validation uses the type-mapped properties, so a recognised config class name
				// overrides any stored type value.
				checkCacheProperties(configurables[i].getIdValue(), properties);
				m_configuredCaches.add(configurables[i].getIdValue());
			}

			// singleton caches: a cache is treated as a singleton if it is a persistent cache,
			// or if it is a memory cache whose "singleton" property is "true"
			m_singletonCaches = new Hashtable();
			//- all caches (anonymous caches initialized with custom properties)
			m_allCaches = new Hashtable();

			// kick off refresh thread
			m_refreshThread = new RefreshThread();
			// Started last, so a failure above never leaves a thread running for a factory that
			// was never published.
			startRefreshThread();
		}
		catch (CacheException e)
		{
			// Rethrown as is, so validation messages are not wrapped a second time.
			throw e;
		}
		catch (Exception e)
		{
			throw new CacheException(e);
		}
	}

	/**
	 * Returns a cache for the specified cache id.
	 * Preference in type of cache: memory cache.
	 * The method returns the cache instance for the specified cache id when the factory is asked for this cache the first time and
	 * the cache is to be treated as a singleton.
	 * Otherwise, a new instance of the cache a created.
	 * In the case the cache id is not configured, a cache with default properties is returned.
	 *
	 * @param cacheID the cache id.
	 * @return The cache.
	 * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	public ICache getCache(String cacheID) throws CacheException
	{
		return this.getCache(cacheID, cacheID, true);
	}

	/**
	 * Returns a cache for the specified cache id and config id.
	 * Preference in type of cache: memory cache.
	 * The method returns the cache instance for the specified cache id and config id when the factory is asked for this
	 * cache the first time and the cache is to be treated as a singleton.
	 * Otherwise, a new instance of the cache a created.
	 * In the case the cache id is not configured, a cache with default properties is returned.
	 *
	 * @param configID the cache id in the configuration
	 * @param cacheID the cache id; it must be unique.
	 * @return The cache.
	 * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	public ICache getCache(String configID, String cacheID) throws CacheException
	{
		return this.getCache(configID, cacheID, true);
	}

	/**
	 * Returns a cache for the specified cache id.
	 * Preference in type of cache: memory cache.
	 * The method returns the cache instance for the specified cache id when the factory is asked for this cache the first time and
	 * the cache is to be treated as a singleton.
	 * Otherwise, a new instance of the cache a created.
	 * If the <code>useDefault</code> flag has a value of <code>true</code> e nd the cache id is not configured, a cache with default
	 * properties is returned, otherwise <code>null</code> is returned.
	 *
	 * @param cacheID the cache id.
	 * @param useDefault flag specifying wether the default cache type has to be returned ot not when the cache ha snot been configured.
	 * @return The cache.
	  * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	public ICache getCache(String cacheID, boolean useDefault) throws CacheException
	{
		return this.getCache(cacheID, cacheID, useDefault);
	}

	/**
	 * Returns a cache for the specified cache id and config id.
	 * Preference in type of cache: memory cache.
	 * The method returns the cache instance for the specified cache id and config id when the factory is asked
	 * for this cache the first time and the cache is to be treated as a singleton.
	 * Otherwise, a new instance of the cache a created.
	 * If the <code>useDefault</code> flag has a value of <code>true</code> e nd the cache id is not configured,
	 * a cache with default properties is returned, otherwise <code>null</code> is returned.
	 *
	 * @param configID the cache id in the configuration
	 * @param cacheID the cache id; it must be unique when the cache is a singleton
	 * @param useDefault flag specifying wether the default cache type has to be returned ot not when the cache ha snot been configured.
	 * @return The cache.
	 * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	public synchronized ICache getCache(String configID, String cacheID, boolean useDefault) throws CacheException
	{
		final String METHOD = "getCache(String, String, boolean)";
		Properties properties = null;

		if ((cacheID == null) || (configID == null))
		{
			throw new IllegalArgumentException();
		}

		try
		{
			// Ids are trimmed before lookup and before they become map keys, so " a" and "a" name
			// the same cache.
			configID = configID.trim();
			cacheID = cacheID.trim();
			// Singletons are keyed by config id. A later request with the same config id but
			// another cache id gets the first instance, which still carries the first cache id.
			Object cache = m_singletonCaches.get(configID);

			if (cache != null)
			{
				if (s_log.beDebug())
				{
					s_log.debugT(METHOD, "Using already instantiated singleton cache with cache ID " + cacheID + " and config ID " + configID);
				}

				return (ICache) cache;
			}

			// determine clientcontext for createNewerContext-call
			IConfigClientContext context = IConfigClientContext.createNewerContext(ConfigCrutch.getConfigServiceUserUME());
			IConfigManager cfg = Configuration.getInstance().getConfigManager(context);
			IConfigPlugin plugin = cfg.getConfigPlugin(CFG_PLUGIN_CM_UTILITIES_CACHES);
			if (plugin == null)
			{
				throw new RuntimeException("missing plugin " + CFG_PLUGIN_CM_UTILITIES_CACHES);
			}

			// get cache configurable
			IConfigurable configurable = plugin.getConfigurable(configID);

			if (configurable == null)
			{
				if (useDefault)
				{
					s_log.warningT(METHOD, "cache " + configID + " is not configured and will use default properties");
					// use default cache properties
					properties = getDefaultProperties();
				}
				else
				{
					// With useDefault false, an unconfigured id yields null and nothing is
					// registered.
					return null;
				}
			}
			else
			{
				// get configured cache properties
				properties = getCacheProperties(configurable);
			}

	   		String cacheClassName = properties.getProperty(CFG_CACHE_CLASS_KEY).trim();
			Class cacheClass = CrtClassLoaderRegistry.forName(cacheClassName);
			Class paramList[] = {String.class, Properties.class};
			// The cache class needs a public (String, Properties) constructor. It receives the
			// trimmed cache id and the full property set.
			Constructor constructor = cacheClass.getConstructor(paramList);
			Object params[] = {cacheID, properties};
			// An exception thrown by the cache constructor arrives wrapped in
			// InvocationTargetException, and the catch below wraps that again as CacheException.
			ICache newCache = (ICache) constructor.newInstance(params);

		    // Persistent caches are always singletons. Memory caches are singletons unless their
		    // singleton entry is present and not "true". Long-key and string-key memory caches
		    // never are.
		    if(isPersistent(properties) || (isMemory(properties) && isSingleton(properties)))
			{
				if(s_log.beDebug())
				{
					s_log.debugT(METHOD, "Adding singleton cache with cache ID " + cacheID + " and config ID " + configID);
				}

				m_singletonCaches.put(configID, newCache);
				// Singletons are also registered in m_allCaches under the config id, so the
				// refresh thread reaches them.
				m_allCaches.put(configID, newCache);
			}
		    else
		    {
				// The random suffix keeps repeated requests from overwriting each other. Such
				// caches stay registered and refreshed until removeCache takes them out.
				m_allCaches.put(cacheID + "_" + new UUID().toString(), newCache);
		    }
		    return newCache;
		}
		catch (Exception e)
		{
			throw new CacheException(e);
		}
	}

	/**
	 * Returns a cache with the specified cache id and properties.
	 * The given properties override any configured properties for the given cache id.
	 * The method returns the cache instance for the specified cache id when the factory is asked for this cache the first time and
	 * the cache is to be treated as a singleton.
	 * Otherwise, a new instance of the cache a created.
	 * In the case the cache id is not configured, a cache with the given properties is returned.
	 *
	 * @param cacheID the cache id.
	 * @param properties the cache properties
	 * @return The cache.
	 * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	public synchronized ICache getCache(String cacheID, Properties properties) throws CacheException
	{
		final String METHOD = "getCache(String, Properties)";

		if (cacheID == null)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			cacheID = cacheID.trim();
			// This overload keys singletons by cache id in the same table the other overloads key
			// by config id, so the two share one namespace.
			Object cache = m_singletonCaches.get(cacheID);

			// An existing singleton wins, and the passed properties are then ignored.
			if (cache != null)
			{
				if(s_log.beDebug())
				{
					s_log.debugT(METHOD, "Using already instantiated singleton cache with cache ID " + cacheID);
				}
				return (ICache) cache;
			}

			// Only a warning. The passed properties are used as given, with nothing merged from
			// the configured ones.
			if (m_configuredCaches.contains(cacheID))
			{
				s_log.warningT("getCache(205)", "passed properties override preconfigured properties for cache " + cacheID);
			}

	   		// Passed properties are not run through checkCacheProperties. A null properties
	   		// object, or a missing class or type entry, ends as a CacheException wrapping a
	   		// NullPointerException.
	   		String cacheClassName = properties.getProperty(CFG_CACHE_CLASS_KEY).trim();
			Class cacheClass = CrtClassLoaderRegistry.forName(cacheClassName);
			Class paramList[] = {String.class, Properties.class};
			Constructor constructor = cacheClass.getConstructor(paramList);
			Object params[] = {cacheID, properties};
			ICache newCache = (ICache) constructor.newInstance(params);

			// if cache is persistent or is a type memory cache and should be a singleton add it to the hashtable of singletons
		    if(isPersistent(properties) || (isMemory(properties) && isSingleton(properties)))
			{
		    	if(s_log.beDebug())
				{
					s_log.debugT(METHOD, "Adding singleton cache with cache ID " + cacheID + " and custom properties.");
				}

		    	m_singletonCaches.put(cacheID, newCache);
				m_allCaches.put(cacheID, newCache);
			}
		    else
		    {
		    	m_allCaches.put(cacheID + "_" + new UUID().toString(), newCache);
		    }
		    return newCache;
		}
		catch (Exception e)
		{
			throw new CacheException(e);
		}
	}

	public synchronized Hashtable getAllCaches()
	{
		// A shallow copy: callers may change the returned table without touching the registry, but
		// the cache objects are shared.
		return (Hashtable)m_allCaches.clone();
	}

	/**
	 * Removes a cache for the specified config id.
	 * The method tries to find the cache instance among the non-singleton caches and removes it when the cache
	 * is found.
	 * If the <code>useDefault</code> flag has a value of <code>true</code> and the cache id is not configured,
	 * the default properties are used, otherwise nothing is removed.
	 *
	 * @param configID the cache id in the configuration
	 * @param cache the cache object
	 * @param useDefault flag specifying wether the default properties have to be used or not when the cache has not been configured.
	 * @throws CacheException Method could not find the cache or the cache definition is not valid.
	 */
	public synchronized void removeCache(String configID, ICache cache, boolean useDefault) throws CacheException
	{
		Properties properties = null;

		if ((cache == null) || (configID == null))
		{
			throw new IllegalArgumentException();
		}

		try
		{
			// get config and get cache configurable
			 IConfigClientContext context = IConfigClientContext.createNewerContext(ConfigCrutch.getConfigServiceUserUME());
			 IConfigManager cfg = Configuration.getInstance().getConfigManager(context);

			IConfigPlugin plugin = cfg.getConfigPlugin(CFG_PLUGIN_CM_UTILITIES_CACHES);
			if (plugin == null)
			{
				throw new RuntimeException("missing plugin " + CFG_PLUGIN_CM_UTILITIES_CACHES);
			}

			// get cache configurable
			IConfigurable configurable = plugin.getConfigurable(configID);

			if (configurable == null)
			{
				if (useDefault)
				{
					s_log.warningT("removeCache()", "cache " + configID + " is not configured and will use default properties");
					// use default cache properties
					properties = getDefaultProperties();
				}
				else
				{
					// An unconfigured id with useDefault false removes nothing and reports
					// nothing.
					return;
				}
			}
			else
			{
				// get configured cache properties
				properties = getCacheProperties(configurable);
			}

			// Singleton caches are never removed here. The type is resolved from configID, not
			// from the cache object itself.
			if((!isPersistent(properties)) && (!isMemory(properties) || !isSingleton(properties)))
			{
				Iterator keys = m_allCaches.keySet().iterator();

				while (keys.hasNext())
				{
					Object key = keys.next();
					Object object = m_allCaches.get(key);

					// Values are compared with equals, and the first match wins. Removing through
					// the map and returning at once avoids further use of the key iterator, which
					// would otherwise fail after the change.
					if (object.equals(cache))
					{
						// Cleared before it is unregistered. If clearCache throws, the cache stays
						// registered and the failure surfaces as CacheException.
						cache.clearCache();
						m_allCaches.remove(key);
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new CacheException(e);
		}
	}

	/**
	 * Returns a cache for the specified cache id.
	 * The method tries to find the cache instance for the specified cache id and returns it when the cache
	 * is found.Otherwise, <code>null</code> is returned.
	 *
	 * @param cacheId the cache id.
	 * @return The cache or null.
	 */
	public synchronized ICache getCacheRaw(String cacheId)
	{
		// Non-singletons are stored under id plus "_" plus a UUID, so a plain id only finds
		// singletons.
		return (ICache) m_allCaches.get(cacheId);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	public void finalize()
	{
		try
		{
			super.finalize();
		}
		catch(Throwable e)
		{
			final Location l = Location.getLocation(this.getClass());
			l.debugT(e.getMessage());
		}
		// A failure in super.finalize is only logged, so the refresh thread is still stopped.
		stopRefreshThread();
	}

	/**
	 * Reset cache factory. Caches developed by this cache factory a re no longer valid.
	 * Use with care !!!
	 */
	public static synchronized void resetFactory()
	{
		// Caches handed out earlier remain usable objects but are no longer tracked or refreshed.
		// The next getInstance builds a new factory with new singletons.
		if (s_cacheFactory != null)
		{
			// This joins the refresh thread while holding the class lock. refreshCaches never
			// takes that lock, so the join does not wait on it.
			s_cacheFactory.stopRefreshThread();
			s_cacheFactory = null;
		}
	}

	//---- intern/private/help
	/**
	 * Builds the properties for the default cache.
	 * @return The default properties.
	 */
	private Properties getDefaultProperties()
	{
		// Defaults have no storage class, folder, file prefix, secure or clear-on-init entries, so
		// they only suit the memory type they name.
		Properties properties = new Properties();
		properties.setProperty(CFG_CACHE_CLASS_KEY, ICache.DEFAULT_CACHE_CLASS);
		properties.setProperty(CFG_CACHE_TYPE_KEY, ICache.DEFAULT_CACHE_TYPE);
		// Values are stored as strings because Properties.getProperty returns null for values that
		// are not Strings.
		properties.setProperty(CFG_CAPACITY_KEY, new Integer(ICache.DEFAULT_CAPACITY).toString());
		properties.setProperty(CFG_MAX_CACHE_SIZE_KEY, new Long(ICache.DEFAULT_MAX_CACHE_SIZE).toString());
		properties.setProperty(CFG_MAX_ENTRY_SIZE_KEY, new Long(ICache.DEFAULT_MAX_ENTRY_SIZE).toString());
		properties.setProperty(CFG_DEFAULT_TIME_TO_LIVE_KEY, new Integer(ICache.DEFAULT_TIME_TO_LIVE).toString());
		properties.setProperty(CFG_AUTO_DELAY_EXPIRATION_KEY, new Boolean(ICache.DEFAULT_AUTO_DELAY_EXPIRATION).toString());
		properties.setProperty(CFG_AVERAGE_ENTRY_SIZE_KEY, new Long(ICache.DEFAULT_AVG_ENTRY_SIZE).toString());
		properties.setProperty(CFG_SINGLETON_KEY, new Boolean(ICache.DEFAULT_SINGLETON).toString());

		return properties;
	}

	/**
	 * Returns the cache properties for the specified configurable cache. Make an assumption what type of cache is configured.
	 * The assumption is based on the configured class name.
	 * Preference in type of cache: memory cache.
	 * @param configurable a configurable cache.
	 * @return The properties.
	 */
	private Properties getCacheProperties(IConfigurable configurable)
	{
		Properties properties = getConfigurableProperties(configurable);

		// map type to the corresponding constant
		if(configurable.getConfigClass().getName().equals(CFG_MEMORY_CACHE_CLASS_NAME))
		{
			properties.setProperty(CFG_CACHE_TYPE_KEY, CFG_MEMORY_KEY);
		}
		else if(configurable.getConfigClass().getName().equals(CFG_PERSISTENT_CACHE_CLASS_NAME))
		{
			properties.setProperty(CFG_CACHE_TYPE_KEY, CFG_PERSISTENT_KEY);
		}
		else if(configurable.getConfigClass().getName().equals(CFG_LONGKEYMEMORY_CACHE_CLASS_NAME))
		{
			properties.setProperty(CFG_CACHE_TYPE_KEY, CFG_LONGKEYMEMORY_KEY);
		}
		else if(configurable.getConfigClass().getName().equals(CFG_STRINGKEYMEMORY_CACHE_CLASS_NAME))
		{
			properties.setProperty(CFG_CACHE_TYPE_KEY, CFG_STRINGKEYMEMORY_KEY);
		}

		return properties;
	}

	/**
	 * Returns the configured properties for a given configurable. This method does not make any changes to the returned properties.
	 * @param configurable the configurable.
	 * @return The configured properties.
	 */
	private static Properties getConfigurableProperties(IConfigurable configurable)
	{
		Properties properties = new Properties();
		Map map = configurable.getProperties(true);
		Iterator iterator = map.keySet().iterator();

		while (iterator.hasNext())
		{
			Object key = iterator.next();
			Object value = map.get(key);

			// Null values are skipped because Properties, being a Hashtable, rejects null values.
			if (value != null)
			{
				properties.setProperty(key.toString(), value.toString());
			}
		}
		return properties;
	}

	/**
	* Gets the cache singleton status from the configuration.
	* Default singleton status is <code>true</code>.
	* @param properties
	* @return true when the cache is a singleton, false otherwise.
	*/
	private boolean isSingleton(Properties properties)
	{
		// This uses get rather than getProperty, so only a directly stored entry counts. For
		// example "TRUE" gives true, while "yes" or "" gives false. A missing entry gives true,
		// the same as DEFAULT_SINGLETON.
		Object singletonObject = properties.get(CFG_SINGLETON_KEY);

		if (singletonObject != null)
		{
			return new Boolean(singletonObject.toString());
		}

		return true;
	}

	/**
	 * Gets the cache type from the properties.
	 * @param properties the cache properties.
	 * @return The cache type.
	 */
	private String getCacheType(Properties properties)
	{
		return properties.getProperty(CFG_CACHE_TYPE_KEY);
	}

	/**
	 * Specifies wether a cache is a persistent cache or no, based on the cache properties.
	 * @param properties the cache properties.
	 * @return true when the cache is a persistent cache and false otherwise.
	 */
	private boolean isPersistent(Properties properties)
	{
		// Throws NullPointerException when no type is set, and the callers' catch blocks turn that
		// into CacheException.
		return getCacheType(properties).equalsIgnoreCase(CFG_PERSISTENT_KEY);
	}

	/**
	 * Specifies wether a cache is a memory cache or no, based on the cache properties.
	 * @param properties the cache properties.
	 * @return True when the cache is  a memory cache and false otherwise.
	 */
	private boolean isMemory(Properties properties)
	{
		return getCacheType(properties).equalsIgnoreCase(CFG_MEMORY_KEY);
	}

	/**
	 * Specifies wether a cache is a longkeymemory cache or no, based on the cache properties.
	 * @param properties the cache properties.
	 * @return True when the cache is  a longkeymemory cache and false otherwise.
	 */
	private boolean isLongKeyMemory(Properties properties)
	{
		return getCacheType(properties).equalsIgnoreCase(CFG_LONGKEYMEMORY_KEY);
	}

	/**
	 * Specifies wether a cache is a stringkeymemory cache or no, based on the cache properties.
	 * @param properties the cache properties.
	 * @return True when the cache is  a stringkeymemory cache and false otherwise.
	 */
	private boolean isStringKeyMemory(Properties properties)
	{
		return getCacheType(properties).equalsIgnoreCase(CFG_STRINGKEYMEMORY_KEY);
	}

	/**
	 * Checks the cache properties according to the cache type value.
	 * All cache propertise must be configured.
	 * @param cacheID the cache id in the configuration
	 * @param properties the cache properties.
	 * @throws CacheException Thrown when the properties are not valid or missing in the cache configuration.
	 */
	private void checkCacheProperties(String cacheID, Properties properties) throws CacheException
	{
		// check the default properties
		try
		{
			// Each check parses only to provoke an exception, and the result is discarded. A
			// missing key fails on toString of null, a malformed value in the parse.
			properties.get(CFG_CACHE_CLASS_KEY).toString();
		}
		catch (Exception e)
		{
			throw new CacheException("property " + CFG_CACHE_CLASS_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
		}
		try
		{
			// "1000" passes, while " 1000" or "1e3" fails, because Integer parsing accepts neither
			// spaces nor exponents.
			new Integer(properties.get(CFG_CAPACITY_KEY).toString()).intValue();
		}
		catch (Exception e)
		{
			throw new CacheException("property " + CFG_CAPACITY_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
		}

		try
		{
			new Long(properties.get(CFG_MAX_CACHE_SIZE_KEY).toString()).longValue();
		}
		catch (Exception e)
		{
			throw new CacheException("property " + CFG_MAX_CACHE_SIZE_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
		}

		try
		{
			new Long(properties.get(CFG_MAX_ENTRY_SIZE_KEY).toString()).longValue();
		}
		catch (Exception e)
		{
			throw new CacheException("property " + CFG_MAX_ENTRY_SIZE_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
		}

		try
		{
			new Integer(properties.get(CFG_DEFAULT_TIME_TO_LIVE_KEY).toString()).intValue();
		}
		catch (Exception e)
		{
			throw new CacheException("property " + CFG_DEFAULT_TIME_TO_LIVE_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
		}

		// Types are compared ignoring case, so "Persistent" or "MEMORY" also match.
		if (isPersistent(properties))
		{
			// check persistent cache properties
			try
			{
				properties.get(CFG_STORAGE_CLASS_KEY).toString();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_STORAGE_CLASS_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}

			try
			{
				properties.get(CFG_FOLDER_KEY).toString();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_FOLDER_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}

			try
			{
				properties.get(CFG_FILE_PREFIX_KEY).toString();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_FILE_PREFIX_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}

			try
			{
				// Boolean parsing never throws, so any present value passes here and only a
				// missing entry fails.
				new Boolean(properties.get(CFG_SECURE_KEY).toString()).booleanValue();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_SECURE_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}

			try
			{
				new Boolean(properties.get(CFG_CLEAR_CACHE_ON_INIT_KEY).toString()).booleanValue();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_CLEAR_CACHE_ON_INIT_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}
		}
		else if (isMemory(properties))
		{
			// check memory cache properties
			try
			{
				// Memory caches must configure averageentrysize and singleton explicitly, even
				// though the default properties also supply both.
				new Long(properties.get(CFG_AVERAGE_ENTRY_SIZE_KEY).toString()).longValue();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_AVERAGE_ENTRY_SIZE_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}

			try
			{
				// fails when the singleton property is missing
				new Boolean(properties.get(CFG_SINGLETON_KEY).toString()).booleanValue();
			}
			catch (Exception e)
			{
				throw new CacheException("property " + CFG_SINGLETON_KEY + " for cache " + cacheID + " is invalid or missing in cache configuration");
			}
		}
		else if(isLongKeyMemory(properties) || isStringKeyMemory(properties))
		{
			// long key memory & string key memory caches need no further properties
		}
		else
		{
			throw new CacheException("invalid type property for cache " + cacheID + " - check cache configuration");
		}
	}

	/**
	 * Looks at all the caches and calls their refrsh method.
	 */
	private void privateRefreshCaches()
	{
		// copy m_allCaches to a temporary ArrayList to prevent Concurrency exceptions
		List entries = Collections.EMPTY_LIST;

		// Only the snapshot is taken under the lock. The refresh calls run unlocked, so a slow
		// cache does not block getCache callers.
		synchronized (this)
		{
			entries = new ArrayList(m_allCaches.values());
		}

		ICache entry = null;
		int n = entries.size();

		for (int i = 0; i < n; i++)
		{
			entry = (ICache) entries.get(i);
			if (entry != null)
			{
				try
				{
					entry.refresh();
				}
				catch (Exception e)
				{
					// A failing cache is logged and skipped, so the remaining caches still get
					// refreshed.
					s_log.debugT(e.getMessage());
				}
			}
		}
	}

	private void startRefreshThread()
	{
		m_refreshThread.start();
	}

	private void stopRefreshThread()
	{
		m_refreshThread.terminate();

		try
		{
			m_refreshThread.join();
		}
		catch (InterruptedException e)
		{
			s_log.debugT(e.getMessage());
		}
	}

	/**
	 * Goes through the static instance rather than the thread's own factory, and does nothing once
	 * resetFactory has cleared it.
	 */
	protected static void refreshCaches()
	{
		if (s_cacheFactory != null)
			s_cacheFactory.privateRefreshCaches();
	}

	//----------------------------------------------------- helper classes ----

	/**
	 * refresh thread helps to wake up caches ever 5 minutes (default time out) not only the caches which
	 * are used frequently.
	 */
	class RefreshThread extends Thread
	{
		/**
		 * m_nextTime starts at 0, so the first refresh runs after the first 300 s sleep. After
		 * that, refreshes run roughly every 300 s plus the time a refresh takes.
		 */
		private static final long REFRESH_INTERVAL = 300; // seconds
		private static final long SLEEP			   = 300; // seconds
		private long m_nextTime = 0;
		private boolean m_terminate = false;

		public void run()
		{
			while (!m_terminate)
			{
				try
				{
					// Seconds are converted to milliseconds here: 300 * 1000 = 300000 ms.
					sleep(SLEEP * 1000);
				}
				catch (InterruptedException e)
				{
					s_log.debugT(e.getMessage());
					// terminate interrupts the sleep, and returning here ends the thread so the
					// join in stopRefreshThread can complete.
					return;
				}
				if ((new Date()).getTime() >= m_nextTime)
				{
					refreshCaches();
					m_nextTime = (new Date()).getTime() + (REFRESH_INTERVAL * 1000);
				}
			}
		}
		/**
		 * terminate the refresh thread
		 */
		public void terminate()
		{
			m_terminate = true;
			// If the interrupt lands during a refresh, the still-pending interrupt normally makes
			// the next sleep throw at once and end the loop.
			this.interrupt();
		}
	}
}
