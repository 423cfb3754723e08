package com.torberel.wcm.util.cache;

/**
 * The <code>IClusterCacheArea</code> manages all cache areas for a given cache role.
 * A <code>IClusterCacheArea</code> can be invalidated and refreshed via notification.
 * During a refresh, the content of all related caches are cleared.
 * The cluster cache areas can be cluster or local areas.
 * In case of a cluster area, a validation of the cached data can be checked via the
 * cluster instance, if there is any.
 */
public interface IClusterCacheArea
{
	/**
	 * Gets the id of the cluster cache area.
	 * @return the id of the cluster cache area.
	 */
	String getAreaID();

	/**
	 * Specifies wether this cluster cache area is clustered or local.
	 * @return true when this cluster cache area is clustered.
	 */
	boolean isCluster();

	/**
	 * Gets the timeout for the cluster cache area.
	 * @return the timeout for the cluster cache area.
	 */
	long getClusterTimeout();

	/**
	 * Validates the cluster cache area.
	 *
	 */
	void validate();

	/**
	 * Calls the refresh method on the cache that is passed as parameter.
 	 * @param uncheckedResource the cache to pass to the refresh method.
	 */
	void refresh(ICache uncheckedResource) throws CacheException;

	/**
	 * Invalidates the cluster cache area.
	 *
	 */
	 void invalidate();

	/**
	 * Specifies wether the cluster cache area is valid or no.
	 * @return true when the cluster cache area is valid.
	 */
	boolean isValid();

	/**
	 * Gets the last invalidation of the cluster cache area as time period in miliseconds since January 1, 1970, 00:00:00.000 GMT.
	 * @return the last invalidation of the cluster cache area.
	 */
	long getLastInvalidation();

	/**
	 * Gets the last cluster invalidation for the cluster cache area as time period in miliseconds since January 1, 1970, 00:00:00.000 GMT.
	 * @return the last cluster invalidation for the cluster cache area.
	 */
	long getLastClusterInvalidation();

	/**
	 * Gets the last node invalidation for the cluster cache area as time period in miliseconds since January 1, 1970, 00:00:00.000 GMT.
	 * @return the last node invalidation for the cluster cache area.
	 */
	long getLastNodeInvalidation();

}
