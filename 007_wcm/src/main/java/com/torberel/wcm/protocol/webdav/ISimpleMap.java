package com.torberel.wcm.protocol.webdav;

/**
 * interface for simple map/dictionary class.
 */
public interface ISimpleMap
{
	/**
	 * Keys and values are plain Objects; this interface sets no type or null rule for them.
	 */
	public Object get(Object key);
	public void put(Object key, Object obj);
	public void remove(Object key);
	public void clear();
}
