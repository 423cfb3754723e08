/*
 * Builds and tracks cache instances through a single factory configured from the configurables
 * under "/cm/utilities/caches". Construction validates each configured cache's properties and
 * records its id, then starts a background thread that periodically refreshes every cache handed
 * out. getCache takes properties from configuration, defaults or the caller, loads the named class
 * and calls its (String, Properties) constructor reflectively. Persistent and singleton memory
 * caches are stored per id and returned again, while others are only registered for refreshing.
 * The getCache methods, getAllCaches and resetFactory synchronize on the factory.
 */
package com.torberel.wcm.util.cache;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.uuid.UUID;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CacheFactory
{
	public static final String CFG_CACHE_CLASS_KEY = "class";
	public static final String CFG_CACHE_TYPE_KEY = "type";
	public static final String CFG_CAPACITY_KEY = "capacity";
	public static final String CFG_MAX_CACHE_SIZE_KEY = "maxsize";
	public static final String CFG_AVERAGE_ENTRY_SIZE_KEY =
		"averageentrysize";
	public static final String CFG_MAX_ENTRY_SIZE_KEY = "maxentrysize";
	public static final String CFG_STORAGE_CLASS_KEY = "storageclass";
	public static final String CFG_FOLDER_KEY = "folder";
	public static final String CFG_FILE_PREFIX_KEY = "fileprefix";
	public static final String CFG_SECURE_KEY = "secure";
	public static final String CFG_CLEAR_CACHE_ON_INIT_KEY =
		"clearcacheoninit";
	public static final String CFG_PERSISTENT_KEY = "persistent";
	public static final String CFG_MEMORY_KEY = "memory";
	public static final String CFG_DEFAULT_TIME_TO_LIVE_KEY =
		"defaulttimetolive";
	public static final String CFG_AUTO_DELAY_EXPIRATION_KEY =
		"autodelayexpiration";
	public static final String CFG_SINGLETON_KEY = "singleton";
	private static final String CFG_MEMORY_CACHE_CLASS_NAME =
		"MemoryCache";
	private static final String CFG_PERSISTENT_CACHE_CLASS_NAME =
		"PersistentCache";
	/**
	 * Resolves the class through classForName during class initialization and keeps it in
	 * cacheFactoryClass, which starts null.
	 */
	private static Location s_log =
		Location.getLocation((CacheFactory.cacheFactoryClass == null
		? (CacheFactory.cacheFactoryClass = classForName("com.torberel.wcm.util.cache.CacheFactory"))
		: CacheFactory.cacheFactoryClass));
	/**
	 * The single factory, created on demand by getInstance, cleared by resetFactory and read
	 * without locking by refreshCaches.
	 */
	private static CacheFactory s_cacheFactory = null;
	/**
	 * Ids of the configurables found at construction, checked only to warn when caller-supplied
	 * properties shadow a configured cache.
	 */
	private Set m_configuredCaches = null;
	/**
	 * Maps trimmed id to the instance for persistent or singleton memory caches; a hit here
	 * returns at once from both getCache variants that check it.
	 */
	private Hashtable m_singletonCaches = null;
	/**
	 * Every instance created, keyed by id for shared caches or by id plus "_" plus a fresh UUID
	 * otherwise, so unshared instances never overwrite each other; the refresh pass walks these
	 * values.
	 */
	private Hashtable m_allCaches = null;
	private RefreshThread m_refreshThread = null;
	/**
	 * Class objects filled through classForName the first time they are needed while still null,
	 * then reused for the reflective constructor signature.
	 */
	static Class cacheFactoryClass;
	static Class stringClass;
	static Class propertiesClass;
	/**
	 * Creates the factory on the first call, or the first after resetFactory; if construction
	 * throws, s_cacheFactory stays null and a later call tries again.
	 */
	public static synchronized CacheFactory getInstance()
		throws CacheException
	{
		if (s_cacheFactory == null)
		{
			s_cacheFactory = new CacheFactory();
		}
		return s_cacheFactory;
	}
	/**
	 * Returns the string form of a newly generated UUID on each call.
	 */
	public static String getUniqueCacheID()
	{
		return new UUID().toString();
	}
	private CacheFactory()
		throws CacheException
	{
		try
		{
			this.m_configuredCaches = new HashSet(10);
			IConfigurable[] configurables =
				ConfigurationProxy
					.getInstance()
					.getPluginConfigurables(
					"/cm/utilities/caches");
			Properties config = null;
			// Validates each configurable before any cache exists, so one bad entry makes
			// construction fail with a CacheException naming the key and cache.
			for (int loop = 0; loop < configurables.length; loop++)
			{
				config =
					getCacheProperties(configurables[loop]);
				checkCacheProperties(
					configurables[loop]
						.getId()
						.getValueAsString(),
					config);
				// Records the id so getCache(String, Properties) can warn when caller properties
				// shadow this configuration.
				this.m_configuredCaches.add(
					configurables[loop].getId().getValueAsObject());
			}
			this.m_singletonCaches = new Hashtable();
			this.m_allCaches = new Hashtable();
			// The thread refreshes once as soon as it starts; on the first getInstance that pass
			// may find s_cacheFactory still null and do nothing, leaving the next attempt about
			// 300 seconds later.
			this.m_refreshThread = new RefreshThread(this);
			startRefreshThread();
		}
		catch (CacheException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			// Wraps everything else, for example the NullPointerException isPersistent throws for
			// a configurable with no type property.
			throw new CacheException(e);
		}
	}
	public synchronized ICache getCache(String id)
		throws CacheException
	{
		// Uses the id as both configuration key and registry key.
		return getCache(id, id);
	}
	/**
	 * Returns or builds the cache registered under id, reading properties from the configurable
	 * named configCacheID; both are trimmed, and a null for either raises IllegalArgumentException
	 * outside the try, so it is not wrapped.
	 */
	public synchronized ICache getCache(String configCacheID, String id)
		throws CacheException
	{
		if ((id == null) || (configCacheID == null))
		{
			throw new IllegalArgumentException();
		}
		try
		{
			configCacheID = configCacheID.trim();
			id = id.trim();
			// The lookup uses id alone, so once "docs" exists, a later call with a different
			// configCacheID still returns that first instance.
			Object o = this.m_singletonCaches.get(id);
			if (o != null)
			{
				return (ICache) o;
			}
			else
			{
				Properties cacheProperties = null;
				IConfigurable conf =
					ConfigurationProxy
						.getInstance()
						.getPluginConfigurable(
						"/cm/utilities/caches",
						configCacheID);
				// An unconfigured id falls back to getDefaultProperties, which marks it as a
				// singleton memory cache shared under this id; this path does not run
				// checkCacheProperties.
				if (conf == null)
				{
					s_log.warningT(
						"getCache(152)",
						new StringBuffer()
							.append(
							"cache ")
							.append(
							configCacheID)
							.append(
							" is not configured and will use default properties")
							.toString());
					cacheProperties =
						getDefaultProperties();
				}
				else
				{
					cacheProperties =
						getCacheProperties(conf);
				}
				String cacheClassName =
					cacheProperties
						.getProperty(CFG_CACHE_CLASS_KEY)
						.trim();
				// The class is loaded through CrtClassLoaderRegistry and needs a public (String,
				// Properties) constructor and must implement ICache; any failure, including a
				// missing class property, surfaces as a CacheException wrapping the cause.
				Class cacheClass =
					CrtClassLoaderRegistry.forName(
						cacheClassName);
				Class[] parameterTypes =
					{
						CacheFactory.stringClass == null ? (stringClass = classForName("java.lang.String")) : CacheFactory.stringClass,
						CacheFactory.propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : CacheFactory.propertiesClass };
				Constructor cacheConstructor =
					cacheClass.getConstructor(
						parameterTypes);
				// The new cache receives the trimmed id, not configCacheID.
				Object[] initArgs =
					{ id, cacheProperties };
				ICache instance =
					(ICache) cacheConstructor.newInstance(
						initArgs);
				// A persistent cache, or a memory cache whose singleton flag is true or absent, is
				// stored under its id and reused; any other case builds a new instance per call,
				// kept only under a unique key for refreshing. A missing type makes isPersistent
				// throw, and the catch wraps it.
				if (isPersistent(cacheProperties)
					|| (isMemory(cacheProperties)
						&& isSingleton(cacheProperties)))
				{
					this.m_singletonCaches.put(id, instance);
					this.m_allCaches.put(id, instance);
				}
				else
				{
					this.m_allCaches.put(
						new StringBuffer()
							.append(
							id)
							.append(
							"_")
							.append(
							new UUID().toString())
							.toString(),
						instance);
				}
				return instance;
			}
		}
		catch (Exception e)
		{
			throw new CacheException(e);
		}
	}
	/**
	 * Uses the caller's properties as given, without checkCacheProperties; a null map or missing
	 * class property fails inside the try and is wrapped. A cache already stored under the id is
	 * returned without looking at the passed properties.
	 */
	public synchronized ICache getCache(
		String id,
		Properties cacheProperties)
		throws CacheException
	{
		if (id == null)
		{
			throw new IllegalArgumentException();
		}
		try
		{
			id = id.trim();
			Object o = this.m_singletonCaches.get(id);
			if (o != null)
			{
				return (ICache) o;
			}
			else
			{
				// Only logs a warning; the passed properties are still used.
				if (this.m_configuredCaches.contains(id))
				{
					s_log.warningT(
						"getCache(205)",
						new StringBuffer()
							.append(
							"passed properties override preconfigured properties for cache ")
							.append(
							id)
							.toString());
				}
				String cacheClassName =
					cacheProperties
						.getProperty(CFG_CACHE_CLASS_KEY)
						.trim();
				Class cacheClass =
					CrtClassLoaderRegistry.forName(
						cacheClassName);
				Class[] parameterTypes =
					{
						CacheFactory.stringClass == null ? (stringClass = classForName("java.lang.String")) : CacheFactory.stringClass,
						CacheFactory.propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : CacheFactory.propertiesClass };
				Constructor cacheConstructor =
					cacheClass.getConstructor(
						parameterTypes);
				Object[] initArgs =
					{ id, cacheProperties };
				ICache instance =
					(ICache) cacheConstructor.newInstance(
						initArgs);
				if (isPersistent(cacheProperties)
					|| (isMemory(cacheProperties)
						&& isSingleton(cacheProperties)))
				{
					this.m_singletonCaches.put(id, instance);
					this.m_allCaches.put(id, instance);
				}
				else
				{
					this.m_allCaches.put(
						new StringBuffer()
							.append(
							id)
							.append(
							"_")
							.append(
							new UUID().toString())
							.toString(),
						instance);
				}
				return instance;
			}
		}
		catch (Exception e)
		{
			throw new CacheException(e);
		}
	}
	/**
	 * Returns a shallow copy so callers can iterate without the factory lock while getCache keeps
	 * adding entries; the cache objects themselves are shared.
	 */
	public synchronized Hashtable getAllCaches()
	{
		Hashtable clone =
			(Hashtable) this.m_allCaches.clone();
		return clone;
	}
	/**
	 * Stops the refresh thread if the factory is finalized.
	 */
	public void finalize()
	{
		stopRefreshThread();
	}
	/**
	 * Stops this factory's thread and drops the instance, so the next getInstance rereads
	 * configuration into a new, empty registry; caches handed out earlier keep working but are no
	 * longer refreshed.
	 */
	public synchronized void resetFactory()
	{
		stopRefreshThread();
		s_cacheFactory = null;
	}
	/**
	 * Fallback for unconfigured caches; it sets every key checkCacheProperties requires of a
	 * memory cache, with capacity 1000, default time to live 300, zero size limits, auto-delay on
	 * and singleton on.
	 */
	private Properties getDefaultProperties()
	{
		Properties defaults = new Properties();
		defaults.setProperty(
			CFG_CACHE_CLASS_KEY,
			"com.torberel.wcm.util.cache.memory.MemoryLRUCache");
		defaults.setProperty(
			CFG_CACHE_TYPE_KEY,
			CFG_MEMORY_KEY);
		defaults.setProperty(
			CFG_CAPACITY_KEY,
			new Integer(1000).toString());
		defaults.setProperty(
			CFG_MAX_CACHE_SIZE_KEY,
			new Long(0).toString());
		defaults.setProperty(
			CFG_MAX_ENTRY_SIZE_KEY,
			new Long(0).toString());
		defaults.setProperty(
			CFG_DEFAULT_TIME_TO_LIVE_KEY,
			new Integer(300).toString());
		defaults.setProperty(
			CFG_AUTO_DELAY_EXPIRATION_KEY,
			new Boolean(true).toString());
		defaults.setProperty(
			CFG_AVERAGE_ENTRY_SIZE_KEY,
			new Long(0).toString());
		defaults.setProperty(
			CFG_SINGLETON_KEY,
			new Boolean(true).toString());
		return defaults;
	}
	/**
	 * Reads the configurable's properties and sets type from its configuration class name:
	 * "MemoryCache" gives memory, "PersistentCache" gives persistent, and any other class leaves
	 * type as configured, possibly absent.
	 */
	private Properties getCacheProperties(IConfigurable conf)
	{
		Properties props =
			ConfigurationProxy
				.getConfigurableProperties(
				conf);
		if (conf
			.getConfigClass()
			.getName()
			.equals(CFG_MEMORY_CACHE_CLASS_NAME))
		{
			props.setProperty(
				CFG_CACHE_TYPE_KEY,
				CFG_MEMORY_KEY);
		}
		else if (
			conf.getConfigClass().getName().equals(
				CFG_PERSISTENT_CACHE_CLASS_NAME))
		{
			props.setProperty(
				CFG_CACHE_TYPE_KEY,
				CFG_PERSISTENT_KEY);
		}
		return props;
	}
	/**
	 * A missing key counts as true; a present value is true only for "true" in any letter case, so
	 * "yes" gives false.
	 */
	private boolean isSingleton(Properties cacheProperties)
	{
		Object value =
			cacheProperties.get(CFG_SINGLETON_KEY);
		if (value != null)
		{
			return new Boolean(value.toString()).booleanValue();
		}
		else
		{
			return true;
		}
	}
	private String getCacheType(Properties cacheProperties)
	{
		return cacheProperties.getProperty(CFG_CACHE_TYPE_KEY);
	}
	private boolean isPersistent(Properties cacheProperties)
	{
		// Throws NullPointerException when the type property is missing; the callers' catch blocks
		// turn that into CacheException.
		return getCacheType(cacheProperties).equalsIgnoreCase(
			CFG_PERSISTENT_KEY);
	}
	private boolean isMemory(Properties cacheProperties)
	{
		return getCacheType(cacheProperties).equalsIgnoreCase(
			CFG_MEMORY_KEY);
	}
	/**
	 * Each check reads a required key and converts it; a missing key throws NullPointerException
	 * and a non-number throws NumberFormatException, and either becomes a CacheException naming
	 * the key and cache, stopping at the first failure. Every type needs class, capacity, maxsize,
	 * maxentrysize and defaulttimetolive.
	 */
	private void checkCacheProperties(
		String cacheID,
		Properties cacheProperties)
		throws CacheException
	{
		try
		{
			cacheProperties
				.get(CFG_CACHE_CLASS_KEY)
				.toString();
		}
		catch (Exception e)
		{
			throw new CacheException(
				new StringBuffer()
					.append(
					"property ")
					.append(
					CFG_CACHE_CLASS_KEY)
					.append(
					" for cache ")
					.append(
					cacheID)
					.append(
					" is invalid or missing in cache configuration")
					.toString());
		}
		try
		{
			Integer.parseInt(
				cacheProperties
					.get(CFG_CAPACITY_KEY)
					.toString());
		}
		catch (Exception e)
		{
			throw new CacheException(
				new StringBuffer()
					.append(
					"property ")
					.append(
					CFG_CAPACITY_KEY)
					.append(
					" for cache ")
					.append(
					cacheID)
					.append(
					" is invalid or missing in cache configuration")
					.toString());
		}
		try
		{
			Long.parseLong(
				cacheProperties
					.get(CFG_MAX_CACHE_SIZE_KEY)
					.toString());
		}
		catch (Exception e)
		{
			throw new CacheException(
				new StringBuffer()
					.append(
					"property ")
					.append(
					CFG_MAX_CACHE_SIZE_KEY)
					.append(
					" for cache ")
					.append(
					cacheID)
					.append(
					" is invalid or missing in cache configuration")
					.toString());
		}
		try
		{
			Long.parseLong(
				cacheProperties
					.get(CFG_MAX_ENTRY_SIZE_KEY)
					.toString());
		}
		catch (Exception e)
		{
			throw new CacheException(
				new StringBuffer()
					.append(
					"property ")
					.append(
					CFG_MAX_ENTRY_SIZE_KEY)
					.append(
					" for cache ")
					.append(
					cacheID)
					.append(
					" is invalid or missing in cache configuration")
					.toString());
		}
		try
		{
			Integer.parseInt(
				cacheProperties
					.get(CFG_DEFAULT_TIME_TO_LIVE_KEY)
					.toString());
		}
		catch (Exception e)
		{
			throw new CacheException(
				new StringBuffer()
					.append(
					"property ")
					.append(
					CFG_DEFAULT_TIME_TO_LIVE_KEY)
					.append(
					" for cache ")
					.append(
					cacheID)
					.append(
					" is invalid or missing in cache configuration")
					.toString());
		}
		// Persistent caches also need storageclass, folder, fileprefix, secure and
		// clearcacheoninit; the boolean keys fail only when absent, since the Boolean constructor
		// accepts any string.
		if (isPersistent(cacheProperties))
		{
			try
			{
				cacheProperties
					.get(CFG_STORAGE_CLASS_KEY)
					.toString();
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_STORAGE_CLASS_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
			try
			{
				cacheProperties
					.get(CFG_FOLDER_KEY)
					.toString();
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_FOLDER_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
			try
			{
				cacheProperties
					.get(CFG_FILE_PREFIX_KEY)
					.toString();
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_FILE_PREFIX_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
			try
			{
				new Boolean(
					cacheProperties
						.get(CFG_SECURE_KEY)
						.toString())
					.booleanValue();
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_SECURE_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
			try
			{
				new Boolean(
					cacheProperties
						.get(CFG_CLEAR_CACHE_ON_INIT_KEY)
						.toString())
					.booleanValue();
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_CLEAR_CACHE_ON_INIT_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
		}
		else if (isMemory(cacheProperties))
		{
			// Memory caches need averageentrysize as a long and a present singleton key; any other
			// type, such as "disk", is rejected below.
			try
			{
				Long.parseLong(
					cacheProperties
						.get(CFG_AVERAGE_ENTRY_SIZE_KEY)
						.toString());
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_AVERAGE_ENTRY_SIZE_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
			try
			{
				new Boolean(
					cacheProperties
						.get(CFG_SINGLETON_KEY)
						.toString())
					.booleanValue();
			}
			catch (Exception e)
			{
				throw new CacheException(
					new StringBuffer()
						.append(
						"property ")
						.append(
						CFG_SINGLETON_KEY)
						.append(
						" for cache ")
						.append(
						cacheID)
						.append(
						" is invalid or missing in cache configuration")
						.toString());
			}
		}
		else
		{
			throw new CacheException(
				new StringBuffer()
					.append(
					"invalid type property for cache ")
					.append(
					cacheID)
					.append(
					" - check cache configuration")
					.toString());
		}
	}
	/**
	 * Copies the registry under the lock, then refreshes outside it so getCache callers are not
	 * blocked by slow refreshes; a cache whose refresh throws is logged at debug level and skipped
	 * so the rest still run.
	 */
	private void privateRefreshCaches()
	{
		List memoryCaches =
			Collections.EMPTY_LIST;
		synchronized (this)
		{
			memoryCaches =
				new ArrayList(this.m_allCaches.values());
		}
		int i = 0;
		int n = memoryCaches.size();
		ICache cache = null;
		for (; i < n; i++)
		{
			cache = (ICache) memoryCaches.get(i);
			if (cache != null)
			{
				try
				{
					cache.refresh();
				}
				catch (Exception e)
				{
					s_log.debugT(e.getMessage());
				}
			}
		}
	}
	private void startRefreshThread()
	{
		this.m_refreshThread.start();
	}
	private void stopRefreshThread()
	{
		this.m_refreshThread.terminate();
	}
	protected static void refreshCaches()
	{
		// Acts on whichever factory s_cacheFactory holds at call time and does nothing while it is
		// null.
		if (s_cacheFactory != null)
		{
			s_cacheFactory.privateRefreshCaches();
		}
	}
	/**
	 * Sleeps 300 seconds per loop and refreshes when the time has reached m_nextTime; starting at
	 * 0 makes the first loop refresh at once. A refresh ending at time T sets the next deadline to
	 * T + 300000 ms, about when the following sleep ends.
	 */
	static class RefreshThread extends Thread
	{
		private static final long REFRESH_INTERVAL = 300L;
		private static final long SLEEP = 300L;
		private long m_nextTime;
		/**
		 * Set by terminate and checked at the top of each loop, so a refresh pass already running
		 * completes before the thread exits.
		 */
		private boolean m_terminate;
		private final CacheFactory factory;
		RefreshThread(CacheFactory factory)
		{
			this.factory = factory;
			this.m_nextTime = 0L;
			this.m_terminate = false;
		}
		public void run()
		{
			while (!this.m_terminate)
			{
				if (new Date()
					.getTime()
					>= this.m_nextTime)
				{
					CacheFactory.refreshCaches();
					this.m_nextTime =
						new Date().getTime()
							+ (REFRESH_INTERVAL * 1000);
				}
				try
				{
					Thread.sleep(SLEEP * 1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		/**
		 * Interrupting ends the sleep early; the empty catch in run then falls through to the flag
		 * check, so the loop exits without waiting up to 300 seconds.
		 */
		public void terminate()
		{
			this.m_terminate = true;
			this.interrupt();
		}
	}
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError so the lookups can sit in field
	 * initializers and expressions without checked exceptions.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException x)
		{
			throw new NoClassDefFoundError(
				x.getMessage());
		}
	}
}
