package com.torberel.wcm.util.cache.memory;

import com.torberel.wcm.util.cache.CacheEntryList;
import com.torberel.wcm.util.cache.CacheException;
import com.torberel.wcm.util.cache.CacheFactory;
import com.torberel.wcm.util.cache.ICache;
import com.torberel.wcm.util.cache.ICacheEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

/**
 * In-memory cache that drops the least recently used entries when it holds more than "capacity"
 * entries or, if "maxsize" is not 0, more than maxsize bytes. Entries expire after their time to
 * live (seconds; 0 or less: never). An entry added with auto delay gets its expiration moved on by
 * its time to live whenever it is read, if the cache's "autodelayexpiration" property allows it.
 * Properties are the ones CacheFactory writes (capacity, maxsize, maxentrysize,
 * averageentrysize, defaulttimetolive, autodelayexpiration); missing ones take the ICache
 * defaults.
 */
public class MemoryLRUCache implements ICache
{
	private final String m_id;
	private final int m_capacity;
	private final long m_maxCacheSize;
	private final long m_maxEntrySize;
	private final long m_averageEntrySize;
	private final int m_defaultTimeToLive;
	private final boolean m_autoDelayExpiration;

	/** key -> Entry, in access order: the first entry is the least recently used. */
	private final LinkedHashMap m_entries;
	private long m_size;

	public MemoryLRUCache(String cacheID, Properties properties)
	{
		m_id = cacheID;
		m_capacity = (int) getLong(properties, CacheFactory.CFG_CAPACITY_KEY, ICache.DEFAULT_CAPACITY);
		m_maxCacheSize = getLong(properties, CacheFactory.CFG_MAX_CACHE_SIZE_KEY, ICache.DEFAULT_MAX_CACHE_SIZE);
		m_maxEntrySize = getLong(properties, CacheFactory.CFG_MAX_ENTRY_SIZE_KEY, ICache.DEFAULT_MAX_ENTRY_SIZE);
		m_averageEntrySize = getLong(properties, CacheFactory.CFG_AVERAGE_ENTRY_SIZE_KEY, ICache.DEFAULT_AVG_ENTRY_SIZE);
		m_defaultTimeToLive = (int) getLong(properties, CacheFactory.CFG_DEFAULT_TIME_TO_LIVE_KEY, ICache.DEFAULT_TIME_TO_LIVE);
		String autoDelay = properties.getProperty(CacheFactory.CFG_AUTO_DELAY_EXPIRATION_KEY);
		m_autoDelayExpiration = autoDelay != null ? Boolean.valueOf(autoDelay.trim()).booleanValue() : ICache.DEFAULT_AUTO_DELAY_EXPIRATION;
		m_entries = new LinkedHashMap(Math.min(Math.max(m_capacity, 16), 4096), 0.75f, true);
	}

	private static long getLong(Properties properties, String key, long defaultValue)
	{
		String value = properties.getProperty(key);
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return Long.parseLong(value.trim());
	}

	/**
	 * A cache entry; its object is kept as given. The persistent cache stores it as a whole.
	 */
	public static final class Entry implements ICacheEntry, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String key;
		private final Object object;
		private final long size;
		private final long timeToLive; // ms, 0: never expires
		private final long modificationTime;
		private final boolean autoDelaying;
		private long expirationTime; // Long.MAX_VALUE: never

		public Entry(String key, Object object, long size, long timeToLive, boolean autoDelaying)
		{
			this.key = key;
			this.object = object;
			this.size = size;
			this.timeToLive = timeToLive > 0 ? timeToLive : 0;
			this.modificationTime = System.currentTimeMillis();
			this.autoDelaying = autoDelaying;
			this.expirationTime = this.timeToLive > 0 ? modificationTime + this.timeToLive : Long.MAX_VALUE;
		}

		public String getKey()
		{
			return key;
		}

		public Object getObject()
		{
			return object;
		}

		public long getSize()
		{
			return size;
		}

		public long getTimeToLive()
		{
			return timeToLive;
		}

		public long getExpirationTime()
		{
			return expirationTime;
		}

		public long getModificationTime()
		{
			return modificationTime;
		}

		public boolean isExpired()
		{
			return System.currentTimeMillis() >= expirationTime;
		}

		public boolean isAutoDelaying()
		{
			return autoDelaying;
		}

		public void delay()
		{
			if (timeToLive > 0)
				expirationTime = System.currentTimeMillis() + timeToLive;
		}

