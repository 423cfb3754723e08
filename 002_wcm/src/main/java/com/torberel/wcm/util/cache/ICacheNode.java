package com.torberel.wcm.util.cache;

import java.util.List;

/**
 * A <code>CacheNode</code> holds a Java object that is intended to be stored in a cache.
 * The cache may use the information to distribute the object in case of a clustered cache.
 * A <code>CacheNode</code> implementation may also hold ownership information of the object
 * in which it is embedded.
 */
public interface ICacheNode
{

	/**
	 * Returns a <code>List</code> containing the cache keys of all depending second level cache entries.
	 * @return  <b>of</b> <code>String</code>: the cache keys of all depending cache entries
	 */

	public List getMasterKeys();

	/**
	 * Returns a <code>List</code> containing the cache keys of all related second level cache entries.
	 * @return  <b>of</b> <code>String</code>: the cache keys of all related cache entries
	 */

	public List getSlaveKeys();

	/**
	 * Returns the key of the node itself in the cache.
	 * @return  <code>String</code>: the key of the node itself
	 */

	public String getIdentity();
}
