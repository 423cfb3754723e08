package com.torberel.wcm.util.cache;

/**
 * Gets extended statistics on cache. Returned values are snap shots of the current state and are not synchronized.
 */
public interface IExtendedCacheStatistics
{
	/**
	 * Gets the size of the cache.
	 * A size of -1 indicates that cache size cannot be determined.
	 * @return the size of the cache in bytes or  -1.
	 */
	long getSize();

	/**
	 * Specifies if the cache size is a fully determined size.
	 * @return true when the cache size is a fully determined size and false otherwise.
	 */
	boolean isSizeFullyDetermined();

}
