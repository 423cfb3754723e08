// Stand-in for the repository runtime's registry (the server runtime is not part of this code
// base): keeps the system properties of the filter managers and which repository services each
// repository manager offers. Filter managers and repository services update it by reflection.
package com.torberel.wcm.repository.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmRegistry
{
    private static CmRegistry instance;

    /** filter manager id -> CmFilterProperties */
    private final Map filters = new HashMap();

    /** repository manager id -> list of repository service ids */
    private final Map repositoryServices = new HashMap();

    public static synchronized CmRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new CmRegistry();
        }
        return instance;
    }

    public synchronized void updateFilter(String id, CmFilterProperties properties)
    {
        filters.put(id, properties);
    }

    public synchronized CmFilterProperties getFilterProperties(String id)
    {
        return (CmFilterProperties) filters.get(id);
    }

    /**
     * Adds (addOrRemove true) or removes the repository service serviceID at the repository
     * manager id.
     */
    public synchronized void updateRepository(String id, String serviceID, boolean addOrRemove)
    {
        List ids = (List) repositoryServices.get(id);
        if (ids == null)
        {
            ids = new ArrayList();
            repositoryServices.put(id, ids);
        }
        if (addOrRemove)
        {
            if (!ids.contains(serviceID)) ids.add(serviceID);
        }
        else
        {
            ids.remove(serviceID);
        }
    }

    public synchronized List getRepositoryServiceIDs(String id)
    {
        List ids = (List) repositoryServices.get(id);
        return ids == null ? new ArrayList() : new ArrayList(ids);
    }
}
