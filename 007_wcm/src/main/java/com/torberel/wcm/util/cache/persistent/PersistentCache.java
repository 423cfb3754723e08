/*
 * Keeps cache entries in a Map built by reflection from the properties, alongside an in-memory key
 * list m_order that records use order, and a running byte total m_size. Every addEntry overload
 * funnels into put, which drops any old entry under the key, stores the new one, then evicts from
 * the front of m_order until the count and size limits hold. getEntry moves a key to the end of
 * m_order and may extend its lifetime. The constructor rebuilds m_order and m_size from entries
 * already found in storage, and all methods that touch m_order are synchronized.
 */
package com.torberel.wcm.util.cache.persistent;

import com.torberel.wcm.util.cache.CacheEntryList;
import com.torberel.wcm.util.cache.CacheException;
import com.torberel.wcm.util.cache.CacheFactory;
import com.torberel.wcm.util.cache.ICache;
import com.torberel.wcm.util.cache.ICacheEntry;
import com.torberel.wcm.util.cache.memory.MemoryLRUCache.Entry;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Cache of the "persistent" type: its entries are kept in a storage map ("storageclass", e.g.
 * FilesystemMap, built with folder, fileprefix, clearcacheoninit and secure), so they outlive the
 * process unless the cache is cleared on init. Values must be serializable. Like the memory
 * cache, it holds at most "capacity" entries (and "maxsize" bytes when not 0), dropping the least
 * recently used first, and entries expire after their time to live in seconds.
 */
public class PersistentCache implements ICache
{
	private final String m_id;
	private final int m_capacity;
	private final long m_maxCacheSize;
	private final long m_maxEntrySize;
	private final int m_defaultTimeToLive;
	/**
	 * A key counts as present only while it is listed in m_order; lookups check m_order before
	 * reading this map.
	 */
	private final Map m_storage;
	/** keys in order of use, least recently used first */
	private final List m_order = new ArrayList();
	/**
	 * Sum of the sizes of the indexed entries, kept in step by put and drop; entries added without
	 * a size count as 0.
	 */
	private long m_size;

	public PersistentCache(String cacheID, Properties properties) throws Exception
	{
		m_id = cacheID;
		// Values are trimmed before parsing, and a malformed number makes the constructor throw a
		// NumberFormatException.
		m_capacity = Integer.parseInt(properties.getProperty(CacheFactory.CFG_CAPACITY_KEY, String.valueOf(ICache.DEFAULT_CAPACITY)).trim());
		// 0 means no limit on the total size, since every size check requires a value above 0.
		m_maxCacheSize = Long.parseLong(properties.getProperty(CacheFactory.CFG_MAX_CACHE_SIZE_KEY, "0").trim());
		// Enforced in put only when m_maxCacheSize is also above 0.
		m_maxEntrySize = Long.parseLong(properties.getProperty(CacheFactory.CFG_MAX_ENTRY_SIZE_KEY, "0").trim());
		m_defaultTimeToLive = Integer.parseInt(properties.getProperty(CacheFactory.CFG_DEFAULT_TIME_TO_LIVE_KEY, String.valueOf(ICache.DEFAULT_TIME_TO_LIVE)).trim());

		Class storageClass = Class.forName(properties.getProperty(CacheFactory.CFG_STORAGE_CLASS_KEY, ICache.DEFAULT_STORAGE_CLASS).trim());
		// The storage class needs a public constructor taking folder, file prefix, clear-on-init
		// flag and secure flag, in that order.
		Constructor c = storageClass.getConstructor(new Class[] { String.class, String.class, Boolean.class, Boolean.class });
		m_storage = (Map) c.newInstance(new Object[] {
				properties.getProperty(CacheFactory.CFG_FOLDER_KEY, ICache.DEFAULT_FOLDER),
				properties.getProperty(CacheFactory.CFG_FILE_PREFIX_KEY, ICache.DEFAULT_FILE_PREFIX),
				Boolean.valueOf(properties.getProperty(CacheFactory.CFG_CLEAR_CACHE_ON_INIT_KEY, String.valueOf(ICache.DEFAULT_CLEAR_CACHE_ON_INIT)).trim()),
				Boolean.valueOf(properties.getProperty(CacheFactory.CFG_SECURE_KEY, String.valueOf(ICache.DEFAULT_SECURE)).trim()) });

		// entries kept from an earlier run
		for (Iterator i = new ArrayList(m_storage.keySet()).iterator(); i.hasNext();)
		{
			// The loop walks a copy of the key set, and the rebuilt m_order follows the map's
			// iteration order, not the earlier use order.
			String key = (String) i.next();
			Entry e = (Entry) m_storage.get(key);
			if (e != null)
			{
				m_order.add(key);
				m_size += e.getSize();
			}
		}
	}

	public void addEntry(ICacheEntry entry) throws CacheException
	{
		put(entry.getKey(), entry.getObject(), entry.getTimeToLive(), entry.getSize(), entry.isAutoDelaying());
	}

	public void addEntry(String key, Object value) throws CacheException
	{
		// Seconds become milliseconds in long arithmetic, so 3,000,000 s gives 3,000,000,000 ms
		// instead of overflowing int.
		put(key, value, m_defaultTimeToLive * 1000L, 0, false);
	}

	public void addEntry(String key, Object value, int timeToLive) throws CacheException
	{
		put(key, value, timeToLive * 1000L, 0, false);
	}

	public void addEntryAutoDelay(String key, Object value, int timeToLive) throws CacheException
	{
		put(key, value, timeToLive * 1000L, 0, true);
	}

	public void addEntry(String key, Object value, int timeToLive, long size) throws CacheException
	{
		put(key, value, timeToLive * 1000L, size, false);
	}