		public String toString()
		{
			return key + "=" + object;
		}
	}

	// ---- adding

	public void addEntry(ICacheEntry entry) throws CacheException
	{
		// the entry's time to live is in ms
		put(entry.getKey(), entry.getObject(), entry.getTimeToLive(), entry.getSize(), entry.isAutoDelaying());
	}

	public void addEntry(String key, Object value) throws CacheException
	{
		put(key, value, m_defaultTimeToLive * 1000L, -1, false);
	}

	public void addEntry(String key, Object value, int timeToLive) throws CacheException
	{
		put(key, value, timeToLive * 1000L, -1, false);
	}

	public void addEntryAutoDelay(String key, Object value, int timeToLive) throws CacheException
	{
		put(key, value, timeToLive * 1000L, -1, true);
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
		// an entry of unknown size counts with the average entry size
		if (size < 0)
			size = m_averageEntrySize;
		if (m_maxCacheSize > 0 && m_maxEntrySize > 0 && size > m_maxEntrySize)
			throw new CacheException("cache " + m_id + ": entry " + key + " of size " + size + " exceeds the maximum entry size " + m_maxEntrySize);

		Entry old = (Entry) m_entries.remove(key);
		if (old != null)
			m_size -= old.size;
		m_entries.put(key, new Entry(key, value, size, timeToLiveMillis, autoDelay && m_autoDelayExpiration));
		m_size += size;
		shrink();
	}

	/**
	 * Drops expired entries, then the least recently used ones, until capacity and size fit.
	 */
	private void shrink()
	{
		if (m_entries.size() <= m_capacity && (m_maxCacheSize <= 0 || m_size <= m_maxCacheSize))
			return;
		removeExpired();
		for (Iterator i = m_entries.values().iterator(); i.hasNext();)
		{
			if (m_entries.size() <= m_capacity && (m_maxCacheSize <= 0 || m_size <= m_maxCacheSize))
				break;
			Entry e = (Entry) i.next();
			m_size -= e.size;
			i.remove();
		}
	}

	private void removeExpired()
	{
		long now = System.currentTimeMillis();
		for (Iterator i = m_entries.values().iterator(); i.hasNext();)
		{
			Entry e = (Entry) i.next();
			if (now >= e.expirationTime)
			{
				m_size -= e.size;
				i.remove();
			}
		}
	}

	// ---- reading

	public String getID()
	{
		return m_id;
	}

	public synchronized ICacheEntry getEntry(String key) throws CacheException
	{
		Entry e = (Entry) m_entries.get(key);
		if (e == null)
			return null;
		if (e.isExpired())
		{
			m_entries.remove(key);
			m_size -= e.size;
			return null;
		}
		if (e.autoDelaying)
			e.delay();
		return e;
	}

	public synchronized boolean containsEntry(String key) throws CacheException
	{
		Entry e = (Entry) m_entries.get(key);
		return e != null && !e.isExpired();
	}

	public synchronized Enumeration keys() throws CacheException
	{
		return Collections.enumeration(new ArrayList(keySet()));
	}

	public synchronized Set keySet() throws CacheException
	{
		removeExpired();
		return new HashSet(m_entries.keySet());
	}

	public synchronized CacheEntryList elements() throws CacheException
	{
		removeExpired();
		CacheEntryList list = new CacheEntryList();
		for (Iterator i = m_entries.values().iterator(); i.hasNext();)
		{
			list.add((ICacheEntry) i.next());
		}
		return list;
	}

	// ---- removing

	/**
	 * Removes the entry under the same key if it holds the same (equal) object.
	 */
	public synchronized boolean removeEntry(ICacheEntry entry) throws CacheException
	{
		Entry e = (Entry) m_entries.get(entry.getKey());
		if (e == null)
			return false;
		Object o = entry.getObject();
		if (o == null ? e.object != null : !o.equals(e.object))
			return false;
		m_entries.remove(entry.getKey());
		m_size -= e.size;
		return true;
	}

	public synchronized boolean removeEntry(String key) throws CacheException
	{
		Entry e = (Entry) m_entries.remove(key);
		if (e == null)
			return false;
		m_size -= e.size;
		return true;
	}

	public synchronized boolean removeEntriesStartingWith(String prefix) throws CacheException
	{
		boolean removed = false;
		for (Iterator i = m_entries.values().iterator(); i.hasNext();)
		{
			Entry e = (Entry) i.next();
			if (e.key.startsWith(prefix))
			{
				m_size -= e.size;
				i.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Removes the entries last modified before olderTime (ms since 1970).
	 */
	public synchronized boolean removeEntriesOlderThan(long olderTime) throws CacheException
	{
		boolean removed = false;
		for (Iterator i = m_entries.values().iterator(); i.hasNext();)
		{
			Entry e = (Entry) i.next();
			if (e.modificationTime < olderTime)
			{
				m_size -= e.size;
				i.remove();
				removed = true;
			}
		}
		return removed;
	}

	public synchronized void clearCache() throws CacheException
	{
		m_entries.clear();
		m_size = 0;
	}

	/**
	 * Drops the expired entries.
	 */
	public synchronized void refresh() throws CacheException
	{
		removeExpired();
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
		return "MemoryLRUCache(" + m_id + ")";
	}
}
