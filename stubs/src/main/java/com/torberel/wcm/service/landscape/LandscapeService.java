// Stand-in for the runtime's landscape service (the server runtime is not part of this code base).
// It reads the landscape from its service settings (services.properties, ID.ATTRIBUTE):
//   cluster = true|false (default false), clusterCachingTimeout = ms (default 120000)
//   localSystem = id of the system this program runs on (default "local")
//   systems = comma-separated system ids; system.ID.type = type; system.ID.NAME = property NAME
//   credentials.TYPE = comma-separated credential names of systems of that type;
//   credential.NAME.PROPERTY = value
package com.torberel.wcm.service.landscape;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.AbstractService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LandscapeService extends AbstractService implements ILandscapeService, ISystemFactory, ICredentialsFactory
{
    private Properties settings = new Properties();
    private final Map systems = new HashMap();

    protected void startUp() throws WcmException
    {
        settings = convertConfigToProperties(config);
        systems.clear();
        for (Iterator i = names(settings.getProperty("systems", "")).iterator(); i.hasNext();)
        {
            String id = (String) i.next();
            systems.put(id, new LandscapeSystem(id, subset(settings, "system." + id + ".")));
        }
        String local = settings.getProperty("localSystem", "local");
        if (!systems.containsKey(local))
        {
            systems.put(local, new LandscapeSystem(local, new Properties()));
        }
    }

    public ISystemFactory getSystemFactory()
    {
        return this;
    }

    public boolean isClusterInstallation()
    {
        return "true".equalsIgnoreCase(settings.getProperty("cluster", "false").trim());
    }

    public long getClusterCachingTimeout()
    {
        return Long.parseLong(settings.getProperty("clusterCachingTimeout", "120000").trim());
    }

    public ISystem getSystem(String id)
    {
        return (ISystem) systems.get(id);
    }

    public ISystem getLocalSystem()
    {
        return getSystem(settings.getProperty("localSystem", "local"));
    }

    public ISystemList getEmptySystemList()
    {
        return new SystemList();
    }

    public ICredentialsFactory getCredentialsFactory()
    {
        return this;
    }

    public ICredentialList getCredentials(String systemType)
    {
        final List list = new ArrayList();
        if (systemType != null)
        {
            for (Iterator i = names(settings.getProperty("credentials." + systemType, "")).iterator(); i.hasNext();)
            {
                String name = (String) i.next();
                list.add(new Credential(name, subset(settings, "credential." + name + ".")));
            }
        }
        return new ICredentialList()
        {
            public ICredentialListIterator iterator()
            {
                final Iterator i = list.iterator();
                return new ICredentialListIterator()
                {
                    public boolean hasNext()
                    {
                        return i.hasNext();
                    }

                    public ICredential next()
                    {
                        return (ICredential) i.next();
                    }
                };
            }
        };
    }

    private static List names(String list)
    {
        List result = new ArrayList();
        for (StringTokenizer st = new StringTokenizer(list, ","); st.hasMoreTokens();)
        {
            String name = st.nextToken().trim();
            if (name.length() > 0) result.add(name);
        }
        return result;
    }

    private static Properties subset(Properties props, String prefix)
    {
        Properties result = new Properties();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) result.setProperty(key.substring(prefix.length()), props.getProperty(key));
        }
        return result;
    }

    private static final class LandscapeSystem implements ISystem
    {
        private final String id;
        private final Properties props;

        LandscapeSystem(String id, Properties props)
        {
            this.id = id;
            this.props = props;
        }

        public String getId()
        {
            return id;
        }

        public String getType()
        {
            return props.getProperty("type");
        }

        public String getProperty(String name)
        {
            return props.getProperty(name);
        }

        public String toString()
        {
            return "System[" + id + "]";
        }
    }

    private static final class SystemList implements ISystemList
    {
        private final List list = new ArrayList();

        public int size()
        {
            return list.size();
        }

        public boolean add(ISystem system)
        {
            return list.add(system);
        }
    }

    private static final class Credential implements ICredential
    {
        private final String name;
        private final Properties props;

        Credential(String name, Properties props)
        {
            this.name = name;
            this.props = props;
        }

        public String getName()
        {
            return name;
        }

        public Enumeration getPropertyNames()
        {
            return props.propertyNames();
        }

        public String getProperty(String name)
        {
            return props.getProperty(name);
        }
    }
}