	public void addEntryAutoDelay(String key, Object value, int timeToLive, long size) throws CacheException
	{
		put(key, value, timeToLive * 1000L, size, true);
	}

	private synchronized void put(String key, Object value, long timeToLiveMillis, long size, boolean autoDelay) throws CacheException
	{
		if (key == null)
			throw new CacheException("cache " + m_id + ": key is null");
		if (!(value instanceof Serializable))
			throw new CacheException("cache " + m_id + ": value of " + key + " is not serializable");
		if (size < 0)
			size = 0;
		// With max cache size 1000 and max entry size 200, an entry of size 300 is rejected; with
		// max cache size 0, any size is accepted.
		if (m_maxCacheSize > 0 && m_maxEntrySize > 0 && size > m_maxEntrySize)
			throw new CacheException("cache " + m_id + ": entry " + key + " of size " + size + " exceeds the maximum entry size " + m_maxEntrySize);
		// Dropping first subtracts the old entry's size and keeps the key from appearing twice in
		// m_order.
		drop(key);
		try
		{
			m_storage.put(key, new Entry(key, value, size, timeToLiveMillis, autoDelay));
		}
		catch (RuntimeException ex)
		{
			// By now the old entry is already gone and the key is not yet indexed, so a failed
			// store leaves the key absent.
			throw new CacheException(ex);
		}
		m_order.add(key);
		m_size += size;
		// With capacity 2 and order [a, b], putting c gives [a, b, c] and drops a. The size > 1
		// guard keeps the newest entry even when it alone exceeds m_maxCacheSize.
		while (m_order.size() > m_capacity || (m_maxCacheSize > 0 && m_size > m_maxCacheSize && m_order.size() > 1))
		{
			drop((String) m_order.get(0));
		}
	}

	/** Removes the key from storage and index; true if it was there. */
	private boolean drop(String key)
	{
		if (!m_order.remove(key))
			return false;
		// The size is read before removal so m_size can be reduced by the stored amount.
		Entry e = (Entry) m_storage.get(key);
		if (e != null)
			m_size -= e.getSize();
		m_storage.remove(key);
		return true;
	}

	public String getID()
	{
		return m_id;
	}

	public synchronized ICacheEntry getEntry(String key) throws CacheException
	{
		if (!m_order.contains(key))
			return null;
		Entry e = (Entry) m_storage.get(key);
		if (e == null || e.isExpired())
		{
			drop(key);
			return null;
		}
		// Moving the key to the end marks it as most recently used.
		m_order.remove(key);
		m_order.add(key);
		if (e.isAutoDelaying() && e.getTimeToLive() > 0)
		{
			// The delayed entry is written back to storage; this happens only for auto-delaying
			// entries with a positive time to live.
			e.delay();
			m_storage.put(key, e);
		}
		return e;
	}

	public synchronized boolean removeEntry(ICacheEntry entry) throws CacheException
	{
		Entry e = m_order.contains(entry.getKey()) ? (Entry) m_storage.get(entry.getKey()) : null;
		if (e == null)
			return false;
		Object o = entry.getObject();
		// Removes only when the stored object equals the given one; a null object matches only a
		// stored null.
		if (o == null ? e.getObject() != null : !o.equals(e.getObject()))
			return false;
		return drop(entry.getKey());
	}

	public synchronized boolean removeEntry(String key) throws CacheException
	{
		return drop(key);
	}

	public synchronized boolean removeEntriesStartingWith(String prefix) throws CacheException
	{
		boolean removed = false;
		// The loop iterates over a copy because drop changes m_order.
		for (Iterator i = new ArrayList(m_order).iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			if (key.startsWith(prefix))
				removed |= drop(key);
		}
		return removed;
	}

	public synchronized boolean removeEntriesOlderThan(long olderTime) throws CacheException
	{
		boolean removed = false;
		for (Iterator i = new ArrayList(m_order).iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			Entry e = (Entry) m_storage.get(key);
			// Keys whose storage entry is missing are dropped too.
			if (e == null || e.getModificationTime() < olderTime)
				removed |= drop(key);
		}
		return removed;
	}

	public synchronized boolean containsEntry(String key) throws CacheException
	{
		if (!m_order.contains(key))
			return false;
		Entry e = (Entry) m_storage.get(key);
		// Unlike getEntry, an expired entry is reported absent but left in place, and the use
		// order is unchanged.
		return e != null && !e.isExpired();
	}

	public synchronized Enumeration keys() throws CacheException
	{
		return Collections.enumeration(new ArrayList(keySet()));
	}

	public synchronized Set keySet() throws CacheException
	{
		refresh();
		// The returned set is a copy, taken after expired keys are dropped.
		return new HashSet(m_order);
	}

	public synchronized CacheEntryList elements() throws CacheException
	{
		refresh();
		CacheEntryList list = new CacheEntryList();
		for (Iterator i = m_order.iterator(); i.hasNext();)
		{
			// Entries come out in use order, least recently used first.
			list.add((ICacheEntry) m_storage.get(i.next()));
		}
		return list;
	}

	public synchronized void clearCache() throws CacheException
	{
		m_storage.clear();
		m_order.clear();
		m_size = 0;
	}

	/**
	 * Drops the expired entries.
	 */
	public synchronized void refresh() throws CacheException
	{
		for (Iterator i = new ArrayList(m_order).iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			Entry e = (Entry) m_storage.get(key);
			if (e == null || e.isExpired())
				drop(key);
		}
	}

	public int getCapacity()
	{
		return m_capacity;
	}

	public long getMaxEntrySize()
	{
		return m_maxEntrySize;
	}

	public String toString()
	{
		return "PersistentCache(" + m_id + ")";
	}
}
