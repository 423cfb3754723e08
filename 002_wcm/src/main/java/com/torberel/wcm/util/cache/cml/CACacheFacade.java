package com.torberel.wcm.util.cache.cml;

import com.sap.tc.logging.Location;
import com.sap.util.cache.CacheFacade;
import com.sap.util.cache.CacheRegion;
import com.sap.util.cache.CacheRegionFactory;
import com.sap.util.cache.exception.CacheException;

import java.util.Iterator;
import java.util.Set;

/**
 * The purpose of this class is to provide all necessary interface 
 * operations to do with the cache.
 * Objects of this class know about all cacheRegions currently configure
 * and do their operations on them.
 * 
 * 
 */
public final class CACacheFacade
{	
//	static fields
	private static Location log = Location.getLocation(CACacheFacade.class);
	/**
	 * 
	 * A static instance of this class used to get 
	 * the instance of the singleton by using getInstance().
	 *
	 */
	private static CACacheFacade INSTANCE = new CACacheFacade();
	
	
//	non static fields
	/**
	 * 
	 * The instance of the CacheRegionFactory used to get the different configured regions.
	 * The initialization is done in the constructor.
	 * 
	 */
	private CacheRegionFactory m_factory;
	
//	constructors
	/**
	 * 
	 * The default constructor.
	 * Necessary to initialize the CacheRegionFactory instance.
	 *
	 */
	private CACacheFacade()
	{
		// The factory is fetched once, and every region lookup in this facade goes through it.
		m_factory = CacheRegionFactory.getInstance();		
	}
	
	
//	static methods
	/**
	 * 
	 * This method is used to retrieve an instance of this class.
	 * This class is a singleton.
	 * 
	 * @return	the only instance of this class.
	 */
	public static CACacheFacade getInstance()
	{
		// INSTANCE is created eagerly during class initialization, so no locking is needed here.
		return INSTANCE;
	}
	
//	non static methods
	/**
	 * 
	 * Put an object in the cache.
	 * An existing entry with the same key is only replaced if its
	 * modify counter is not greater than the one of the new value.
	 * 
	 * All the parameters must be NOT null, otherwise 
	 * an IllegalArgumentException is thrown.
	 * 
	 * @param region	the name of the region in which the object should be put.
	 * Should match one of the names of the regions, which are configure.
	 * @param key	the key of the object 
	 * @param value	the object to be cached
	 * 
	 * @throws CACacheException if the region cannot be found or there was an error
	 * putting the object in the cache.
	 * @throws IllegalArgumentException if one of the parameters are null.
	 */
	public synchronized void put (String region, String key, CachedEntry value)
					throws CACacheException
	{
		// The arguments are checked before any logging or cache access, so no partial work happens
		// on bad input.
		if ((region == null) || (value == null) || (key == null))
		{
			log.errorT("CACacheFacade.put", "At least one parameter is NULL!");
			throw new IllegalArgumentException ("At least one parameter is NULL!");
		}
		if (log.beDebug())
		{
			log.debugT("CACacheFacade.put", "Begin put of object with region - " + region
					+ ", key - " + key + " and value - " +value);			
		}
		// This sits outside the try block, so a missing region surfaces as the CACacheException
		// from getCacheFacade and is not wrapped again.
		CacheFacade facade = getCacheFacade(region);
		CachedEntry oldValue = null;
		try
		{
			// The cast throws ClassCastException if the region holds a value that is not a
			// CachedEntry, and the catch below does not handle it.
			oldValue = (CachedEntry) facade.get(key);
			if (oldValue == null)
			{
				log.debugT("CACacheFacade.put", "There is no entry with this key in the cache.");
				// The method is synchronized, so among callers of put on this singleton the
				// read-compare-write sequence cannot interleave.
				facade.put(key, value, false, true);
				return; 
			}
			
			log.debugT("CACacheFacade.put", "There is such entry in the cache.");
			// Equal counters still replace the entry, and a lower counter is silently dropped. For
			// example, if counter 5 is cached, a new value with 4 is ignored, while one with 5 or
			// 6 replaces it.
			if (oldValue.getModifyCounter() <= value.getModifyCounter())
			{
				log.debugT("CACacheFacade.put", "The modify counter is older -> replace the entry.");
				facade.put(key, value, false, true);
			}
		} catch (CacheException ex)
		{
			log.errorT("CACacheFacade.put", "Error putting object with region - " 
					+ region + ", key - " + key + " and value - " +value + " in the cache!");
			// The old value stays in place when the cache put fails.
			throw new CACacheException ("Error putting object in the cache", ex);
		}
	}
	
	/**
	 * 
	 * Retrieves an object that corresponds to the given region and key from the cache.
	 * 
	 * If there is no such object in the cache, the method returns null.
	 * 
	 * @param region	the name of the region from which the object should be retrieved.
	 * Should match one of the names of the regions, which are configure.
	 * @param key		the key of the object to be retrieved
	 * 	 
	 * @return If there is such object it is returned as a CachedEntry.
	 * If there is no such object then null is returned. 
	 * 
	 * @throws IllegalArgumentException if one of the parameters are null.
	 * 
	 */
	public CachedEntry get (String region, String key) throws CACacheException 
	{
		// get is not synchronized, so it may run while a put on the same key is in progress.
		if ((region == null) || (key == null))
		{
			log.errorT("CACacheFacade.get", "At least one parameter is NULL!");
			throw new IllegalArgumentException ("At least one parameter is NULL!");
		}
		if (log.beDebug())
		{
			log.debugT("CACacheFacade.get", "Begin get of object with region - " 
							+ region + ", and key - " + key);			
		}
		CachedEntry result = null;
		CacheFacade facade = getCacheFacade(region);
		// The cast requires the region to hold only CachedEntry values.
		result = (CachedEntry) facade.get(key);
		if (log.beDebug())
		{
			if (result == null)
			{
				log.debugT("CACacheFacade.get", "Get of object with region - " 
						+ region + ", and key - " + key + " did not succeed : the result is null");
			}
			else
			{
				log.debugT("CACacheFacade.get", "Object with region - " + region
						+ ", and key - " + key + " successfully gotten from the cache.");
			}
		}
		return result;
	}
	
