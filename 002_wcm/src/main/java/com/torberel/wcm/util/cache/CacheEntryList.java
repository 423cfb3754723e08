package com.torberel.wcm.util.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot list of cache entries, as <code>ICache.elements()</code> returns it.
 */
public class CacheEntryList
{
	private final List m_entries;

	public CacheEntryList()
	{
		m_entries = new ArrayList();
	}

	public void add(ICacheEntry entry)
	{
		m_entries.add(entry);
	}

	public int size()
	{
		return m_entries.size();
	}

	public CacheEntryListIterator iterator()
	{
		return new CacheEntryListIterator(m_entries.iterator());
	}
}
