/*
 * Wraps a simple map keyed by RID so that every put, get, remove and clear runs synchronized on
 * the wrapper, while discard is passed on only when the map supports it.
 */
package com.torberel.wcm.protocol.webdav.cache;

import com.torberel.wcm.protocol.webdav.ISimpleMap;
import com.torberel.wcm.util.uri.RID;

public class URICache implements IDiscardable {
	private final ISimpleMap m_map;
	
	/**
	 * Leaves the map null; callers from outside can only use the constructor that takes a map.
	 */
	private URICache() {
		// no public access
		m_map = null;
	}
	
	public URICache(ISimpleMap map) {
		m_map = map;
	}

	public synchronized void clear() {
		m_map.clear();
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.cache.IDiscardable#discard()
	 */
	public synchronized void discard() {
		// Maps that do not implement IDiscardable are left untouched by discard.
		if(m_map instanceof IDiscardable) {
			((IDiscardable)m_map).discard();
		}
	}

	public synchronized void put(RID uri, Object obj) {
		m_map.put(uri, obj);
	}

	public synchronized Object get(RID uri) {
		return m_map.get(uri);
	}

	/**
	 * @param uri
	 */
	public synchronized void remove(RID uri) {
		m_map.remove(uri);
	}

}
