package com.torberel.wcm.util.cache;

import java.util.Iterator;

/**
 * This iterator encapsulates a <code>java.util.Iterator</code> and provides the additional interface <code>ICacheEntry</code>
 * for accessing the next object in the list.
 */
public class CacheEntryListIterator
{
	// the set iterator
	private Iterator m_iterator = null;

	/**
	 * Constructs the <code>CacheEntryListIterator</code>.
	 * @param iterator - an iterator of type <code>java.util.Iterator</code>.
	 * @throws NullPointerException thrown when the <code>java.util.Iterator</code> object is null.
	 */
	public CacheEntryListIterator(Iterator iterator)
	{
		super();

		if (iterator == null)
		{
			// Rejecting null here makes a bad argument fail at construction rather than on the
			// first hasNext or next call.
			throw new NullPointerException();
		}

		m_iterator = iterator;
	}

	/**
	 * Specifies if this list has more items.
	 * @return true when this list has more items.
	 */
	public boolean hasNext()
	{
		return m_iterator.hasNext();
	}

	/**
	 * Returns the next entry from the list as <code>ICacheEntry</code>.
	 * @return The next cache entry or null.
	 */
	public ICacheEntry next()
	{
		// Throws ClassCastException if the wrapped iterator yields anything but an ICacheEntry; a
		// null element passes the cast and is returned as null.
		return (ICacheEntry)m_iterator.next();
	}
}