	/**
	 * 
	 * Removes from the cache all the objects with these keys from the particular region.
	 * 
	 * If the parameter keys is null, no action is taken.
	 * 
	 * @param region the name of the region from which the objects should be removed.
	 * Should match one of the names of the regions, which are configure.
	 * @param keys   a Set of the keys of the objects that are to be removed
	 * 
	 * @throws CACacheException if there was an error removing the objects from the cache
	 * 
	 */
	public void invalidate (String region, Set <String> keys) throws CACacheException 
	{
		// A null set is ignored silently here. invalidateWithWildCards passes null on instead,
		// which ends in IllegalArgumentException.
		if (keys != null)
		{
			invalidateCache(region, keys, false);
		}
	}
	
	/**
	 * 
	 * Remove from the cache all objects with keys starting with one of the given keys
	 * from the particular region.
	 * 
	 * Each key is extended by the wildcard "**" before it is removed.
	 * 
	 * @param region the name of the region from which the objects should be removed.
	 * Should match one of the names of the regions, which are configure.
	 * @param keys a Set of the keys of the objects that are to be removed
	 * 
	 * @throws CACacheException if there was an error removing the objects from the cache
	 * 
	 */
	public void invalidateWithWildCards (String region, Set <String> keys) throws CACacheException 
	{
		// A null key set is not filtered here and reaches the null check in invalidateCache.
		invalidateCache(region, keys, true);
	}
	
	/**
	 * 
	 * Clear the cache regions with names equal to the names of the
	 * String array. 
	 * 
	 * @param regions	An array with names of the regions, which should be cleared.
	 * @throws CACacheException if there was an error clearing the cache.
	 * @throws IllegalArgumentException if some of the parameters are not valid.  
	 */
	public void clearCacheRegions(String [] regions)
		throws CACacheException
	{				
		// Regions are cleared in array order. If a lookup fails, the loop stops and the regions
		// before it remain cleared. A null array throws NullPointerException.
		for (int i = 0; i < regions.length; i++)
		{
			getCacheFacade(regions[i]).clear();
		}
	}
	
	/**
	 * 
	 * Get the cache facade of the named region.
	 * 
	 * @param region with this name of which the corresponding cacheFacade should be retrieved.
	 * 
	 * @return the cache facade.
	 * 
	 * @throws IllegalArgumentException if the region is null
	 * @throws CACacheException if the region or its facade cannot be found
	 * 
	 */
	public CacheFacade getCacheFacade(String region) throws CACacheException
	{
		String subLoc = "CACacheFacade.getCacheFacade()"; 
		if (region == null)
		{
			log.errorT(subLoc, "NULL cache region provided.");
			throw new IllegalArgumentException("No cache region provided.");
		}
		// An unknown region name gives a null region, which is reported below as CACacheException.
		CacheRegion cacheRegion = m_factory.getCacheRegion(region);
		if (cacheRegion == null)
		{
			log.errorT(subLoc, "The cacheRegion is NULL!");
			throw new CACacheException ("The cacheRegion is NULL!");
		}
		
		CacheFacade facade =  cacheRegion.getCacheFacade();
		if (facade == null)
		{
			log.errorT(subLoc, "The facade is NULL!");
			throw new CACacheException ("The facade is NULL!");
		}
		
		return facade;
	}
	
//	private methods
	/**
	 * 
	 * Performs the invalidation of the cache by removing the objects
	 * associated with the keys from the particular region. 
	 * 
	 * If the set of keys is empty, no action is taken.
	 * 
	 * @param region the name of the region from which the objects should be removed.
	 * Should match one of the names of the regions, which are configure.
	 * @param keys a Set of the keys of the objects that are to be removed
	 * @param useWildCard a flag, which indicates, whether wildCard should
	 * be used or not.
	 * 
	 * @throws CACacheException if there was an error removing the objects from the cache
	 * @throws IllegalArgumentException if the region or the keys are null.
	 */
	private void invalidateCache (String region, Set <String> keys, boolean useWildCard)
			throws CACacheException 
	{
		if ((region == null) || (keys == null))
		{
			log.errorT("CACacheFacade.invalidate", "At least one parameter is NULL!");
			throw new IllegalArgumentException ("At least one parameter is NULL!");
		}
		if (log.beDebug())
		{
			log.debugT("CACacheFacade.invalidateCache", "Begin invalidate of objects with keys - " 
				+ keys.toString() + " and region - " + region 
				+ ". Use wildcards - " + useWildCard);
		}
		// This returns before the region lookup, so an unknown region name goes unreported when
		// there are no keys.
		if (keys.isEmpty())
		{
			return;
		}
		CacheFacade facade = getCacheFacade(region);
		
		if (useWildCard)
		{			
			Iterator <String> iterator = keys.iterator();
			while (iterator.hasNext())
			{
				// Each key gets its own removal with the wildcard appended; for example "docs/a"
				// becomes "docs/a**". A failure midway leaves the earlier removals done.
				facade.remove(iterator.next() + "**");
			}
		}
		else
		{
			// The whole set is removed in a single call.
			facade.removeBundle(keys);
		}
	}
}
