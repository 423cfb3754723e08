/*
 * Checks configured caches end to end. The class setup writes three cache definitions into the
 * shared configuration plugin and resets CacheFactory; the tests then fetch caches by name and
 * check LRU eviction, expiry, size limits and persistence. The teardown removes the definitions
 * and the persistent files. Further tests cover caches built from ad-hoc properties, the versioned
 * entries of the cluster cache facade and the encrypted filesystem map. The named caches are
 * shared between tests, so the LRU tests clear theirs first.
 */
package com.torberel.wcm.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.Properties;

import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Caches as their users get them: CacheFactory.getInstance().getCache(..), configured in plugin
 * /cm/utilities/caches.
 */
public class CacheTest
{
	private static final String PLUGIN = "/cm/utilities/caches";

	private static IConfigPlugin lockPlugin() throws Exception
	{
		IConfigManager manager = Configuration.getInstance().getConfigManager((IConfigClientContext) null);
		return manager.getAndLockConfigPlugin(PLUGIN, 10000, 10000);
	}

	/**
	 * The temporary folder of test_persistent; configure sets it, and unconfigure empties and
	 * deletes it.
	 */
	private static String persistentFolder;

	private static void addCache(IConfigPlugin plugin, String name, String[] values) throws Exception
	{
		addCache(plugin, name, "MemoryCache", values);
	}

	/**
	 * values holds property names and values in turn, so an odd length fails with an index error.
	 * Any definition with the same name is removed first, so a rerun against a kept configuration
	 * root does not add a second one.
	 */
	private static void addCache(IConfigPlugin plugin, String name, String configClass, String[] values) throws Exception
	{
		IConfigurable old = plugin.getConfigurable(name);
		if (old != null)
			plugin.removeConfigurable(old);
		Properties p = new Properties();
		p.setProperty("name", name);
		for (int i = 0; i < values.length; i += 2)
			p.setProperty(values[i], values[i + 1]);
		plugin.addConfigurable(plugin.createConfigurable(p, configClass));
	}

	/** Configures the caches of the test in the shipped plugin, as an administrator would. */
	@BeforeClass
	public static void configure() throws Exception
	{
		// Uses a fresh temporary configuration root unless one is already set.
		if (System.getProperty(Configuration.ROOT_PROPERTY) == null)
			System.setProperty(Configuration.ROOT_PROPERTY, Files.createTempDirectory("cachetest").toString());
		IConfigPlugin plugin = lockPlugin();
		try
		{
			addCache(plugin, "test_lru", new String[] { "capacity", "2", "defaulttimetolive", "60" });
			addCache(plugin, "test_sized", new String[] { "capacity", "100", "defaulttimetolive", "60", "maxsize", "100", "maxentrysize", "60" });
			persistentFolder = Files.createTempDirectory("cachetest").toString();
			addCache(plugin, "test_persistent", "PersistentCache", new String[] { "capacity", "10", "defaulttimetolive", "60",
					"folder", persistentFolder, "fileprefix", "pc_", "secure", "true", "clearcacheoninit", "false" });
		}
		finally
		{
			// Unlocking in finally frees the plugin even when adding a definition fails. The
			// factory reset that follows makes later getCache calls start from a fresh factory.
			plugin.unlock();
		}
		CacheFactory.resetFactory();
	}

	@AfterClass
	public static void unconfigure() throws Exception
	{
		CacheFactory.resetFactory();
		IConfigPlugin plugin = lockPlugin();
		try
		{
			plugin.removeConfigurable(plugin.getConfigurable("test_lru"));
			plugin.removeConfigurable(plugin.getConfigurable("test_sized"));
			plugin.removeConfigurable(plugin.getConfigurable("test_persistent"));
		}
		finally
		{
			plugin.unlock();
		}
		java.io.File folder = new java.io.File(persistentFolder);
		for (java.io.File f : folder.listFiles())
			f.delete();
		folder.delete();
	}

	@Test
	public void configuredCacheDropsLeastRecentlyUsed() throws Exception
	{
		ICache cache = CacheFactory.getInstance().getCache("test_lru");
		// For a configured name, getCache returns the same instance on every call.
		assertSame(cache, CacheFactory.getInstance().getCache("test_lru"));
		cache.clearCache();
		cache.addEntry("a", "A");
		cache.addEntry("b", "B");
		assertEquals("A", cache.getEntry("a").getObject());
		// With capacity 2, reading a made it the more recently used entry, so adding c drops b.
		cache.addEntry("c", "C");
		assertNull(cache.getEntry("b"));
		assertTrue(cache.containsEntry("a") && cache.containsEntry("c"));
		assertEquals(2, cache.elements().size());

		assertTrue(cache.removeEntry("a"));
		assertFalse(cache.removeEntry("a"));
		cache.addEntry("prefix/1", "x");
		// After a is removed and prefix/1 is added, only c and prefix/1 remain; dropping the
		// prefix leaves the single key c.
		assertTrue(cache.removeEntriesStartingWith("prefix/"));
		assertEquals(1, cache.keySet().size());
	}

	@Test
	public void entriesExpireUnlessDelayedByUse() throws Exception
	{
		ICache cache = CacheFactory.getInstance().getCache("test_lru");
		cache.clearCache();
		cache.addEntry("short", "S", 1);
		cache.addEntryAutoDelay("busy", "B", 2);
		Thread.sleep(1100);
		assertNull(cache.getEntry("short"));
		// reading moves the expiration on by 2 s; without that it would be gone at 2 s
		assertEquals("B", cache.getEntry("busy").getObject());
		// At about 2.2 s, busy is still there because the read at 1.1 s moved its end to about 3.1
		// s.
		Thread.sleep(1100);
		assertEquals("B", cache.getEntry("busy").getObject());
	}

