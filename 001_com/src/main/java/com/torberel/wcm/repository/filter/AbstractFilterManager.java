/*
 * Provides the shared lifecycle for filter managers running as runtime components. configure
 * stores the configuration and takes the id from its "name" attribute. start passes that
 * configuration to the subclass's changeSystemProperties and then runs the startup hook, and stop
 * runs the shutdown hook. Each step sits between pre and post calls on one ComponentStateHandler,
 * which also answers the state and date queries. Subclasses build filter properties from their
 * configuration and send them to the runtime filter registry through callUpdateFilter, which
 * reaches the registry classes by reflection. configure must run before start or getProperties,
 * because both read the stored configuration.
 */
package com.torberel.wcm.repository.filter;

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
import com.torberel.wcm.crt.component.IThreadSafe;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.enums.FilterType;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.regex.PathPatternMatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class AbstractFilterManager implements IComponent, IConfigurable, IStartable, IComponentInfo, ILifecycleInfo, IThreadSafe
{
	/**
	 * Shared logger for the default hook messages, shutdown errors and the filter update message.
	 */
	private static Location log = Location.getLocation(AbstractFilterManager.class);
	
	
	
    /**
     * Inclusive priority range, 0 to 99. Subclasses reject configured values outside it and use
     * MAX when no priority is given.
     */
    public interface FILTER_PRIO
    {
        Integer MIN = new Integer(0);
        Integer MAX = new Integer(99);
    }
	
    // config values
    public interface CFG
    {
        /**
         * Has the same text as FILTERMGR_URIPREFIX, so both keys read the same "prefix" attribute.
         */
        String PROPERTY_PREFIX = "prefix";

        String ACTIVE_KEY = "active";

        String PROPERTY_CLASSNAME = "class";

        // global class names
        String MANAGER_CLASSNAME = "RepositoryManager";

        // property keys for service configuration
        String SERVICE_CLASSNAME = "Service";

        String REPSERVICE_CLASSNAME = "RepositoryService";

        String MANAGER_SERVICES_KEY = "services";

        // filter parameters
        String FILTER_CLASSNAME = "RepositoryFilter";

        /**
         * Names a comma-separated list of manager ids, which subclasses split with parseValueList.
         */
        String FILTERMGR_REPMGRS = "managers";

        String FILTERMGR_URIPREFIX = "prefix";

        String FILTERMGR_EXTENSIONS = "extensions";

        String FILTERMGR_MIMETYPES = "mimetypes";

        String FILTERMGR_RESOURCETYPE = "resourcetype";

        String FILTERMGR_PATH = "path";

        /**
         * Parsed as a plain decimal integer and checked against FILTER_PRIO.
         */
        String FILTERMGR_PRIORITY = "priority";

        String SERVICE_CCLIST = "cclist";
    }

    protected interface TYPE
    {
        int CONTENT = 0;

        int PROPERTY = 1;

        int NAMESPACE = 2;

        int URI = 3;
    }

    /**
     * Maps each filter type to the name reported as "type" by getProperties. The RID and URI
     * managers both report URI, so both show "UriFilter".
     */
    private static final Map TYPE_NAMES = new HashMap();
    static
    {
        TYPE_NAMES.put(FilterType.CONTENT, "ContentFilter");
        TYPE_NAMES.put(FilterType.NAMESPACE, "NamespaceFilter");
        TYPE_NAMES.put(FilterType.PROPERTY, "PropertyFilter");
        TYPE_NAMES.put(FilterType.URI, "UriFilter");
    }

    /**
     * Set from the "name" entry by the Properties constructor and replaced by the "name" attribute
     * in configure. It stays null if neither supplies one.
     */
    private String id;

    protected Properties properties;

    /**
     * Holds the configuration last passed to configure. start, getProperties and the
     * reconfiguration check all read it, so it must be set before any of them runs.
     */
    protected IConfiguration config;

    /**
     * Built per instance with this manager as its owner. Every lifecycle method brackets its work
     * between this handler's pre and post calls.
     */
    protected final ComponentStateHandler stateHandler = new ComponentStateHandler(this);

    // *** Default constructor ******************************************************************
    public AbstractFilterManager()
    {
    }

    /**
     * The Properties are cloned, so later changes by the caller do not reach this manager. A null
     * argument leaves both properties and id null.
     */
    protected AbstractFilterManager(Properties properties)
    {
        if (properties != null) this.properties = (Properties) properties.clone();
        if (this.properties != null) id = (String) this.properties.get("name");
    }

    public final String getID()
    {
        return id;
    }

    /**
     * The id is replaced on every call. If the configuration has no name attribute, the id becomes
     * null even when the constructor had set one.
     */
    public final void configure(IConfiguration config) throws ConfigurationException
    {
    	stateHandler.preConfigure();
        this.config = config;
        id = config.getAttribute("name", null);
        stateHandler.postConfigure();
    }

    /**
     * changeSystemProperties runs before startUpImpl, so the configuration is checked and pushed
     * to the registry first. If it throws, the startup hook never runs. ConfigurationException and
     * StartupException are passed to postStart unchanged, while any other Exception or a
     * LinkageError is first wrapped in a StartupException that keeps the cause. Whatever postStart
     * returns is what gets thrown. The argument-free postStart runs only when both steps succeed.
     */
    public final void start() throws StartupException
    {
    	stateHandler.preStart();
        try
        {
            changeSystemProperties(config);
            startUpImpl();
        }
        catch (ConfigurationException ex)
        {
        	throw stateHandler.postStart(ex);
        }
        catch (StartupException ex)
        {
        	throw stateHandler.postStart(ex);
        }
        catch (Exception ex)
        {
        	throw stateHandler.postStart(new StartupException("Runtime exception during start up: " + ex.getMessage(), ex));
        }
        catch (LinkageError l)
        {
        	// LinkageError is caught so that class loading problems during start also end in a
        	// StartupException instead of escaping as an Error.
        	throw stateHandler.postStart(new StartupException("Linkage error during start up: " + l.getClass().getName() + " " + 
                                           l.getMessage(), l));
        }
        
        stateHandler.postStart();
    }

    public final void stop()
    {
    	stateHandler.preStop();
        // shutDownImpl catches WcmException and only logs it, so postStop still runs and stop does
        // not propagate those errors.
        shutDownImpl();
        stateHandler.postStop();
    }

    // *************************************************************************************
    // *** IComponentInfo, ILifecycleInfo
    // *************************************************************************************

    public String getName()
    {
        return id;
    }

    public String getDescription(Locale locale)
    {
        return null;
    }

    public Properties getProperties()
    {
        // Every configuration attribute appears under a "config-" prefix, so priority=5 becomes
        // config-priority=5. The unprefixed "type" key cannot clash with them. This reads config
        // directly, so configure must have run.
        Properties props = convertConfigToProperties(config, "config-");

        // Only managers that also implement IFilterManager get the "type" entry.
        if (this instanceof IFilterManager)
        {
            String typeName = (String) TYPE_NAMES.get(((IFilterManager) this).getType());
            props.setProperty("type", typeName);
        }

        return props;
    }

    public final ComponentState getState()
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

    // *************************************************************************************
    // *** Methods for abstract subclasses
    // *************************************************************************************

    protected void startUp() throws WcmException
    {
        // This default hook only logs. startUpImpl calls it, so a subclass can override either
        // startUp or startUpImpl.
        log.infoT("startUp(171)","The filter manager implementation does not overwrite the startUpImpl() method: " + id);
    }

    protected void shutDown() throws WcmException
    {
        log.infoT("shutDown(184)","The filter manager implementation does not overwrite the shutDownImpl() method: " + id);
    }

    protected void startUpImpl() throws ConfigurationException, StartupException
    {
        try
        {
            startUp();
        }
        catch (WcmException x)
        {
            // The WcmException is turned into a StartupException with the same message and cause,
            // so start handles it in its StartupException branch.
            throw new StartupException(x.getMessage(), x);
        }
    }

    protected void shutDownImpl()
    {
        try
        {
            shutDown();
        }
        catch (WcmException x)
        {
            // The failure is logged with its call stack and then dropped, which lets stop finish
            // normally.
            log.errorT("shutDownImpl(222)",x.getMessage() + ": " + LoggingFormatter.extractCallstack(x));
        }
    }

    // *** Helper methods
    protected final static Properties convertConfigToProperties(IConfiguration config)
    {
        // A null prefix leaves attribute names unchanged.
        return convertConfigToProperties(config, null);
    }

    protected final static Properties convertConfigToProperties(IConfiguration config, String prefix)
    {
        Properties props = new Properties();
        String[] attributeNames = config.getAttributeNames();
        String name;
        String value;
        DefaultConfiguration dConfig = null;
        // check if config is DefaultConfiguration
        if (config instanceof DefaultConfiguration) dConfig = (DefaultConfiguration) config;
        // Each attribute becomes one property. When the configuration is a DefaultConfiguration,
        // encrypted attributes are written as "******" and their real value is never copied. Other
        // values are read with a null default and skipped when null. With prefix "config-",
        // attribute path=/a becomes config-path=/a.
        for (int i = 0; i < attributeNames.length; i++)
        {
            name = attributeNames[i];
            value = null;
            // do not expose encryted properties
            if (dConfig != null && dConfig.isEncryptedProperty(name)) value = "******";
            else value = config.getAttribute(name, null);
            if (value != null)
            {
                if (prefix != null) name = prefix + name;
                props.setProperty(name, value);
            }
        }
        return props;
    }

    /**
     * Receives the stored configuration during start. Any ConfigurationException it throws makes
     * start fail before the startup hook runs.
     */
    protected abstract void changeSystemProperties(IConfiguration newConfig) throws ConfigurationException;

    /**
     * Always throws, so callers never continue past it. For example, text "filter f1: bad",
     * location L and property priority give "filter f1: bad, location=L, property=priority".
     */
    protected final void throwConfigurationException(String text, String location, String propName) throws ConfigurationException
    {
        throw new ConfigurationException(text + ", location=" + location + ", property=" + propName);
    }

    protected final void checkNotReconfigurableAttributes(String[] notReconfigurable, IConfiguration newConfig) throws ConfigurationException
    {
        // run through all entries to check that no not-reconfigurable property
        // value has changed
        checkNotReconfigurableAttributeNames(notReconfigurable, newConfig);
    }

    // *************************************************************************************
    // *** Local methods *******************************************************************
    // *************************************************************************************

    // throws if a not-reconfigurable property has changed
    private void checkNotReconfigurableAttributeNames(String[] names, IConfiguration newConfig) throws ConfigurationException
    {
        // Compares each listed attribute between the new and the stored configuration. It throws
        // only when both values exist and differ, so an attribute that is added or removed passes.
        // The stored config must already be set.
        String name;
        String newValue;
        String oldValue;
        for (int i = 0; i < names.length; i++)
        {
            name = names[i];
            newValue = newConfig.getAttribute(name, null);
            oldValue = config.getAttribute(name, null);
            if (newValue != null && oldValue != null && !newValue.equals(oldValue))
            {
                throw new ConfigurationException("Property cannot be changed at runtime: " + name);
            }
        }
    }

    // build arrayList from a separated string list
    protected final ArrayList parseValueList(String values, String separator)
    {
        // A null input gives an empty list, never null. StringTokenizer skips empty tokens but
        // trim does not drop blank ones: "a,,b" gives [a, b], while "a, ,b" gives [a, "", b].
        ArrayList list = new ArrayList();
        if (values == null) return list;// return empty list
        StringTokenizer st = new StringTokenizer(values, separator);
        while (st.hasMoreTokens())
        {
            list.add(st.nextToken().trim());
        }
        return list;
    }

    // calls the cmregistry method to update the filter properties in the system
    // properties
    protected final void callUpdateFilter(String id, Integer prio, String prefix, PathPatternMatcher mimePattern,
            PathPatternMatcher extPattern, PathPatternMatcher pathPattern, String resourceType, ArrayList managerIDs, int type)
            throws Exception
    {
        Object filterProperties;
        // load the CmFilterProperties class
        Class filterPropertiesClass = CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.runtime.CmFilterProperties");
        Class registryClass = CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.runtime.CmRegistry");

        // The constructor must match exactly these eight parameter types in this order, or
        // getConstructor throws NoSuchMethodException. It receives priority, prefix, three
        // patterns, a null cclist, the manager ids and the boxed type.
        Constructor filterPropertiesConst = filterPropertiesClass.getConstructor(new Class[] { Integer.class, // priority
                                                                                                              String.class,
                                                                                                              PathPatternMatcher.class, // mime
                                                                                                              PathPatternMatcher.class, // ext
                                                                                                              PathPatternMatcher.class, // path
                                                                                                              PathPatternMatcher.class, // cclist
                                                                                                              ArrayList.class, // manageres
                                                                                                              int.class // area
        });

        // create filter properties object.
        filterProperties = filterPropertiesConst.newInstance(new Object[] { prio, prefix, mimePattern, extPattern, pathPattern,
                                                                                null, // cclist
                                                                                managerIDs, new Integer(type) });

        // getInstance is static, so it is invoked with a null target. The registry object it
        // returns then gets updateFilter with the filter id and the new properties.
        Method getInstance = registryClass.getMethod("getInstance", new Class[] {});
        Object registry = getInstance.invoke(null, new Object[] {});
        Method updateFilter = registryClass.getMethod("updateFilter", new Class[] {
                String.class, filterPropertiesClass });
        // properties changed now, set new properties to the registry
        updateFilter.invoke(registry, new Object[] { id, filterProperties });
        // Logged only after updateFilter returns without throwing.
        log.infoT("callUpdateFilter(320)","Filter system properties changed: " + id + ", " +filterProperties.toString());
    }

}
