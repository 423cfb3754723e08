/*
 * Base class for services that drives a fixed lifecycle. configure reads the name and description
 * from an IConfiguration; start registers the service with a monitor service found by reflection
 * and then runs startUpImpl; stop runs shutDownImpl. Each of these final methods brackets its work
 * with pre and post calls on one shared ComponentStateHandler. That handler records the state,
 * dates, timings and failures that the getters and monitor methods read back. Subclasses put their
 * work in startUp and shutDown, and static helpers turn a configuration and a state handler into
 * Properties and monitor data, masking encrypted attributes.
 */
package com.torberel.wcm.service;

import com.sap.netweaver.km.monitor.IMonitorInfoProvider;
import com.sap.netweaver.km.monitor.IMonitorService;
import com.sap.netweaver.km.monitor.data.ConfigData;
import com.sap.netweaver.km.monitor.data.Label;
import com.sap.netweaver.km.monitor.data.MonitorData;
import com.sap.netweaver.km.monitor.data.PropertyList;
import com.sap.netweaver.km.monitor.data.RollingLogList;
import com.sap.netweaver.km.monitor.data.Status;
import com.sap.netweaver.km.monitor.data.StatusInfo;
import com.sap.netweaver.km.monitor.data.StatusInfoList;
import com.sap.netweaver.km.monitor.data.StructuredData;
import com.sap.netweaver.km.monitor.data.StructuredDataList;
import com.sap.netweaver.km.monitor.data.URLList;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ComponentStateHandler;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.IComponentInfo;
import com.torberel.wcm.crt.component.IConfigurable;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.component.IStartable;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public abstract class AbstractService implements IService, IComponent, IConfigurable, IStartable, IComponentInfo, ILifecycleInfo, IMonitorInfoProvider
{
    /**
     * Attribute keys read from the configuration in configure and from the constructor's
     * Properties; only ID and DESCRIPTION are read in this class.
     */
    public interface CONFIG_ATTRIBUTE_NAME
    {
        String ID = "name";
        String DESCRIPTION = "description";
        String MANAGER_LIST = "service_manager_list";
    }

    private static Location log = Location.getLocation(AbstractService.class);
    private String id;
    private String description;
    protected IConfiguration config;
    protected Properties properties;

    /**
     * Created with this instance and shared by the lifecycle, service and monitor methods; the
     * state, dates, timings and last exceptions all come from it.
     */
    protected final ComponentStateHandler stateHandler = new ComponentStateHandler(this);

    public AbstractService()
    {
    }

    /**
     * Copies the given Properties so later changes by the caller do not reach this service, and
     * takes the id from the "name" key; with null properties, id and properties stay null, and a
     * later configure call replaces the id.
     */
    public AbstractService(Properties properties) throws WcmException
    {
        if (properties != null)
        {
            this.properties = (Properties)properties.clone();
            // get id
            id = (String)this.properties.get(CONFIG_ATTRIBUTE_NAME.ID);
        }
    }

    public final String getID()
    {
        return id;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the same id as getID and getName.
     */
    public String getType()
    {
        return id;
    }

    /**
     * Stores the configuration before reading attributes, so config stays set even if a lookup
     * fails; a failed lookup goes through stateHandler.postConfigure, which hands back the
     * exception to throw, and the normal postConfigure is then skipped.
     */
    public final void configure(IConfiguration config) throws ConfigurationException
    {
        stateHandler.preConfigure();

        try
        {
            this.config = config;

            // get id
            id = config.getAttribute(CONFIG_ATTRIBUTE_NAME.ID);
            // get description
            description = config.getAttribute(CONFIG_ATTRIBUTE_NAME.DESCRIPTION, null);
        }
        catch (ConfigurationException x)
        {
            throw stateHandler.postConfigure(x);
        }

        stateHandler.postConfigure();
    }

    /**
     * Order is preStart, monitor registration, startUpImpl, postStart and a debug log of the
     * timing; registration catches its own exceptions, so it cannot stop the start.
     */
    public final void start() throws StartupException
    {
        stateHandler.preStart();

        registerMonitorInfoProvider();

        try
        {
            startUpImpl();
        }
        catch (ConfigurationException ex)
        {
            StartupException x = stateHandler.postStart(ex);
            logStartUpTime();
            throw x;
        }
        catch (StartupException ex)
        {
            StartupException x = stateHandler.postStart(ex);
            logStartUpTime();
            throw x;
        }
        catch (Exception ex)
        {
            // Any other Exception from a subclass is wrapped with the id and message, e.g. "svc:
            // runtime exception during start up: boom".
            StartupException x = stateHandler.postStart(new StartupException(getID() + ": runtime exception during start up: " + ex.getMessage(), ex));
            logStartUpTime();
            throw x;
        }
        catch (LinkageError l)
        {
            // The handler records a wrapping StartupException, but the original LinkageError is
            // rethrown; being an Error it needs no throws clause.
            stateHandler.postStart(new StartupException(getID() + ": linkage error during start up: " + l.getClass().getName() + " " + l.getMessage(), l));
            logStartUpTime();
            throw l;
        }

        stateHandler.postStart();
        logStartUpTime();
    }

    /**
     * shutDownImpl logs WcmExceptions from shutDown instead of throwing, so postStop still runs
     * after a failed shutdown.
     */
    public final void stop()
    {
        stateHandler.preStop();
        shutDownImpl();
        stateHandler.postStop();
    }

    public String getName()
    {
        return id;
    }

    public String getDescription(Locale locale)
    {
        return getDescription();
    }

    /**
     * Needs configure to have run, since config is read directly; e.g. attribute description=Cache
     * gives config-description=Cache, plus type=Service.
     */
    public Properties getProperties()
    {
        // collect properties
        Properties props = convertConfigToProperties(config, "config-");
        props.setProperty("type", "Service");
        return props;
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

    public final Date getCreationDate()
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

    /**
     * Throws WcmException when stateHandler.preService returns false; postService reports the end
     * of the call to the same handler.
     */
    protected void preService() throws WcmException
    {
        if (!stateHandler.preService())
        {
            throw new WcmException("Service not available");
        }
    }

    protected void postService()
    {
        stateHandler.postService();
    }

    /**
     * Override point for the start step; the default calls startUp and wraps its WcmException in a
     * StartupException, which start then records through postStart.
     */
    protected void startUpImpl() throws ConfigurationException, StartupException
    {
        try
        {
            startUp();
        }
        catch (WcmException x)
        {
            throw new StartupException(x);
        }
    }

    /**
     * Failures of shutDown are logged with their call stack and not rethrown.
     */
    protected void shutDownImpl()
    {
        try
        {
            shutDown();
        }
        catch (WcmException x)
        {
            log.errorT("shutDownImpl(265)", "shutDown failed: " + x.getMessage() + ": " + LoggingFormatter.extractCallstack(x));
        }
    }

    /**
     * Subclasses override this or startUpImpl; the default only logs the id at info level.
     */
    protected void startUp() throws WcmException
    {
        // default implementation only logs
        log.infoT("startUp(280)", "The service implementation does not overwrite the startUpImpl() method: " + id);
    }

    protected void shutDown() throws WcmException
    {
        // default implementation only logs
        log.infoT("shutDown(293)", "The service implementation does not overwrite the shutDownImpl() method: " + id);
    }

    /**
     * Keeps attribute names unprefixed.
     */
    public static final Properties convertConfigToProperties(IConfiguration config)
    {
        return convertConfigToProperties(config, null);
    }

    /**
     * Encrypted attributes of a DefaultConfiguration are masked instead of read, attributes with
     * no value are left out, and a non-null prefix is put before each name, e.g. "config-" turns
     * name into config-name.
     */
    protected static final Properties convertConfigToProperties(IConfiguration config, String prefix)
    {
        // collect properties
        Properties props = new Properties();
        String[] attributeNames = config.getAttributeNames();
        DefaultConfiguration dConfig = null;
        if (config instanceof DefaultConfiguration)
        {
            dConfig = (DefaultConfiguration)config;
        }
        for (int i = 0; i < attributeNames.length; i++)
        {
            String name = attributeNames[i];
            String value = null;
            if (dConfig != null && dConfig.isEncryptedProperty(name))
            {
                value = "******"; // hide it from other view!
            }
            else
            {
                value = config.getAttribute(name, null);
            }
            if (value != null)
            {
                if (prefix != null)
                {
                    name = prefix + name;
                }
                props.setProperty(name, value);
            }
        }

        return props;
    }

    private void logStartUpTime()
    {
        // Sums configuration and start time and divides by 1000 to report seconds, e.g. 1200 + 300
        // = 1500 gives 1.5 seconds.
        long time = stateHandler.getConfigurationTime() + stateHandler.getStartTime();
        double sec = ((double)time) / 1000;
        log.debugT("logStartUpTime(320)", "Startup of service " + getID() + " took " + sec + " seconds");
    }

    /**
     * Builds the monitor view from the shared handler and the current config: status,
     * configuration data and one lifecycle property list, with empty status info, URL and log
     * lists; config must be set.
     */
    public MonitorData retrieveMonitorData()
    {
        StructuredDataList sdl = new StructuredDataList();
        sdl.putEntry(createPropertyList(stateHandler));

        return new MonitorData(convertStatus(stateHandler), new StatusInfoList(), convertConfigData(config), sdl, new URLList(), new RollingLogList());
    }

    /**
     * Unlike convertConfigToProperties, a missing value becomes "<no value>", values that are
     * empty or only whitespace such as "  " are dropped, and encrypted attributes are masked the
     * same way.
     */
    public static ConfigData convertConfigData(IConfiguration cfg)
    {
        ConfigData cd = new ConfigData();

        String[] names = cfg.getAttributeNames();
        DefaultConfiguration dConfig = null;
        if (cfg instanceof DefaultConfiguration)
        {
            dConfig = (DefaultConfiguration)cfg;
        }
        for (int i = 0; i < names.length; i++)
        {
            String value = null;
            if (dConfig != null && dConfig.isEncryptedProperty(names[i]))
            {
                value = "******"; // hide it from other view!
            }
            else
            {
                value = cfg.getAttribute(names[i], "<no value>");
            }
            if (value != null && !value.trim().equals(""))
            {
                cd.putEntry(names[i], value);
            }
        }
        return cd;
    }

    /**
     * NOT_INIT, INIT_ERROR and STOPPED give ERROR; RUNNING gives OK, or WARNING when the last
     * configuration change failed; any other state leaves status and message null.
     */
    public static StatusInfo convertStatus(ComponentStateHandler sh)
    {
        Status status = null;
        String message = null;

        if (sh.getState().equals(ComponentState.NOT_INIT))
        {
            status = Status.ERROR;
            message = "not started";
        }
        else if (sh.getState().equals(ComponentState.INIT_ERROR))
        {
            status = Status.ERROR;
            // Relies on a startup exception being recorded whenever the state is INIT_ERROR.
            message = "startup failed: " + sh.getStartupException().getMessage();
        }
        else if (sh.getState().equals(ComponentState.RUNNING))
        {
            if (sh.getLastConfigurationException() != null)
            {
                status = Status.WARNING;
                message = "configuration change failed: " + sh.getLastConfigurationException().getMessage();
            }
            else
            {
                status = Status.OK;
                message = "running";
            }
        }
        else if (sh.getState().equals(ComponentState.STOPPED))
        {
            status = Status.ERROR;
            message = "stopped";
        }

        return new StatusInfo(status, message);
    }

    /**
     * Adds only the dates, exceptions and state that are set, while the startup time is always
     * added, e.g. 2500 becomes "2.5 seconds".
     */
    public static StructuredData createPropertyList(ComponentStateHandler sh)
    {
        PropertyList pl = new PropertyList();

        if (sh.getCreationDate() != null)
            pl.putEntry("creation date", sh.getCreationDate().toString());
        if (sh.getNextAutoRestartDate() != null)
            pl.putEntry("next auto-restart", sh.getNextAutoRestartDate().toString());

        if (sh.getLastReconfigurationDate() != null)
            pl.putEntry("last configration change", sh.getLastReconfigurationDate().toString());
        if (sh.getStartupException() != null)
            pl.putEntry("startup error message", sh.getStartupException().toString());
        if (sh.getLastConfigurationException() != null)
            pl.putEntry("configuration error message", sh.getLastConfigurationException().toString());
        if (sh.getState() != null)
            pl.putEntry("CRT state", sh.getState().getName());

        pl.putEntry("Startup time", String.valueOf((double)sh.getStartTime() / (double)1000) + " seconds");

        return new StructuredData(new Label("Component Lifecycle Info"), pl);
    }

    /**
     * Finds the global monitor service by reflection, with the repository classes resolved by name
     * at run time, and registers this instance under the group "Global Services" with its id.
     */
    private void registerMonitorInfoProvider()
    {
        // if this instance is a monitor service, do not register it's MonitorInfoProvider
        if (IMonitorService.class.isAssignableFrom(this.getClass()))
        {
            return;
        }

        try
        {
            Class c = CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.ResourceFactory");
            Class c2 = CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.IResourceFactory");

            Method m = c.getMethod("getInstance");
            // getInstance is static, so the receiver passed to invoke is ignored.
            Object rf = m.invoke(c);

            // getServiceFactory is looked up on the interface, then called on the factory
            // instance.
            m = c2.getMethod("getServiceFactory");
            Object sf = m.invoke(rf);

            c = CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.service.IRepositoryServiceFactory");

            m = c.getMethod("getService", new Class[] { String.class });
            Object ms = m.invoke(sf, new Object[] { "KmMonitorGlobalService" });

            ((IMonitorService)ms).registerInfoProvider("Global Services", id, this);
        }
        catch (Exception e)
        {
            // Any failure along the chain is only logged, including a ClassCastException when the
            // result is not an IMonitorService; start then goes on unregistered.
            log.errorT(LoggingFormatter.extractCallstack(e));
        }
    }
}
