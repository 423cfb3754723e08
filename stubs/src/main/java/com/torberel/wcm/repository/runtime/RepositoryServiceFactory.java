// Stand-in for the service factory of the repository runtime (the server runtime is not part of
// this code base): knows every repository service the component runtime has added and offers
// it at the repository managers CmRegistry assigns it to; the global services come from the
// project's ServiceFactory, the one registry of services.
package com.torberel.wcm.repository.runtime;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.component.ComponentEvent;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.crt.component.IComponentListener;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.service.IRepositoryService;
import com.torberel.wcm.repository.service.IRepositoryServiceFactory;
import com.torberel.wcm.service.IService;
import com.torberel.wcm.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RepositoryServiceFactory implements IRepositoryServiceFactory, IComponentListener
{
    private static final Location log = Location.getLocation(RepositoryServiceFactory.class);

    /** component uri -> IRepositoryService */
    private final Map repositoryServices = new LinkedHashMap();

    public synchronized void notify(ComponentEvent event)
    {
        if (!IRepositoryService.class.isAssignableFrom(event.getComponentClass())) return;
        if (event.getType().equals(ComponentEvent.Type.COMPONENT_REMOVED))
        {
            repositoryServices.remove(event.getComponentUri());
            return;
        }
        try
        {
            repositoryServices.put(event.getComponentUri(), CrtSystem.getInstance().lookupComponentByUri(event.getComponentUri()));
        }
        catch (ComponentException x)
        {
            log.errorT("repository service " + event.getComponentUri() + " not found: " + x.getMessage());
        }
    }

    public Collection getAllRepositoryServices(IRepositoryManager manager) throws ResourceException
    {
        List services = new ArrayList();
        for (Iterator it = CmRegistry.getInstance().getRepositoryServiceIDs(manager.getID()).iterator(); it.hasNext();)
        {
            IRepositoryService s = getRepositoryService((String) it.next());
            if (s != null) services.add(s);
        }
        return services;
    }

    public IRepositoryService getRepositoryService(IRepositoryManager manager, String type) throws ResourceException
    {
        for (Iterator it = getAllRepositoryServices(manager).iterator(); it.hasNext();)
        {
            IRepositoryService s = (IRepositoryService) it.next();
            if (type.equals(s.getServiceType())) return s;
        }
        return null;
    }

    public boolean isRepositoryServiceAvailable(IRepositoryManager manager, String type) throws ResourceException
    {
        return getRepositoryService(manager, type) != null;
    }

    public Collection getAllRepositoryServices(IResource resource) throws ResourceException
    {
        return getAllRepositoryServices(resource.getRepositoryManager());
    }

    public IRepositoryService getRepositoryService(IResource resource, String type) throws ResourceException
    {
        return getRepositoryService(resource.getRepositoryManager(), type);
    }

    public boolean isRepositoryServiceAvailable(IResource resource, String type) throws ResourceException
    {
        return isRepositoryServiceAvailable(resource.getRepositoryManager(), type);
    }

    public synchronized IRepositoryService getRepositoryService(String id) throws ResourceException
    {
        for (Iterator it = repositoryServices.values().iterator(); it.hasNext();)
        {
            IRepositoryService s = (IRepositoryService) it.next();
            if (id.equals(s.getID())) return s;
        }
        return null;
    }

    public IService getService(String id) throws ResourceException
    {
        try
        {
            return ServiceFactory.getInstance().getService(id);
        }
        catch (WcmException x)
        {
            throw new ResourceException(x.getMessage(), x);
        }
    }

    public Collection getAllServices() throws ResourceException
    {
        try
        {
            return ServiceFactory.getInstance().getAllServices();
        }
        catch (WcmException x)
        {
            throw new ResourceException(x.getMessage(), x);
        }
    }
}
