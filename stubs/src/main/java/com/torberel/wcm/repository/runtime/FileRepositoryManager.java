// Stand-in for a repository manager of the repository runtime (the server runtime is not part of
// this code base): keeps the resources below its prefix in a folder on disk. A collection is a
// folder, a resource a file; the properties, link target and locks of an entry NAME are kept in
// the files .meta/NAME.properties and .meta/NAME.lock beside it. The folder is the attribute
// "root", else the manager id below the folder named by the system property wcm.repository.root
// (default: wcm-repository in java.io.tmpdir).
package com.torberel.wcm.repository.runtime;

import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ComponentStateHandler;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.IConfigurable;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.component.IStartable;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.IOErrorException;
import com.torberel.wcm.repository.InvalidNameException;
import com.torberel.wcm.repository.NameInfo;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.manager.IResourceEventBroker;
import com.torberel.wcm.repository.manager.ISecurityManager;
import com.torberel.wcm.repository.manager.ResourceEvent;
import com.torberel.wcm.util.events.EventList;
import com.torberel.wcm.util.events.IEventList;
import com.torberel.wcm.util.events.IEventSender;
import com.torberel.wcm.util.uri.RID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public class FileRepositoryManager implements IRepositoryManager, IEventSender, IComponent, IConfigurable, IStartable, ILifecycleInfo
{
    public static final String ROOT_PROPERTY = "wcm.repository.root";

    static final String META = ".meta";

    private static final Location log = Location.getLocation(FileRepositoryManager.class);

    private final ComponentStateHandler stateHandler = new ComponentStateHandler(this);
    private final ResourceEventBroker broker = new ResourceEventBroker();
    private final EventList events = new EventList();
    private final Properties config = new Properties();
    private final NameInfo nameInfo = new NameInfo(new char[0], new char[0], 0, 0);
    private String id;
    private String prefix;
    private File root;

    public FileRepositoryManager()
    {
        int[] types = { ResourceEvent.CREATE_CHILD, ResourceEvent.CREATE_COLLECTION, ResourceEvent.CREATE_LINK,
                ResourceEvent.SET, ResourceEvent.PROPERTY_SET, ResourceEvent.PROPERTY_DELETE, ResourceEvent.DELETE,
                ResourceEvent.COPY, ResourceEvent.MOVE, ResourceEvent.RENAME, ResourceEvent.LOCK, ResourceEvent.UNLOCK };
        for (int i = 0; i < types.length; i++)
        {
            events.add(new ResourceEvent(types[i], null));
        }
    }

    public void configure(IConfiguration configuration) throws ConfigurationException
    {
        stateHandler.preConfigure();
        try
        {
            id = configuration.getAttribute("name");
            prefix = new RID(configuration.getAttribute("prefix")).removeTrailingSlash().getPath();
            String dir = configuration.getAttribute("root", null);
            if (dir == null)
            {
                String base = System.getProperty(ROOT_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "wcm-repository").getPath());
                root = new File(base, id);
            }
            else
            {
                root = new File(dir);
            }
            String[] names = configuration.getAttributeNames();
            for (int i = 0; i < names.length; i++)
            {
                config.setProperty(names[i], configuration.getAttribute(names[i], ""));
            }
        }
        catch (ConfigurationException x)
        {
            throw stateHandler.postConfigure(x);
        }
        stateHandler.postConfigure();
    }

    public void start() throws StartupException
    {
        stateHandler.preStart();
        root.mkdirs();
        if (!root.isDirectory())
        {
            throw stateHandler.postStart(new StartupException("repository " + id + ": can't create folder " + root));
        }
        try
        {
            broker.register(this);
        }
        catch (WcmException x)
        {
            throw stateHandler.postStart(x);
        }
        stateHandler.postStart();
    }

    public void stop()
    {
        stateHandler.preStop();
        stateHandler.postStop();
    }

    public ComponentState getState()
    {
        return stateHandler.getState();
    }

    public ConfigurationException getLastConfigurationException()
    {
        return stateHandler.getLastConfigurationException();
    }

    public StartupException getStartupException()
    {
        return stateHandler.getStartupException();
    }

    public Date getCreationDate()
    {
        return stateHandler.getCreationDate();
    }

    public Date getLastReconfigurationDate()
    {
        return stateHandler.getLastReconfigurationDate();
    }

    public Date getNextAutoRestartDate()
    {
        return stateHandler.getNextAutoRestartDate();
    }

    public String getID()
    {
        return id;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public IResourceEventBroker getEventBroker()
    {
        return broker;
    }

    /** This runtime keeps no permissions: everything is allowed. */
    public ISecurityManager getSecurityManager(IResource resource) throws ResourceException
    {
        return null;
    }

    public Properties getConfig()
    {
        return (Properties) config.clone();
    }

    public IEventList getEvents()
    {
        return events;
    }


    File file(RID rid)
    {
        String path = rid.removeTrailingSlash().getPath();
        String rel = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        return rel.length() == 0 ? root : new File(root, rel);
    }

    File metaFile(RID rid, String suffix)
    {
        File f = file(rid);
        if (f.equals(root))
        {
            return new File(new File(root, META), suffix);
        }
        return new File(new File(f.getParentFile(), META), f.getName() + suffix);
    }

    /** A new name (of a created or renamed entry) must pass the repository's name rules. */
    void checkName(String name, IResource resource) throws InvalidNameException
    {
        nameInfo.checkName(name, resource);
    }

    /** A "." or ".." segment would lead to another entry, or out of the folder. */
    void checkPath(RID rid) throws InvalidNameException
    {
        String[] segments = rid.getPath().split("/");
        for (int i = 0; i < segments.length; i++)
        {
            if (segments[i].equals(".") || segments[i].equals("..")) throw new InvalidNameException("Invalid name: \"" + segments[i] + "\" in " + rid, nameInfo);
        }
    }

    /** The resource at rid, null if there is none. */
    public IResource lookup(RID rid, IResourceContext context) throws InvalidNameException
    {
        RID r = rid.removeTrailingSlash();
        checkPath(r);
        File f = file(r);
        if (!f.exists() || META.equals(f.getName()))
        {
            return null;
        }
        return f.isDirectory() ? new FileCollection(this, r, context) : new FileResource(this, r, context);
    }

    synchronized Properties load(File f, RID rid) throws ResourceException
    {
        Properties p = new Properties();
        if (!f.exists())
        {
            return p;
        }
        try
        {
            InputStream in = new FileInputStream(f);
            try
            {
                p.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException x)
        {
            throw new IOErrorException("can't read " + f, x, rid);
        }
        return p;
    }

    synchronized void store(File f, Properties p, RID rid) throws ResourceException
    {
        try
        {
            if (p.isEmpty())
            {
                f.delete();
                return;
            }
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            try
            {
                p.store(out, null);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException x)
        {
            throw new IOErrorException("can't write " + f, x, rid);
        }
    }

    static String userId(IResourceContext context)
    {
        IUser user = context == null ? null : context.getUser();
        return user == null ? null : user.getId();
    }

    /** Sends a resource event through this manager's broker; a failing receiver is only logged. */
    void send(int type, IResource resource, Object param)
    {
        try
        {
            broker.send(new ResourceEvent(resource, type, param), this);
        }
        catch (WcmException x)
        {
            log.errorT("send(" + type + ") failed for " + resource + ": " + x.getMessage());
        }
    }

    public String toString()
    {
        return "FileRepositoryManager[" + id + ", " + prefix + ", " + root + "]";
    }
}
