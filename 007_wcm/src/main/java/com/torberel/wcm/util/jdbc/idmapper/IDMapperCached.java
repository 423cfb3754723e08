/*
 * Puts per-pool caches in front of the IDMapper database lookups that turn external IDs into
 * constant or variable internal IDs and back. Each single and batch ID lookup first calls
 * checkCache and then tries the cache. Only on a miss does it call the matching IDMapper method,
 * and it stores the result in both the forward and the reverse map. The caches live in four static
 * hash tables, one per mapping direction, keyed by pool ID and shared by all callers. configure
 * must run first; until then findCache returns null and every call goes straight to the database.
 * Remove and rename calls change the database first, then patch the local caches and invalidate
 * the cluster cache area when one is set.
 */
package com.torberel.wcm.util.jdbc.idmapper;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.util.cache.CacheFactory;
import com.torberel.wcm.util.cache.ICache;
import com.torberel.wcm.util.cache.ICacheEntry;
import com.torberel.wcm.util.cache.IClusterCacheArea;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPool;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class IDMapperCached extends IDMapper
{
    /**
     * Lookup modes that getInternalIDs passes through to IDMapper.getInternalIDs and uses to
     * choose between the const and var caches.
     */
    private static final int LOOKUP_BY_CONST_INT = 1;
    private static final int LOOKUP_BY_VAR_INT   = 2;

    /**
     * Indices into cacheTables: 0 and 1 map external IDs to const and var internal IDs, and 2 and
     * 3 are their reverse maps. Every put writes a forward entry and its reverse entry together.
     */
    private static final int EXTERNAL_CONST_INTERNAL_MAP = 0;
    private static final int EXTERNAL_VAR_INTERNAL_MAP   = 1;
    private static final int CONST_INTERNAL_EXTERNAL_MAP = 2;
    private static final int VAR_INTERNAL_EXTERNAL_MAP   = 3;
    
    /**
     * Property of the idmapper plugin configuration that names the cache to use; when it is
     * absent, createCache builds a default memory cache.
     */
    private static final String CFG_CACHE_KEY = "cache";

    private static Location log = Location.getLocation(loadClass("com.torberel.wcm.util.jdbc.idmapper.IDMapperCached").getName()); 

    /**
     * Four hash tables indexed by the map constants, each mapping a pool ID to that pool's ICache,
     * or to a plain Object that marks a failed cache creation; null until configure runs.
     */
    private static Hashtable[] cacheTables;
    /**
     * Cluster cache area that checkCache tests and that removes and renames invalidate; null turns
     * all cluster handling off.
     */
    private static IClusterCacheArea cacheArea;
    
    /**
     * Creates one cache instance: either the cache named in configuration or a memory LRU cache
     * with capacity 1000 and time to live 300. Any exception is logged and yields null, which
     * disables caching for the pool and map that asked.
     */
    private static ICache createCache()
    {
        try
        {
            String val=null;
            IConfigurable cfg=ConfigurationProxy.getInstance().getFirstPluginConfigurable("/cm/utilities/idmapper");
            
            if(cfg!=null)
            {
                Properties p=ConfigurationProxy.getConfigurableProperties(cfg);
                p.setProperty("autodelayexpiration", new Boolean(false).toString());
                
                val=p.getProperty(CFG_CACHE_KEY);
            }
            
            // Reached when there is no idmapper configuration or it has no cache property.
            if(val==null)
            {
                log.warningT("cache not configured - using defaults");
                
                Properties properties=new Properties();
                properties.setProperty("type", "memory");
                properties.setProperty("class", "com.torberel.wcm.util.cache.memory.MemoryLRUCache");
                properties.setProperty("capacity", new Integer(1000).toString());
                properties.setProperty("maxsize", new Long(0).toString());
                properties.setProperty("maxentrysize", new Long(0).toString());
                properties.setProperty("defaulttimetolive", new Integer(300).toString());
                properties.setProperty("averageentrysize", new Long(0).toString());
                properties.setProperty("singleton", new Boolean(true).toString());
                properties.setProperty("autodelayexpiration", new Boolean(false).toString());

                // Each default cache is requested under a new ID from getUniqueCacheID.
                return CacheFactory.getInstance().getCache(CacheFactory.getUniqueCacheID(), properties);
            }
            else
                return CacheFactory.getInstance().getCache(val);
        }
        catch (Exception e)
        {
            log.errorT("cache disabled due to exception - " + LoggingFormatter.extractCallstack(e));
            return null;
        }
    }
    
    /**
     * Returns the cache for a pool in one map and creates it on first use. Null comes back before
     * configure, for a missing table, or when creation failed. A failure is remembered by storing
     * a plain Object, so createCache is not retried for that pool and map.
     */
    private static ICache findCache(int table, String poolid)
    {
        if (cacheTables == null)
            return null;
        
        Hashtable currentCacheTable = cacheTables[table];
        if (currentCacheTable == null)
            return null;
        
        Object obj = currentCacheTable.get(poolid);

        if (obj == null)
        {
            // cache does not yet exist for this pool
            ICache cache = createCache();
            
            if(cache == null)
                currentCacheTable.put(poolid, new Object());
            else
                currentCacheTable.put(poolid, cache);
            
            return cache;
        }
        else if (obj instanceof ICache)
        {
            // cache exists for this pool
            return (ICache)obj;
        }
        else
        {
            // cache creation failed earlier for this pool - caching disabled
            return null;
        }
    }

    /**
     * Reads a string value. A null cache, a missing entry and any exception from the cache all
     * count as a miss and return null, so callers fall back to the database.
     */
    private static String cacheGetEntry(ICache cache, String key)
    {
        if (cache == null)
            return null;
        
        try
        {
            ICacheEntry entry = cache.getEntry(key);
            if (entry == null)
                return null;
            else
                return (String)entry.getObject();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Writes an entry, ignoring a null cache and swallowing cache errors; a failed put only means
     * the next lookup goes to the database.
     */
    private static void cachePutEntry(ICache cache, String key, String value)
    {
        if (cache == null)
            return;
        
        try
        {
            cache.addEntry(key, value);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Removes an entry, with the same null and error handling as cachePutEntry.
     */
    private static void cacheRemoveEntry(ICache cache, String key)
    {
        if (cache == null)
            return;
        
        try
        {
            cache.removeEntry(key);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Clears every real cache of every pool in all four tables, skipping the Object markers left
     * by failed creations.
     */
    private static void cacheClear()
    {
        if (cacheTables == null)
            return;

        for (int i = 0; i < cacheTables.length; i++)
        {
            Hashtable currentCacheTable = cacheTables[i];
            if (currentCacheTable == null)
                continue;
            
            Iterator iter = currentCacheTable.keySet().iterator();
            while(iter.hasNext())
            {
                String key = (String)iter.next();
                Object obj = currentCacheTable.get(key);
                if ((obj == null)||(obj instanceof ICache == false))
                    continue;
                
                try
                {
                    ((ICache)obj).clearCache();
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Returns true when cached data may be used as it is: there is no cache area, the area is not
     * a cluster, or the cluster area is valid. Otherwise it clears all local caches, validates the
     * area again and returns false. Clearing first means entries written before the invalidation
     * are gone by the time the area reads as valid.
     */
    private static boolean checkCache()
    {
        if (cacheArea == null)
            return true;
        
        if (cacheArea.isCluster() == false)
            return true;
        
        if (cacheArea.isValid() == true)
            return true;
        
        // cache was invalidated - clear it
        cacheClear();

        // validate again
        cacheArea.validate();
        
        return false;
    }
    
    /**
     * The four getters below each pick the map for one direction and return null on any miss.
     */
    private static String cacheGetConstInternalID(String poolid, String externalID)
    {
        return cacheGetEntry(findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid), externalID);
    }

    private static String cacheGetVarInternalID(String poolid, String externalID)
    {
        return cacheGetEntry(findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid), externalID);
    }

    private static String cacheGetExternalIDFromConst(String poolid, String constInternalID)
    {
        return cacheGetEntry(findCache(CONST_INTERNAL_EXTERNAL_MAP, poolid), constInternalID);
    }

    private static String cacheGetExternalIDFromVar(String poolid, String varInternalID)
    {
        return cacheGetEntry(findCache(VAR_INTERNAL_EXTERNAL_MAP, poolid), varInternalID);
    }

    /**
     * The four putters below write the requested direction and its reverse, so a later lookup from
     * either side hits. For example, putting external a with const 7 stores a to 7 in map 0 and 7
     * to a in map 2.
     */
    private static void cachePutConstInternalID(String poolid, String externalID, String constInternalID)
    {
        cachePutEntry(findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid), externalID, constInternalID);
        cachePutEntry(findCache(CONST_INTERNAL_EXTERNAL_MAP, poolid), constInternalID, externalID);
    }
    
    private static void cachePutVarInternalID(String poolid, String externalID, String varInternalID)
    {
        cachePutEntry(findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid), externalID, varInternalID);
        cachePutEntry(findCache(VAR_INTERNAL_EXTERNAL_MAP, poolid), varInternalID, externalID);
    }

    private static void cachePutExternalIDFromConst(String poolid, String constInternalID, String externalID)
    {
        cachePutEntry(findCache(CONST_INTERNAL_EXTERNAL_MAP, poolid), constInternalID, externalID);
        cachePutEntry(findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid), externalID, constInternalID);
    }
    
    private static void cachePutExternalIDFromVar(String poolid, String varInternalID, String externalID)
    {
        cachePutEntry(findCache(VAR_INTERNAL_EXTERNAL_MAP, poolid), varInternalID, externalID);
        cachePutEntry(findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid), externalID, varInternalID);
    }
    
    /**
     * Drops a cached external ID from both the const and the var maps. The internal ID is read
     * from the forward map first because it is the key needed to delete the reverse entry. Only
     * pairs whose forward entry is cached are removed.
     */
    private static void cacheRemoveExternalID(String poolid, String externalID)
    {
        String internalID;
        
        internalID = cacheGetConstInternalID(poolid, externalID);
        if (internalID != null)
        {
            // remove entries from caches
            cacheRemoveEntry(findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid), externalID);
            cacheRemoveEntry(findCache(CONST_INTERNAL_EXTERNAL_MAP, poolid), internalID);
        }
            
        internalID = cacheGetVarInternalID(poolid, externalID);
        if (internalID != null)
        {
            // remove entries from caches
            cacheRemoveEntry(findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid), externalID);
            cacheRemoveEntry(findCache(VAR_INTERNAL_EXTERNAL_MAP, poolid), internalID);
        }
    }

    /**
     * Moves a cached mapping from the old to the new external ID in both the const and the var
     * maps. The old forward key is removed, the new one is added, and the reverse entry is
     * overwritten to point at the new ID. A kind whose old forward entry is not cached is left
     * unchanged.
     */
    private static void cacheRenameExternalID(String poolid, String oldExternalID, String newExternalID)
    {
        String internalID;
        
        internalID = cacheGetConstInternalID(poolid, oldExternalID);
        if (internalID != null)
        {
            // update entries from caches
            cacheRemoveEntry(findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid), oldExternalID);
            cachePutEntry(findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid), newExternalID, internalID);
            cachePutEntry(findCache(CONST_INTERNAL_EXTERNAL_MAP, poolid), internalID, newExternalID);
        }
            
        internalID = cacheGetVarInternalID(poolid, oldExternalID);
        if (internalID != null)
        {
            // update entries from caches
            cacheRemoveEntry(findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid), oldExternalID);
            cachePutEntry(findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid), newExternalID, internalID);
            cachePutEntry(findCache(VAR_INTERNAL_EXTERNAL_MAP, poolid), internalID, newExternalID);
        }
    }
    
    /**
     * Batch lookup for both kinds. It first fills a result array from the cache, then fetches only
     * the missed IDs from the database in one IDMapper call. It merges those results back in order
     * and caches each fetched pair. The merge pairs the k-th fetched value with the k-th missed
     * ID, so it relies on the database result following the order of the array passed in.
     */
    static String[] getInternalIDs(JDBCConnectionPool pool, String[] externalIDs, int lookup) throws IDMapperException
    {
        if ((pool == null)||(externalIDs == null))
            throw new IllegalArgumentException();
        
        // Empty input returns an empty array without touching the cache or the database.
        if (externalIDs.length == 0)
            return new String[0];
        
        checkCache();
        
        String poolid = pool.getId();
        
        int i = 0;
        int cacheMissCount = 0;

        String[] internalIDs = new String[externalIDs.length];
        String internalID;
            
        switch(lookup)
        {
            case LOOKUP_BY_CONST_INT:
                for(i=0; i<externalIDs.length; i++)
                {
                    internalID = cacheGetConstInternalID(poolid, externalIDs[i]);
                    if (internalID != null)
                        internalIDs[i] = internalID;
                    else
                        cacheMissCount++;
                }
                break;
            case LOOKUP_BY_VAR_INT:
                for(i=0; i<externalIDs.length; i++)
                {
                    internalID = cacheGetVarInternalID(poolid, externalIDs[i]);
                    if (internalID != null)
                        internalIDs[i] = internalID;
                    else
                        cacheMissCount++;
                }                
                break;
            default:
                break;
        }
        
        // Every ID was found in the cache, so no database call is made.
        if (cacheMissCount == 0)
        {
            return internalIDs;
        }
        else
        {
            // determine external id array for super method to make DB lookups for
            
            String[] externalIDs_MISSED;
            
            // The missed-ID array is built only when some IDs were hits; when all of them missed,
            // the input array is passed on as it is.
            if (cacheMissCount != externalIDs.length)
            {
                externalIDs_MISSED = new String[cacheMissCount];
                
                // Walks back from i, which equals the input length after the loops above, and
                // fills the missed array from its end so it keeps input order. This counts
                // cacheMissCount down to 0, and the merge below reuses it as its read index. For
                // example, inputs a, b, c with b cached give the missed array a, c.
                for(i=i-1; i>=0; i--)
                {
                    if (internalIDs[i] == null)
                        externalIDs_MISSED[--cacheMissCount] = externalIDs[i];
                }
            }
            else
                externalIDs_MISSED = externalIDs;
               
            // look up the missed external IDs in the DB
            
            String[] internalIDs_MISSED = IDMapper.getInternalIDs(pool, externalIDs_MISSED, lookup);

            // return DB lookup results or merged results from DB and cache
            
			if (cacheMissCount == externalIDs.length)
			{
				// Everything missed, so the database result already lines up with the input and is
				// cached and returned directly. cacheMissCount still equals the input length here
				// only because the back-fill loop was skipped.
				switch(lookup)
				{
					case LOOKUP_BY_CONST_INT:
						for(i=0; i<externalIDs.length; i++)
							cachePutConstInternalID(poolid, externalIDs[i], internalIDs_MISSED[i]);
						break;
					case LOOKUP_BY_VAR_INT:
						for(i=0; i<externalIDs.length; i++)
							cachePutVarInternalID(poolid, externalIDs[i], internalIDs_MISSED[i]);
						break;
					default:
						break;
				}
				return internalIDs_MISSED;
			}    
			else
			{
				// Partial hit: each null slot takes the next fetched value in order. For a, b, c
				// with b cached and a fetch of A, C, slot 0 gets A and slot 2 gets C, and both
				// pairs are cached.
				switch(lookup)
				{
					case LOOKUP_BY_CONST_INT:
						for(i=0; i<externalIDs.length; i++)
						{
							if (internalIDs[i] == null)
							{
								internalIDs[i] = internalIDs_MISSED[cacheMissCount++];
								cachePutConstInternalID(poolid, externalIDs[i], internalIDs[i]);
							}
						}
						break;
					case LOOKUP_BY_VAR_INT:
						for(i=0; i<externalIDs.length; i++)
						{
							if (internalIDs[i] == null)
							{
								internalIDs[i] = internalIDs_MISSED[cacheMissCount++];
								cachePutVarInternalID(poolid, externalIDs[i], internalIDs[i]);
							}
						}
						break;
					default:
						break;
				}
				return internalIDs;
			}   
        }        
    }

    
    /*
     * initializing and maintenance functions
     */    
    
    /**
     * Sets up the cache tables and creates the caches for the given pool.
     */   
    public static void configure(JDBCConnectionPool pool, IClusterCacheArea cacheArea)
    {
        // A null cacheArea means no cluster: nothing is invalidated then.
        IDMapperCached.cacheArea = cacheArea;
        
        // make sure for every type there is a hash table

        cacheTables = new Hashtable[4];
        
        // Replacing the tables drops the caches created earlier for every pool, so a second
        // configure call starts empty for all pools.
        cacheTables[EXTERNAL_CONST_INTERNAL_MAP] = new Hashtable();
        cacheTables[EXTERNAL_VAR_INTERNAL_MAP]   = new Hashtable();
        cacheTables[CONST_INTERNAL_EXTERNAL_MAP] = new Hashtable();
        cacheTables[VAR_INTERNAL_EXTERNAL_MAP]   = new Hashtable();

        // find cache for the current pool in all caches
        
        String poolid = pool.getId();

        // Creates the four caches of this pool now rather than on its first lookup; other pools
        // still get theirs lazily through findCache.
        findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid);
        findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid);
        findCache(CONST_INTERNAL_EXTERNAL_MAP, poolid);
        findCache(VAR_INTERNAL_EXTERNAL_MAP, poolid);
    }

    
    /*
     * id querying functions
     */
    
    public static synchronized String getCreateConstInternalID(JDBCConnectionPool pool, String externalID)
        throws IDMapperException
    {
        // Synchronized on the class, as are the remove and rename methods, so the cache miss, the
        // create call and the cache put do not interleave with those methods.
        if ((pool == null)||(externalID == null))
            throw new IllegalArgumentException();

        checkCache();
        
        String poolid = pool.getId();
        String internalID;
        
        internalID = cacheGetConstInternalID(poolid, externalID);
        if (internalID != null)
            return internalID;
        
        // On a miss, the base class looks up or creates the mapping, and the result is cached in
        // both directions.
        internalID = IDMapper.getCreateConstInternalID(pool, externalID);
            cachePutConstInternalID(poolid, externalID, internalID);
        
        return internalID;
    }

    public static String getConstInternalID(JDBCConnectionPool pool, String externalID)
        throws IDMapperException
    {
        if ((pool == null)||(externalID == null))
            throw new IllegalArgumentException();

        checkCache();
        
        String poolid = pool.getId();
        String internalID;
        
        internalID = cacheGetConstInternalID(poolid, externalID);
        if (internalID != null)
            return internalID;

        // Null from the database means no mapping exists. It is not cached, so the next call
        // queries the database again.
        internalID = IDMapper.getConstInternalID(pool, externalID);
        if (internalID != null)
            cachePutConstInternalID(poolid, externalID, internalID);

        return internalID;
    }

    public static String[] getConstInternalIDs(JDBCConnectionPool pool, String[] externalIDs)
    	throws IDMapperException
    {
    	return getInternalIDs(pool, externalIDs, LOOKUP_BY_CONST_INT);
    }

    public static synchronized String getCreateVarInternalID(JDBCConnectionPool pool, String externalID)
        throws IDMapperException
    {
        if ((pool == null)||(externalID == null))
            throw new IllegalArgumentException();

        checkCache();
        
        String poolid = pool.getId();
        String internalID;
        
        internalID = cacheGetVarInternalID(poolid, externalID);
        if (internalID != null)
            return internalID;

        // Same path as getCreateConstInternalID, but using the var maps.
        internalID = IDMapper.getCreateVarInternalID(pool, externalID);
            cachePutVarInternalID(poolid, externalID, internalID);

        return internalID;
    }

    public static String getVarInternalID(JDBCConnectionPool pool, String externalID)
        throws IDMapperException
    {
        if ((pool == null)||(externalID == null))
            throw new IllegalArgumentException();

        checkCache();
        
        String poolid = pool.getId();
        String internalID;
        
        internalID = cacheGetVarInternalID(poolid, externalID);
        if (internalID != null)
            return internalID;

        // Same handling as getConstInternalID, but using the var maps.
        internalID = IDMapper.getVarInternalID(pool, externalID);
        if (internalID != null)
            cachePutVarInternalID(poolid, externalID, internalID);

        return internalID;
    }

    public static String[] getVarInternalIDs(JDBCConnectionPool pool, String[] externalIDs)
    	throws IDMapperException
    {
    	return getInternalIDs(pool, externalIDs, LOOKUP_BY_VAR_INT);
    }
    
    public static String getExternalIDFromConst(JDBCConnectionPool pool, String constInternalID)
        throws IDMapperException
    {
        if ((pool == null)||(constInternalID == null))
            throw new IllegalArgumentException();

        checkCache();

        String poolid = pool.getId();
        String externalID;
        
        externalID = cacheGetExternalIDFromConst(poolid, constInternalID);
        if (externalID != null)
            return externalID;

        // A database result is cached both in the const-to-external map and in its forward map.
        externalID = IDMapper.getExternalIDFromConst(pool, constInternalID);
            cachePutExternalIDFromConst(poolid, constInternalID, externalID);
        
        return externalID;
    }

    public static String getExternalIDFromVar(JDBCConnectionPool pool, String varInternalID)
        throws IDMapperException
    {
        if ((pool == null)||(varInternalID == null))
            throw new IllegalArgumentException();

        checkCache();
        
        String poolid = pool.getId();
        String externalID;
        
        externalID = cacheGetExternalIDFromVar(poolid, varInternalID);
        if (externalID != null)
            return externalID;

        // Same reverse-lookup caching as getExternalIDFromConst, but using the var maps.
        externalID = IDMapper.getExternalIDFromVar(pool, varInternalID);
        cachePutExternalIDFromVar(poolid, varInternalID, externalID);
        
        return externalID;
    }

    
    /*
     * id removing functions
     */

    public static synchronized boolean removeIDMapping(JDBCConnectionPool pool, String externalID)
        throws IDMapperException
    {
        if ((pool == null)||(externalID == null))
            throw new IllegalArgumentException();

        // The database mapping is removed first. The local caches are patched only after that call
        // returns, so an IDMapperException leaves the cache untouched.
        boolean ok = IDMapper.removeIDMapping(pool, externalID);
        
        checkCache();
        cacheRemoveExternalID(pool.getId(), externalID);
        // Invalidating the area makes later checkCache calls that see it invalid clear their local
        // caches.
        if (cacheArea != null)
            cacheArea.invalidate();
        
        return ok;
    }
    
    public static Map getMultipleIDMappings(JDBCConnectionPool pool, String externalIDpath)
        throws IDMapperException
    {
        if ((pool == null)||(externalIDpath == null))
            throw new IllegalArgumentException();
        
        // Not cached; the call goes straight to the database after the argument check.
        return IDMapper.getMultipleIDMappings(pool, externalIDpath);
    }
    
    public static void removeMultipleIDMappings(JDBCConnectionPool pool, String externalIDpath)
        throws IDMapperException
    {
        if ((pool == null)||(externalIDpath == null))
            throw new IllegalArgumentException();
        
        // remove mappings
        IDMapper.removeMultipleIDMappings(pool, externalIDpath);
        
        // check cache
        if (cacheTables == null)
            return;
        checkCache();
        
        String poolid = pool.getId();
        
        // remove all external ID entries from all caches belonging to the pool
        
        HashSet idSet = new HashSet();
        // Collects every cached external ID of the pool from both forward maps, because these
        // caches are looked up by key and cannot be searched by path. A cache error leaves the set
        // only partly filled.
        try
        {
            ICache cache = findCache(EXTERNAL_CONST_INTERNAL_MAP, poolid);
            if (cache != null)
                idSet.addAll(cache.keySet());
            cache = findCache(EXTERNAL_VAR_INTERNAL_MAP, poolid);
            if (cache != null)
                idSet.addAll(cache.keySet());
        }
        catch(Exception e)
        {
        }
        
        // Matches the path itself and its descendants. With path /a/b, the IDs /a/b and /a/b/c are
        // removed but /a/bc is not, because a longer ID must start with /a/b/.
        String idPath = externalIDpath + "/";
        int idPathLength = externalIDpath.length();
        
        Iterator i = idSet.iterator();
        while(i.hasNext())
        {
            String id = (String)i.next();
            
            if (id.length() == idPathLength)
            {
                if (id.equals(externalIDpath))
                    cacheRemoveExternalID(poolid, id);
            }
            else if (id.length() > idPathLength)
            {
                if (id.startsWith(idPath))
                    cacheRemoveExternalID(poolid, id);
            }
        }

        // invalidate the cache area
        if (cacheArea != null)
            cacheArea.invalidate();
    }

    
    /*
     * id renaming functions
     */

    public static synchronized boolean renameSingleExternalID(JDBCConnectionPool pool, String fromExternalID, String toExternalID)
        throws IDMapperException
    {
        if ((pool == null)||(fromExternalID == null)||(toExternalID == null))
            throw new IllegalArgumentException();

        // The database rename happens first; the cache move below works only on internal IDs
        // already cached under the old external ID.
        boolean ok = IDMapper.renameSingleExternalID(pool, fromExternalID, toExternalID);

        checkCache();
        cacheRenameExternalID(pool.getId(), fromExternalID, toExternalID);
        if (cacheArea != null)
            cacheArea.invalidate();
        
        return ok;
    }
    
    public static synchronized void renameMultipleExternalIDs(JDBCConnectionPool pool, String fromExternalIDpath, String toExternalIDpath)
        throws IDMapperException
    {
        if ((pool == null)||(fromExternalIDpath == null)||(toExternalIDpath == null))
            throw new IllegalArgumentException();

        // Each rename reported to the callback is applied to this pool's cached mappings through
        // cacheRenameExternalID. No checkCache call is made on this path.
        IDMapper.renameMultipleExternalIDs(pool, fromExternalIDpath, toExternalIDpath, new CacheCallback(pool.getId()));
        
        if (cacheArea != null)
            cacheArea.invalidate();
    }
    
   
    /*
     * helpers
     */
    
    static Class loadClass(String className)
    {
        // Turns a missing class into NoClassDefFoundError, an Error, so the static initializer of
        // log needs no checked exception handling.
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            // convert to NoClassDefFoundError
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Rename callback bound to one pool ID. It updates only the local caches and leaves the
     * cluster invalidation to renameMultipleExternalIDs.
     */
    static class CacheCallback implements IDMapperRenameCallback
    {
        String poolid;
        
        CacheCallback(String poolid)
        {
            this.poolid = poolid;
        }
        
        public void rename(String oldExternalID, String newExternalID)
        {
            cacheRenameExternalID(poolid, oldExternalID, newExternalID);
        }
    }
}
