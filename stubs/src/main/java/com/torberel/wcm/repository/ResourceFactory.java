// Stand-in for the entry point of the repository runtime (the server runtime is not part of this
// code base). On first use it starts, through the component runtime, the repository managers,
// repository services and filter managers named in the settings file
// com/torberel/wcm/repository/runtime/cm.properties (every copy on the class path is read):
//   repository_managers / repository_services / filters = comma-separated component ids
//   ID.class = component class, ID.ATTRIBUTE = configuration attribute (name defaults to ID)
// A repository manager offers the repository services its attribute "services" names.
package com.torberel.wcm.repository;

import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.component.ComponentContainer;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.repository.batch.IResourceBatch;
import com.torberel.wcm.repository.filter.IFilterFactory;
import com.torberel.wcm.repository.manager.IManagerFactory;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.manager.OverallResourceEventBroker;
import com.torberel.wcm.repository.runtime.FileRepositoryManager;
import com.torberel.wcm.repository.runtime.ManagerFactory;
import com.torberel.wcm.repository.runtime.RepositoryServiceFactory;
import com.torberel.wcm.repository.service.IRepositoryServiceFactory;
import com.torberel.wcm.service.ServiceFactory;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IUriIterator;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResourceFactory implements IResourceFactory
{
    public static final String SETTINGS = "com/torberel/wcm/repository/runtime/cm.properties";

    /** The service user of getServiceContext(). */
    private static final String SERVICE_USER = "cmadmin_service";

    private static final String[] LISTS = { "repository_managers", "repository_services", "filters" };

    private static final Location log = Location.getLocation(ResourceFactory.class);

    private static ResourceFactory instance;

    private final ManagerFactory managerFactory = new ManagerFactory();
    private final ComponentContainer managers = new ComponentContainer("/cm/repository_managers");
    private final ComponentContainer repositoryServices = new ComponentContainer("/cm/repository_services");
    private final ComponentContainer filters = new ComponentContainer("/cm/filters");
    private final RepositoryServiceFactory serviceFactory = new RepositoryServiceFactory();

    private ResourceFactory()
    {
    }

    public static IResourceFactory getInstance() throws ResourceException
    {
        // The global services start first: starting a global service looks up this factory and
        // starting a repository service looks up the global ones, so the two always start in
        // this order and on one thread.
        ServiceFactory.getInstance();
        synchronized (ResourceFactory.class)
        {
            if (instance == null)
            {
                instance = new ResourceFactory();
                instance.start();
            }
            return instance;
        }
    }

    private void start()
    {
        Properties settings = loadSettings();
        CrtSystem.getInstance().addComponentListener(managerFactory);
        CrtSystem.getInstance().addComponentListener(serviceFactory);
        addComponents(managers, settings, "repository_managers");
        CrtSystem.getInstance().addComponentListener(OverallResourceEventBroker.getInstance());
        addComponents(repositoryServices, settings, "repository_services");
        addComponents(filters, settings, "filters");
    }

    private static Properties loadSettings()
    {
        Properties settings = new Properties();
        try
        {
            Enumeration urls = ResourceFactory.class.getClassLoader().getResources(SETTINGS);
            while (urls.hasMoreElements())
            {
                Properties p = new Properties();
                InputStream in = ((java.net.URL) urls.nextElement()).openStream();
                try
                {
                    p.load(in);
                }
                finally
                {
                    in.close();
                }
                for (int i = 0; i < LISTS.length; i++)
                {
                    String more = p.getProperty(LISTS[i]);
                    String have = settings.getProperty(LISTS[i]);
                    if (more != null) p.setProperty(LISTS[i], have == null ? more : have + "," + more);
                }
                settings.putAll(p);
            }
        }
        catch (java.io.IOException x)
        {
            log.errorT("can't read " + SETTINGS + ": " + x);
        }
        return settings;
    }

    private static java.util.List ids(Properties settings, String key)
    {
        java.util.List ids = new java.util.ArrayList();
        StringTokenizer st = new StringTokenizer(settings.getProperty(key, ""), ",");
        while (st.hasMoreTokens())
        {
            String id = st.nextToken().trim();
            if (id.length() > 0) ids.add(id);
        }
        return ids;
    }

    private static void addComponents(ComponentContainer container, Properties settings, String list)
    {
        for (Iterator it = ids(settings, list).iterator(); it.hasNext();)
        {
            String id = (String) it.next();
            Properties attributes = new Properties();
            attributes.setProperty("name", id);
            for (Iterator keys = settings.entrySet().iterator(); keys.hasNext();)
            {
                Map.Entry e = (Map.Entry) keys.next();
                String key = (String) e.getKey();
                if (key.startsWith(id + ".") && !key.equals(id + ".class"))
                {
                    attributes.setProperty(key.substring(id.length() + 1), (String) e.getValue());
                }
            }
            try
            {
                container.addChild(id, settings.getProperty(id + ".class"),
                        new DefaultConfiguration(SETTINGS + "#" + id, attributes), null, null);
            }
            catch (ComponentException x)
            {
                log.errorT("component " + id + " not added: " + x.getMessage());
            }
        }
    }

    // resources

    public IResource getResource(URI uri, IResourceContext resourceContext) throws ResourceException, AuthorizationRequiredException
    {
        return getResource(RID.getRID(uri.toString()), resourceContext);
    }

    public IResource getResource(URI uri, IResourceContext resourceContext, boolean overwrite) throws ResourceException, AuthorizationRequiredException
    {
        return getResource(uri, resourceContext);
    }

    /** The resource, null if there is none. */
    public IResource getResource(RID rid, IResourceContext resourceContext) throws ResourceException
    {
        IRepositoryManager manager = managerFactory.getRepositoryManager(rid);
        if (!(manager instanceof FileRepositoryManager)) return null;
        return ((FileRepositoryManager) manager).lookup(rid, resourceContext);
    }

    public Object getObject(RID rid, IResourceContext resourceContext, Class manInterf) throws ResourceException
    {
        throw new NotSupportedException("getObject", rid);
    }

    public IResource getResource(RID rid, IResourceContext resourceContext, boolean readAllProps) throws ResourceException
    {
        return getResource(rid, resourceContext);
    }

    public IResource getResource(RID rid, boolean readAllProps, IResourceContext resourceContext) throws ResourceException
    {
        return getResource(rid, resourceContext);
    }

    public IResourceList getResources(IUriList uriList, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException
    {
        IResourceList list = new ResourceList();
        for (IUriIterator it = uriList.listIterator(); it.hasNext();)
        {
            add(list, RID.getRID(it.next().toString()), errors, resourceContext);
        }
        return list;
    }

    /** The existing resources of the list; a missing one is appended to errors (if given). */
    public IResourceList getResources(IRidList ridList, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException
    {
        IResourceList list = new ResourceList();
        for (IRidIterator it = ridList.listIterator(); it.hasNext();)
        {
            add(list, it.next(), errors, resourceContext);
        }
        return list;
    }

    private void add(IResourceList list, RID rid, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException
    {
        IResource resource = getResource(rid, resourceContext);
        if (resource != null) list.add(resource);
        else if (errors != null) errors.append(new ResourceNotFoundException(rid));
    }

    public IResourceList getResources(IRidList ridList, ResourceErrors errors, String[] requestedProps, IResourceContext resourceContext) throws ResourceException
    {
        return getResources(ridList, errors, resourceContext);
    }

    public IResourceList getResources(IRidList ridList, Map overwriteMap, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException
    {
        return getResources(ridList, errors, resourceContext);
    }

    public IResourceList getResources(IRidList ridList, Map overwriteMap, ResourceErrors errors, String[] requestedProps, IResourceContext resourceContext) throws ResourceException
    {
        return getResources(ridList, errors, resourceContext);
    }

    public boolean checkExistence(URI uri, IResourceContext resourceContext) throws ResourceException, AuthorizationRequiredException
    {
        return getResource(uri, resourceContext) != null;
    }

    public boolean checkExistence(RID rid, IResourceContext resourceContext) throws ResourceException, AuthorizationRequiredException
    {
        return getResource(rid, resourceContext) != null;
    }

    // factories

    public IRepositoryServiceFactory getServiceFactory() throws ResourceException
    {
        return serviceFactory;
    }

    public IManagerFactory getManagerFactory() throws ResourceException
    {
        return managerFactory;
    }

    public IFilterFactory getFilterFactory() throws ResourceException
    {
        throw new NotSupportedException("filter factory");
    }

    public IArchivingFactory getArchivingFactory() throws ResourceException
    {
        throw new NotSupportedException("archiving");
    }

    // contexts of service users

    public IResourceContext getServiceContext() throws ResourceException
    {
        return getServiceContext(SERVICE_USER);
    }

    public IResourceContext getServiceContext(String domain) throws ResourceException
    {
        return new ResourceContext(serviceUser(domain));
    }

    public IResourceContext getServiceContextUME(String domain) throws ResourceException
    {
        return ResourceContext.getInstance(serviceUser(domain).getUMEUser());
    }

    private static IUser serviceUser(String id) throws ResourceException
    {
        try
        {
            return WPUMFactory.getServiceUserFactory().getServiceUser(id);
        }
        catch (UserManagementException x)
        {
            throw new ResourceException("no service user " + id, x);
        }
    }

    public IResourceBatch getResourceBatch(IResourceList resList)
    {
        throw new UnsupportedOperationException("resource batches");
    }
}
