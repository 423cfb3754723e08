// Stand-in for the manager factory of the repository runtime (the server runtime is not part of
// this code base): knows every repository manager the component runtime has added, and enters
// the repository services each one offers (its attribute "services") in CmRegistry.
package com.torberel.wcm.repository.runtime;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.component.ComponentEvent;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.crt.component.IComponentListener;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.filter.AbstractFilterManager;
import com.torberel.wcm.repository.manager.IManagerFactory;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.util.uri.RID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ManagerFactory implements IManagerFactory, IComponentListener
{
    private static final Location log = Location.getLocation(ManagerFactory.class);

    /** component uri -> IRepositoryManager */
    private final Map managers = new LinkedHashMap();

    public synchronized void notify(ComponentEvent event)
    {
        if (!IRepositoryManager.class.isAssignableFrom(event.getComponentClass())) return;
        if (event.getType().equals(ComponentEvent.Type.COMPONENT_REMOVED))
        {
            managers.remove(event.getComponentUri());
            return;
        }
        try
        {
            IRepositoryManager manager = (IRepositoryManager) CrtSystem.getInstance().lookupComponentByUri(event.getComponentUri());
            managers.put(event.getComponentUri(), manager);
            // the repository services the manager offers (a service that fails there takes
            // itself off while it starts)
            StringTokenizer services = new StringTokenizer(manager.getConfig().getProperty(AbstractFilterManager.CFG.MANAGER_SERVICES_KEY, ""), ",");
            while (services.hasMoreTokens())
            {
                CmRegistry.getInstance().updateRepository(manager.getID(), services.nextToken().trim(), true);
            }
        }
        catch (ComponentException x)
        {
            log.errorT("repository manager " + event.getComponentUri() + " not found: " + x.getMessage());
        }
    }

    public synchronized IRepositoryManager getRepositoryManager(String id) throws ResourceException
    {
        for (Iterator it = managers.values().iterator(); it.hasNext();)
        {
            IRepositoryManager m = (IRepositoryManager) it.next();
            if (id.equals(m.getID())) return m;
        }
        return null;
    }

    /** The manager with the longest prefix that holds the RID. */
    public synchronized IRepositoryManager getRepositoryManager(RID rid) throws ResourceException
    {
        String path = rid.removeTrailingSlash().getPath();
        IRepositoryManager found = null;
        for (Iterator it = managers.values().iterator(); it.hasNext();)
        {
            IRepositoryManager m = (IRepositoryManager) it.next();
            String prefix = m.getPrefix();
            if (prefix == null) continue;
            if (path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"))
            {
                if (found == null || prefix.length() > found.getPrefix().length()) found = m;
            }
        }
        return found;
    }

    public synchronized Collection getAllRepositoryManagers() throws ResourceException
    {
        return new ArrayList(managers.values());
    }
}
