package com.torberel.wcm.util.cache;

/**
 * Gets statistics on cache. Returned values are snap shots of the current state and are not synchronized.
 */
public interface ICacheStatistics
{

	/**
	 * Gets the number of entries in the cache.
	 * @return the number of entries.
	 */
	long getEntryCount();

	/**
	 * Gets the number of Add calls.
	 * @return the number of Add calls.
	 */
	long getAddCount();

	/**
	 * Gets the number of entries inserted into a cache.
	 * @return the number of insert calls.
	 */
	long getInsertCount();

	/**
	 * Gets the number of Remove calls.
	 * @return the number of Remove calls
	 */
	long getRemoveCount();

	/**
	 * Gets the number of Get calls.
	 * @return the number of Get calls.
	 */
	long getGetCount();

	/**
	 * Gets the number of Get calls that found an entry.
	 * @return the number of Get calls that found an entry.
	 */
	long getHitCount();

	/**
	 * Gets the maximum number of entries that were present in the cache over its lifetime.
	 * @return the maximum number of entries present in the cache.
	 */
	long getMaximumEntryCount();

	/**
	 * Resets various performance counters.
	 */
	void resetCounters();

}
