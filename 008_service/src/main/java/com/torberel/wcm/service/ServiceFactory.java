package com.torberel.wcm.service;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.component.ComponentContainer;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The registry of the global services. On first use it has the component runtime create,
 * configure and start the services named in the settings file SETTINGS (every copy on the class
 * path is read, in class path order):
 * <pre>
 *   services = comma-separated service ids, in start order
 *   ID.class = service class, ID.ATTRIBUTE = configuration attribute (name defaults to ID)
 * </pre>
 * A service whose class is missing or whose start fails is logged and not handed out.
 */
public class ServiceFactory implements IServiceFactory
{
    public static final String SETTINGS = "com/torberel/wcm/service/services.properties";

    private static Location log = Location.getLocation(ServiceFactory.class);

    private static ServiceFactory instance;

    private final ComponentContainer services = new ComponentContainer("/services");

    private ServiceFactory()
    {
    }

    public static synchronized IServiceFactory getInstance()
    {
        // The instance is published before the services start, so a service that looks up
        // another one while it starts finds the services started before it.
        if (instance == null)
        {
            instance = new ServiceFactory();
            instance.startServices();
        }
        return instance;
    }

    private void startServices()
    {
        Properties settings = new Properties();
        String ids = "";
        try
        {
            Enumeration urls = ServiceFactory.class.getClassLoader().getResources(SETTINGS);
            while (urls.hasMoreElements())
            {
                Properties p = new Properties();
                InputStream in = ((URL) urls.nextElement()).openStream();
                try
                {
                    p.load(in);
                }
                finally
                {
                    in.close();
                }
                ids = ids + "," + p.getProperty("services", "");
                settings.putAll(p);
            }
        }
        catch (IOException x)
        {
            log.errorT("startServices()", "can't read " + SETTINGS + ": " + x);
        }
        StringTokenizer st = new StringTokenizer(ids, ",");
        while (st.hasMoreTokens())
        {
            String id = st.nextToken().trim();
            if (id.length() == 0 || services.hasComponent(id)) continue;
            Properties attributes = new Properties();
            attributes.setProperty(AbstractService.CONFIG_ATTRIBUTE_NAME.ID, id);
            for (Iterator it = settings.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                String key = (String) e.getKey();
                if (key.startsWith(id + ".") && !key.equals(id + ".class"))
                {
                    attributes.setProperty(key.substring(id.length() + 1), (String) e.getValue());
                }
            }
            try
            {
                services.addChild(id, settings.getProperty(id + ".class"), new DefaultConfiguration(SETTINGS + "#" + id, attributes), null, null);
            }
            catch (ComponentException x)
            {
                log.errorT("startServices()", "service " + id + " not added: " + x.getMessage());
            }
        }
    }

    /**
     * The running service with this id, null if there is none.
     */
    public IService getService(String serviceId) throws WcmException
    {
        if (!services.hasComponent(serviceId))
        {
            return null;
        }
        try
        {
            IComponent service = services.lookupComponent(serviceId);
            if (service instanceof ILifecycleInfo && !ComponentState.RUNNING.equals(((ILifecycleInfo) service).getState()))
            {
                return null;
            }
            return (IService) service;
        }
        catch (ComponentException x)
        {
            throw new WcmException(x);
        }
    }

    public boolean isAvailable(String serviceId) throws WcmException
    {
        return getService(serviceId) != null;
    }

    public Collection getAllServices() throws WcmException
    {
        List all = new ArrayList();
        String[] ids = services.listComponentKeys();
        for (int i = 0; i < ids.length; i++)
        {
            IService service = getService(ids[i]);
            if (service != null)
            {
                all.add(service);
            }
        }
        return all;
    }

    /** Services are shared; nothing to give back. */
    public void releaseService(IService service) throws WcmException
    {
    }
}
