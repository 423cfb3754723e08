package com.torberel.wcm.util.cache;

import java.util.Enumeration;
import java.util.Set;

/**
 * The interface <code>ICache</code> is the root interface for all cache implementations.
 * The complete caching functionality is based on this interface.
 * The cache functionality can be summarized as follows:
 * <br><ul>
 * <li> By implementing this interface means that each implemented class
 *      inherits multiple methods that serve different managerial purposes including:
 *      adding, getting or removing entries.
 * <li> The usage of this interface is typically storing a key (String)
 *      to value (Object) mapping.
 * </ul><br>
 * The cache functionality requires the caller to provide a unique ID for cache objects.
 * This ID is called <i>CacheId</i>.
 */
public interface ICache
{
	//-------------------------------------------------------------------------
	// constants
	//-------------------------------------------------------------------------
	/** defines the type of the default cache */
	String DEFAULT_CACHE_TYPE = "memory";
	/** defines the class of the default cache */
	String DEFAULT_CACHE_CLASS = "com.torberel.wcm.util.cache.memory.MemoryLRUCache";
	/** defines the initial capacity of the default cache */
	int DEFAULT_CAPACITY = 1000;
	/** defines the maximum size of the default cache */
	long DEFAULT_MAX_CACHE_SIZE = 0;
	/** defines the maximum size for a single entry to put in the cache */
	long DEFAULT_MAX_ENTRY_SIZE = 0;
	/** defines the default average size of an entry */
	long DEFAULT_AVG_ENTRY_SIZE = 0;
	/** defines the time to live of a cache entry in seconds */
	int DEFAULT_TIME_TO_LIVE = 300;
	/** defines the storage class name as example com.torberel.wcm.util.cache.persistent.filesystem.FilesystemMap */
	String DEFAULT_STORAGE_CLASS = "com.torberel.wcm.util.cache.persistent.filesystem.FilesystemMap";
	/**
	 * CacheFactory's default properties leave out the folder. checkCacheProperties makes every
	 * persistent cache configure its own folder, storage class, file prefix, secure and
	 * clear-on-init entries, so this value is never filled in by the factory.
	 */
	String DEFAULT_FOLDER = "/tmp";
	/**
	 * Like the folder, the file prefix is not placed in default properties, and a persistent
	 * configuration without a fileprefix entry is rejected when the factory is built.
	 */
	String DEFAULT_FILE_PREFIX = "cache_";
	/**
	 * A persistent configuration must contain a secure entry. Any value is accepted, and only
	 * "true" in any letter case reads as true.
	 */
	boolean DEFAULT_SECURE = false;
	/**
	 * Default properties omit this entry too, so a persistent cache must set clearcacheoninit
	 * itself. Any value passes the check, and only "true" in any case counts as true.
	 */
	boolean DEFAULT_CLEAR_CACHE_ON_INIT = true;
	/**
	 * Also the fallback isSingleton uses when the entry is missing. CacheFactory writes it as the
	 * string "true" into default properties, and the default type is memory, so an unconfigured
	 * cache requested with useDefault becomes a singleton keyed by its config id.
	 */
	boolean DEFAULT_SINGLETON = true;
	/**
	 * CacheFactory copies this into default properties as the string "true" under
	 * autodelayexpiration. checkCacheProperties does not require that key for configured caches of
	 * any type.
	 */
	boolean DEFAULT_AUTO_DELAY_EXPIRATION = true;


	//-------------------------------------------------------------------------
	// public interface
	//-------------------------------------------------------------------------
	/**
	 * Adds the specified cache entry to the cache. The new element is not marked for auto delay expiration.
	 *
	 * @param entry The cache entry.
	 * @throws CacheException Element add was not successful.
	 */
	void addEntry(ICacheEntry entry) throws CacheException;

	/**
	 * Adds the specified key-value pair where the timeToLive and the size of the entry are determined by
	 * the default configuration. The new element is not marked for auto delay expiration.
	 *
	 * @param key The entry key.
	 * @param value The entry object.
	 * @throws CacheException Element add was not successful.
	 */
	void addEntry(String key, Object value) throws CacheException;

	/**
	 * Adds the specified key-value pair where the size of the entry is determined by
	 * the default configuration. No auto delay expiration occurs.
	 *
	 * @param key The entry key.
	 * @param value The entry object.
	 * @param timeToLive The entry time to live.
	 * @throws CacheException Element add was not successful.
	 */
	void addEntry(String key, Object value, int timeToLive) throws CacheException;

	/**
	 * Adds the specified key-value pair. The new element is marked for auto delay expiration.
	 *
	 * @param key The entry key.
	 * @param value The entry object.
	 * @param timeToLive The entry time to live.
	 * @throws CacheException Element add was not successful.
	 */
	void addEntryAutoDelay(String key, Object value, int timeToLive) throws CacheException;

