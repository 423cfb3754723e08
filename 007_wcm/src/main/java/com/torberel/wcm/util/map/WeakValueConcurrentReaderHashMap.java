package com.torberel.wcm.util.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A <code>Map</code> with <i>weak</i> values that many threads may read and write at once: an
 * entry goes away once its value is no longer referenced elsewhere. Reads take no lock. Null keys
 * and values are not allowed.
 */
public class WeakValueConcurrentReaderHashMap extends AbstractMap
{
	private final ConcurrentHashMap hash = new ConcurrentHashMap();

	/** Cleared references of collected values; their entries are purged on the next write. */
	private final ReferenceQueue queue = new ReferenceQueue();

	private static class ValueRef extends WeakReference
	{
		final Object key;

		ValueRef(Object key, Object value, ReferenceQueue queue)
		{
			super(value, queue);
			this.key = key;
		}
	}

	public WeakValueConcurrentReaderHashMap()
	{
	}

	public Object get(Object key)
	{
		ValueRef ref = (ValueRef) hash.get(key);
		return ref != null ? ref.get() : null;
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	public Object put(Object key, Object value)
	{
		processQueue();
		ValueRef old = (ValueRef) hash.put(key, new ValueRef(key, value, queue));
		return old != null ? old.get() : null;
	}

	public Object remove(Object key)
	{
		processQueue();
		ValueRef old = (ValueRef) hash.remove(key);
		return old != null ? old.get() : null;
	}

	public void clear()
	{
		hash.clear();
		while (queue.poll() != null)
			;
	}

	public int size()
	{
		processQueue();
		return hash.size();
	}

	/**
	 * A snapshot of the entries whose values are still alive.
	 */
	public Set entrySet()
	{
		processQueue();
		Set set = new HashSet();
		for (Iterator i = hash.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			Object value = ((ValueRef) e.getValue()).get();
			if (value != null)
				set.add(new SimpleImmutableEntry(e.getKey(), value));
		}
		return set;
	}

	private void processQueue()
	{
		ValueRef ref;
		while ((ref = (ValueRef) queue.poll()) != null)
		{
			// only drop the entry if it still holds this cleared reference
			hash.remove(ref.key, ref);
		}
	}
}
