package com.torberel.wcm.util.cache;

/**
 * The interface <code>ICacheEntry</code> provides the access to a single cache entry.
 */
public interface ICacheEntry
{
	/**
	 * Gets the key from the entry.
	 * @return the key
	 */
	String getKey();

	/**
	 * Gets a reference to the object in the entry.
	 * @return the object
	 */
	Object getObject();

	/**
	 * Gets the size of the entry object in bytes.
	 * A size of -1 indicates that the size is not  fully determined.
	 * @return the size
	 */
	long getSize();

	/**
	 * Gets the time to live for the entry.
	 * The value is a offset time period in milliseconds in the range integer.
	 * @return the time to live.
	 */
	long getTimeToLive();

	/**
	 * Gets the expiration time of the entry as absolute time period in miliseconds since January 1, 1970, 00:00:00.000 GMT.
	 * @return the expiration time.
	 */
	long getExpirationTime();

	/**
	 * Gets the time when the object was last modified.
	 * @return the modification time.
	 */
	long getModificationTime();

	/**
	 * Specifies if the entyr has expired.
	 * @return true when the entry has expired.
	 */
	boolean isExpired();

	/**
	 * Specifies if the entry is marked for auto delay expiration.
	 * @return true if the entry is marked for auto delay expiration.
	 */
	boolean isAutoDelaying();
}