	/**
	 * Adds the specified key-value pair. No auto delay expiration occurs.
	 *
	 * @param key The entry key.
	 * @param value The entry object.
	 * @param timeToLive entry time to live.
	 * @param size The entry size.
	 * @throws CacheException Element add was not successful.
	 */
	void addEntry(String key, Object value, int timeToLive, long size) throws CacheException;

	/**
	 * Adds the specified key-value pair. The new element is marked for auto delay expiration.
	 *
	 * @param key The entry key.
	 * @param value The entry object.
	 * @param timeToLive The entry time to live.
	 * @param size The entry size.
	 * @throws CacheException Element add was not successful.
	 */
	void addEntryAutoDelay(String key, Object value, int timeToLive, long size) throws CacheException;


	/**
	 * Returns the cache id.
	 * @return The cache id.
	 */
	String getID();

	/**
	 * Gets the element specified by the element key.
	 *
	 * @param key The element key.
	 * @return The cache entry.
	 * @throws CacheException Get request was not successful.
	 */
	ICacheEntry getEntry(String key) throws CacheException;

	/**
	 * Removes the specified element from the cache. The removal request is only executed
	 * for those elements which match the passed element with respect to key and value.
	 *
	 * @param entry The entry to remove.
	 * @return <code>true</code> when the removal for the element was successful. <code>false</code> otherwise.
	 * @throws CacheException Element removal was not successful.
	 */
	boolean removeEntry(ICacheEntry entry) throws CacheException;

	/**
	 * Removes the element specified by the passed element key.
	 *
	 * @param key The element key.
	 * @return <code>true</code> when the removal for the element was successful. <code>false</code> otherwise.
	 * @throws CacheException Element removal was not successful.
	 */
	boolean removeEntry(String key) throws CacheException;

	/**
	 * Removes all the elements, whose keys start with the specified prefix, from the cache.
	 *
	 * @param prefix The prefix whose entries have to be deleted.
	 * @return <code>true</code> when the removal for the element was successful. <code>false</code> otherwise.
	 * @throws CacheException Element removal was not successful.
	 */
	boolean removeEntriesStartingWith(String prefix) throws CacheException;

	/**
	 * Removes all the elements from the cache that are older that the specified older time.
	 *
	 * @param olderTime The oldest tolerated date in long format.
	 * @return <code>true</code> when the removal for the element was successful. <code>false</code> otherwise.
	 * @throws CacheException Element removal was not successful.
	 */
	boolean removeEntriesOlderThan(long olderTime) throws CacheException;

	/**
	 * Checks if the cache contains an element for the specified key.
	 *
	 * @param key The element key.
	 * @return <code>true</code> when the cache contains the element for a given key. <code>false</code> otherwise.
	 * @throws CacheException Element add was not successful.
	 */
	boolean containsEntry(String key) throws CacheException;

	/**
	 * Returns an enumeration of the (String-typed) cache keys.
	 *
	 * @return Unique keys of cache.
	 * @throws CacheException Retrieval of keys failed.
	 */
	Enumeration keys() throws CacheException;

	/*
	 * Returns a seta of the String-typed cache keys.
	 *
	 * @return a set containing the string keys of the memory cache.
	 */
	Set keySet() throws CacheException;

	/**
	 * Returns a non-null <code>CacheEntryList</code> table of cache contents.
	 *
	 * @return Snapshot of cache as <code>CacheEntryList</code>.
	 * @throws CacheException Enumeration of keys failed.
	 */
	CacheEntryList elements() throws CacheException;

	/**
	 * Clears the cache. Deletes or erases all cache entries and all timeouts.
	 * @throws CacheException Can be thrown in case the cache could not be cleared.
	 */
	void clearCache() throws CacheException;

	/**
	 * This method can be called to wake up the cache "implicitly" and thus to remove invalid cache entries.
	 *
	 * @throws CacheException Can be thrown in case the cache could not be cleared.
	 */
	void refresh() throws CacheException;

	/**
	 * Returns the initial cache capacity. The capacity is the maximum number of objects that can be stored in the cache at any time.
	 * The MAX_INT number serves as upper limit.
	 *
	 * @return capacity.
	 */
	int getCapacity();

	/**
	 * Gets the maximum size of objects that can be put into the cache.
	 * The maximum entry size limit is only enforced when the max cache size is defined (not 0).
	 * <br><br>
	 * If the length of an object cannot be determined,<br>
	 * - the object cannot be added to the cache.<br>
	 * - an object of unknown size is treated as an object of default size.
	 *
	 * @return maximum entry size.
	 */
    long getMaxEntrySize();
}
