/*
 * Keeps control-status objects under generated string IDs so callers can register one, look it up
 * later by its ID and delete it. One shared instance is created lazily through a holder class. Its
 * constructor runs initialize, which decides once whether entries go to a configured cache or, in
 * protected mode, to an internal HashMap. Each later call checks that mode flag first and then
 * uses only the matching store. Store failures are wrapped in ControlStatusException, except in
 * the cache listing, which only logs them.
 */
package com.torberel.wcm.util.controlstatus;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.util.cache.CacheEntryList;
import com.torberel.wcm.util.cache.CacheEntryListIterator;
import com.torberel.wcm.util.cache.CacheException;
import com.torberel.wcm.util.cache.CacheFactory;
import com.torberel.wcm.util.cache.ICache;
import com.torberel.wcm.util.cache.ICacheEntry;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uuid.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ControlStatusService {
    private static ControlStatusService instance = null;
    /**
     * Cache chosen in initialize; it is consulted only when protected mode is off, which happens
     * only after a non-null cache was obtained.
     */
    private ICache cache = null;

    /**
     * Fallback store used in protected mode, mapping generated IDs to statuses. Access is guarded
     * by this object's monitor, which the synchronized add and delete methods also hold.
     */
    private HashMap map = new HashMap();

    public static final String CSS = "ControlStatusService";
    public static final String CACHE = "cache";

    private Location log = Location.getLocation(ControlStatusService.class);

    /**
     * Set only by initialize, when no usable cache is found or an exception occurs; it stays false
     * only if a cache was obtained.
     */
    private boolean protecedMode = false;

    /**
     * Limit for the fallback map: addControlStatus clears the map when it already holds more than
     * 2000 entries, so with 2001 stored the next add empties it and leaves only the new entry.
     */
    public static final int MAX_SIZE = 2000;

    private ControlStatusService() {
        initialize();
    }

    public static ControlStatusService getInstance() {
        return ServiceHolder.instance;
    }

    /**
     * The field is built the first time getInstance reads it, and JVM class initialization runs
     * that construction once even when callers race.
     */
    private static class ServiceHolder {
        static final ControlStatusService instance = new ControlStatusService();
    }

    /**
     * Returns null for a null ID or an unknown ID; any failure of the store, including a failed
     * cast of the stored object, is rethrown as ControlStatusException.
     */
    public IControlStatus getControlStatus(String id)
            throws ControlStatusException {
        try {
            IControlStatus ret = null;
            if (id != null) {
                if (protecedMode) {
                    // Locks the same monitor as addControlStatus and deleteControlStatus, so a
                    // read never overlaps a put, clear or remove on the HashMap.
                    synchronized (this) {
                        ret = (IControlStatus) map.get(id);
                    }
                } else {
                    ICacheEntry entry = cache.getEntry(id);
                    if (entry != null)
                        ret = (IControlStatus) entry.getObject();

                }
            }

            if (((LogController) log).beDebug()) {
                log.debugT("Retrieve entry <" + ret
                        + " > for the given key <" + id + ">");
            }
            return ret;
        } catch (Exception ex) {
            throw new ControlStatusException(ex);
        }
    }

    /**
     * Builds a listing of the cache for display: each entry becomes a read-only Field whose
     * identifier is the cache key, whose value is the stored object's toString, and whose label
     * and tooltip are both the key, with no validator. In protected mode the list comes back
     * empty; if reading the cache throws CacheException, the error is logged and the fields
     * gathered so far are returned.
     */
    public List getCacheEntries(Locale locale) {
        List ret = new ArrayList();
        if (protecedMode) {
            log.errorT(
                    "Service is running in protected mode - no cache overview available");
        } else {
            try {
                CacheEntryList entries = cache.elements();
                CacheEntryListIterator iter = entries.iterator();
                ICacheEntry tmp;
                while (iter.hasNext()) {
                    tmp = iter.next();
                    ret.add(new Field(new FieldIdentifier(tmp.getKey()),
                            tmp.getObject().toString(),
                            new MetaInfoMap(tmp.getKey()), true, null, locale));
                }
                return ret;
            } catch (CacheException e) {
                log.errorT("Could not read out cache entries "
                        + LoggingFormatter.extractCallstack(e));
            }
        }
        return ret;
    }

    /**
     * Assigns a fresh UUID string as the status's ID before storing it, so the returned ID equals
     * status.getID(). Synchronized so that the size check, clear and put on the fallback map run
     * as one step. A null status fails at setID and surfaces as ControlStatusException.
     */
    public synchronized String addControlStatus(IControlStatus status)
            throws ControlStatusException {

        try {
            String id = new UUID().toString();

            status.setID(id);

            if (protecedMode) {
                log.errorT("addControlStatus(124)",
                        "No cache available for Service - adding entry to internal HashMap");
                if (map.size() > MAX_SIZE) {
                    map.clear();
                    log.errorT("addControlStatus(127)",
                            "The internal persistence was becoming too big - deleting all entries");
                }
                map.put(id, status);
            } else {
                cache.addEntry(id, status);
            }

            if (((LogController) log).beDebug()) {
                log.debugT("Added status <" + status + "> with key <" + id
                        + ">");
            }
            return id;
        } catch (Exception ex) {
            throw new ControlStatusException(ex);
        }
    }

    /**
     * Returns true only when an entry was removed under the ID; an unknown ID gives false rather
     * than an exception.
     */
    public synchronized boolean deleteControlStatus(String id)
            throws ControlStatusException {
        try {
            boolean ret = false;
            if (protecedMode) {
                ret = (map.remove(id) != null);
            } else {
                ret = cache.removeEntry(id);
            }

            if (((LogController) log).beDebug()) {
                if (ret) {
                    log.debugT("Deleted entry with key <" + id + ">");
                } else {
                    log.debugT(
                            "Did not delete an entry, because no entry was found for given key <"
                                    + id + ">");
                }
            }
            return ret;
        } catch (Exception ex) {
            throw new ControlStatusException(ex);
        }
    }

    /**
     * Checks in order for a plugin configuration for this service, then its cache property, then a
     * cache of that ID in CacheFactory; the first missing link switches to protected mode and
     * stops. Any exception along the way also switches to protected mode, so it does not reach the
     * constructor's caller.
     */
    private void initialize() {
        try {
            ConfigurationProxy cfp = ConfigurationProxy.getInstance();

            IConfigurable config = cfp.getPluginConfigurable(
                    "/cm/utilities/control_status", CSS);

            if (config == null) {
                log.errorT("initialize(179)",
                        "No configuration available for Service - running in protected mode with less stability and performance");

                protecedMode = true;
                return;
            }

            String cacheID = config.getPropertyValue(CACHE);
            if (cacheID == null) {
                log.errorT("initialize(185)",
                        "No cache configured for Service - running in protected mode with less stability and performance");

                protecedMode = true;
                return;
            }
            cache = CacheFactory.getInstance().getCache(cacheID);
            if (cache == null) {
                log.errorT("initialize(191)",
                        "No cache with ID < "
                                + cacheID
                                + " > configured in CacheService - running in protected mode with less stability and performance");

                protecedMode = true;
                return;
            }
            log.infoT("initialize(195)",
                    "Service properly instantiated - using cache < " + cacheID
                            + ">");

        } catch (Exception e) {
            protecedMode = true;
            log.errorT("initialize(199)",
                    "Exception when trying to instantiate cache - service is running in proteced mode - "
                            + LoggingFormatter.extractCallstack(e));
        }
    }
}