	@Test
	public void sizeLimits() throws Exception
	{
		ICache cache = CacheFactory.getInstance().getCache("test_sized");
		// test_sized allows 100 bytes in all and 60 per entry; a and b together take 90.
		cache.addEntry("a", "A", 60, 50);
		cache.addEntry("b", "B", 60, 40);
		cache.addEntry("c", "C", 60, 30);
		// 120 bytes do not fit into 100: the oldest goes
		assertNull(cache.getEntry("a"));
		assertEquals("C", cache.getEntry("c").getObject());
		try
		{
			// 61 is over maxentrysize 60, so addEntry throws CacheException instead of evicting
			// anything.
			cache.addEntry("big", "X", 60, 61);
			fail("entry over the maximum entry size added");
		}
		catch (CacheException expected)
		{
		}
	}

	@Test
	public void persistentCacheOutlivesTheFactory() throws Exception
	{
		ICache cache = CacheFactory.getInstance().getCache("test_persistent");
		assertSame(cache, CacheFactory.getInstance().getCache("test_persistent"));
		cache.addEntry("doc", new java.util.ArrayList(java.util.Arrays.asList("a", "b")));
		// Resetting the factory drops its instances. The new cache for the same name is a
		// different object, yet it still finds the entry in its folder because clearcacheoninit is
		// false.
		CacheFactory.resetFactory();
		ICache again = CacheFactory.getInstance().getCache("test_persistent");
		assertTrue(again != cache);
		assertEquals(java.util.Arrays.asList("a", "b"), again.getEntry("doc").getObject());
		again.clearCache();
		assertNull(again.getEntry("doc"));
	}

	@Test
	public void unconfiguredCaches() throws Exception
	{
		CacheFactory factory = CacheFactory.getInstance();
		// Passing false asks only for an existing cache, so an unknown name gives null; without
		// the flag, a cache with default settings is created.
		assertNull(factory.getCache("not_configured", false));
		ICache defaults = factory.getCache("not_configured");
		assertEquals(ICache.DEFAULT_CAPACITY, defaults.getCapacity());

		// as IDMapperCached asks for its own cache
		Properties p = new Properties();
		p.setProperty("type", "memory");
		p.setProperty("class", ICache.DEFAULT_CACHE_CLASS);
		p.setProperty("capacity", "1");
		p.setProperty("defaulttimetolive", "300");
		p.setProperty("singleton", "false");
		String id = CacheFactory.getUniqueCacheID();
		// The properties define a non-singleton memory cache of capacity 1 under a fresh unique
		// id, so adding k2 drops k1.
		ICache own = factory.getCache(id, p);
		assertEquals(id, own.getID());
		own.addEntry("k1", "v1");
		own.addEntry("k2", "v2");
		assertNull(own.getEntry("k1"));
	}

	/**
	 * A cluster cache entry whose version counter goes to CachedEntry, with a payload for the
	 * assertions.
	 */
	private static final class Versioned extends com.torberel.wcm.util.cache.cml.CachedEntry
	{
		final String value;

		Versioned(int counter, String value)
		{
			super(counter);
			this.value = value;
		}
	}

	@Test
	public void clusterCacheKeepsTheNewestVersion() throws Exception
	{
		// The region must be defined before the facade uses it; an undefined region makes get
		// throw CACacheException.
		com.sap.util.cache.CacheRegionFactory.getInstance().defineCacheRegion("test_region");
		com.torberel.wcm.util.cache.cml.CACacheFacade facade = com.torberel.wcm.util.cache.cml.CACacheFacade.getInstance();
		facade.put("test_region", "acl/1", new Versioned(5, "five"));
		// A put with counter 4 after counter 5 is ignored, while counter 6 replaces the entry, so
		// the facade keeps the highest counter. Invalidating the prefix acl/ then removes acl/1.
		facade.put("test_region", "acl/1", new Versioned(4, "four"));
		assertEquals("five", ((Versioned) facade.get("test_region", "acl/1")).value);
		facade.put("test_region", "acl/1", new Versioned(6, "six"));
		assertEquals("six", ((Versioned) facade.get("test_region", "acl/1")).value);
		facade.invalidateWithWildCards("test_region", java.util.Collections.singleton("acl/"));
		assertEquals(null, facade.get("test_region", "acl/1"));
		try
		{
			facade.get("no_region", "x");
			fail("unknown region accepted");
		}
		catch (com.torberel.wcm.util.cache.cml.CACacheException expected)
		{
		}
	}

	@Test
	public void filesystemMapPersistsEncrypted() throws Exception
	{
		java.io.File folder = Files.createTempDirectory("fsmap").toFile();
		java.util.Map map = new com.torberel.wcm.util.cache.persistent.filesystem.FilesystemMap(folder.getPath(), "t_", Boolean.TRUE, Boolean.TRUE);
		map.put("k", "secret value");
		assertEquals("secret value", map.get("k"));
		// A second map over the same folder and prefix, which differs only in its third argument,
		// reads back the value the first one wrote.
		java.util.Map reopened = new com.torberel.wcm.util.cache.persistent.filesystem.FilesystemMap(folder.getPath(), "t_", Boolean.FALSE, Boolean.TRUE);
		assertEquals("secret value", reopened.get("k"));
		for (java.io.File f : folder.listFiles())
		{
			// Each file is read as ISO-8859-1, which maps every byte to one character, and must
			// not contain the plain value.
			assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("secret value"));
			f.delete();
		}
		folder.delete();
	}
}
