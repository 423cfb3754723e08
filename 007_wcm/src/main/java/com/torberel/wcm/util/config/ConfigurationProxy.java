package com.torberel.wcm.util.config;

import com.sap.tc.logging.Location;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.event.IConfigEventService;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurationService;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.config.fwk.SimpleProperty;
import com.torberel.portal.security.usermanagement.IServiceUserFactory;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * Configuration Proxy Object: central class for config framework access.
 * Provides methods to access configuration items in the configuration store.
 * The framework is initialized by this Proxy if it isn't initialized yet.
 * Is implemented as Singleton object.
 */

public class ConfigurationProxy {

	public static final String CFG_PLUGIN_CM = "/cm";
	public static final String CFG_PLUGIN_CM_CONTROLS = "/cm/controls";
	public static final String CFG_PLUGIN_CM_CONTROLS_MAIL_CONTROL = "/cm/controls/mail_control";
	public static final String CFG_PLUGIN_CM_PROTOCOLS = "/cm/protocols";
	public static final String CFG_PLUGIN_CM_PROTOCOLS_WEBDAV_PROTOCOL = "/cm/protocols/webdav_protocol";
	public static final String CFG_PLUGIN_CM_REPOSITORY_FILTERS = "/cm/repository_filters";
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS = "/cm/repository_managers";
	// RM web systems
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_WEB_SETUPS = "/cm/repository_managers/web_setups";
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_WEB_SETUP_WEB_HTML_PROPERTIES = "/cm/repository_managers/web_setups/web_html_properties";
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_WEB_SYSTEMS = "/cm/repository_managers/web_systems";
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_LOTUS_DISPLAY_ITEMS = "/cm/repository_managers/lotus_display_items";
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_REPORTS = "/cm/repository_managers/reports";
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_RIP_SERVICES = "/cm/repository_managers/rip_services";
	// security managers plugin
	public static final String CFG_PLUGIN_CM_REPOSITORY_MANAGERS_SECURITY_MANAGERS = "/cm/repository_managers/security_managers";

	public static final String CFG_PLUGIN_CM_REPOSITORY_SERVICES = "/cm/repository_services";
	public static final String CFG_PLUGIN_CM_REPOSITORY_SERVICES_EVENT_MAPPINGS = "/cm/repository_services/event_mappings";

	// configuration item for URL generator settings
	public static final String CFG_CLASS_CM_SERVICES_URLGENERATOR = "/cm/services/URLGeneratorService";

	// configuration item for placeholder definitons
	public static final String CFG_CLASS_CM_SERVICES_PLACEHOLDER_RESOLVERS = "/cm/services/placeholder_resolvers/PlaceholderResolver";

	// cm services plugin
	public static final String CFG_PLUGIN_CM_SERVICES = "/cm/services";
	// crawlers
	public static final String CFG_PLUGIN_CM_SERVICES_CRAWLERS = "/cm/services/crawlers";
	// crawler profiles
	public static final String CFG_PLUGIN_CM_SERVICES_CRAWLER_PROFILES = "/cm/services/crawler_profiles";
	// ice service (search)
	public static final String CFG_PLUGIN_CM_SERVICES_ICE_SERVICE = "/cm/services/ice";
	// index services
	public static final String CFG_PLUGIN_CM_SERVICES_INDEX_SERVICES = "/cm/services/index_services";
	// pipeline addons
	public static final String CFG_PLUGIN_CM_SERVICES_PIPELINE_ADDONS = "/cm/services/pipeline_addons";
	// custom properties configs
	public static final String CFG_PLUGIN_CM_SERVICES_CUSTOM_PROPERTIES = "/cm/services/custom_properties";

	public static final String CFG_PLUGIN_CM_SERVICES_LANDSCAPE = "/cm/services/landscape";
	public static final String CFG_PLUGIN_CM_SERVICES_LANDSCAPE_SYSTEMS = "/cm/services/landscape/systems";
	public static final String CFG_PLUGIN_CM_SERVICES_LANDSCAPE_CREDENTIALS = "/cm/services/landscape/credentials";
	public static final String CFG_PLUGIN_CM_SERVICES_LANDSCAPE_CREDENTIALS_CREDENTIAL = "/cm/services/landscape/credentials/credential";

	public static final String CFG_PLUGIN_CM_SERVICES_NETWORK_PATHS = "/cm/services/network_paths";
	public static final String CFG_PLUGIN_CM_SERVICES_SCHEDULERTIMETABLES = "/cm/services/schedulertimetables";
	public static final String CFG_PLUGIN_CM_SERVICES_SCHEDULERTASKS = "/cm/services/schedulertasks";
	public static final String CFG_PLUGIN_CM_SERVICES_LISTFILTER = "/cm/services/resourcelistfilter";
	public static final String CFG_PLUGIN_CM_SERVICES_HOUSEKEEPINGTASKS = "/cm/services/housekeepingtasks";
	public static final String CFG_PLUGIN_CM_SERVICES_TEMPLATES = "/cm/services/templates";
	public static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA = "/cm/services/properties_metadata";
	public static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_NAMESPACES = "/cm/services/properties_metadata/namespaces";
	public static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_GROUPS = "/cm/services/properties_metadata/groups";
	public static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_EXTENSION = "/cm/services/properties_metadata/metadata_extension";
	public static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_RENDERER = "/cm/services/properties_metadata/renderer";

	/**
	 * This is the same path as CFG_PLUGIN_CM_SERVICES.
	 */
	public static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_SERVICE = "/cm/services";

	public static final String CFG_PLUGIN_CM_USERMANAGEMENT = "/cm/usermanagement";

	public static final String CFG_PLUGIN_CM_UI_COLLECTIONRENDERER = "/cm/ui/collectionrenderer";
	public static final String CFG_PLUGIN_CM_UI_COLLECTIONRENDERER_SETTINGS = "/cm/ui/settings/collectionrenderer";

	public static final String CFG_PLUGIN_CM_UI_DETAILS_OVERVIEW = "/cm/ui/detailsoverview";
	public static final String CFG_PLUGIN_CM_UI_DETAILS_PROPERTIES = "/cm/ui/detailsproperties";
	public static final String CFG_PLUGIN_CM_UI_IMAGEMAPS = "/cm/ui/imagemaps";
	public static final String CFG_PLUGIN_CM_UI_IMAGEMAPS_AREAS = "/cm/ui/imagemaps/areas";
	public static final String CFG_PLUGIN_CM_UI_MAPPING = "/cm/ui/mapping";
	public static final String CFG_PLUGIN_CM_UI_PREVIEW = "/cm/ui/preview";
	public static final String CFG_PLUGIN_CM_UI_PROXY_SETTING = "/cm/ui/proxy";
	public static final String CFG_PLUGIN_CM_UI_RESOURCERENDERER = "/cm/ui/resourcerenderer";
	public static final String CFG_PLUGIN_CM_UI_RESOURCERENDERER_SETTINGS = "/cm/ui/settings/resourcerenderer";
	public static final String CFG_PLUGIN_CM_UI_SETTINGS = "/cm/ui/settings";
	public static final String CFG_PLUGIN_CM_UI_UICOMMAND = "/cm/ui/uicommand";
	public static final String CFG_PLUGIN_CM_UI_COMPONENT = "/cm/ui/component";
	public static final String CFG_PLUGIN_CM_UI_CONTROL = "/cm/ui/control";

	public static final String CFG_PLUGIN_CM_UTILITIES_CSS = "/cm/utilities/control_status";
	public static final String CFG_PLUGIN_CM_UTILITIES = "/cm/utilities";
	public static final String CFG_PLUGIN_CM_UTILITIES_ACL_FACTORIES = "/cm/utilities/acl_factories";
	public static final String CFG_PLUGIN_CM_UTILITIES_ACL_MANAGERS = "/cm/utilities/acl_managers";
	public static final String CFG_PLUGIN_CM_UTILITIES_CACHES = "/cm/utilities/caches";
	public static final String CFG_PLUGIN_CM_UTILITIES_CHANNELS = "/cm/utilities/channels";
	public static final String CFG_PLUGIN_CM_UTILITIES_CONNECTION_POOLS = "/cm/utilities/connection_pools";
	public static final String CFG_PLUGIN_CM_UTILITIES_CONTENT_ACCESS = "/cm/utilities/content_access";
	public static final String CFG_PLUGIN_CM_UTILITIES_CONTENT_ACCESS_PLUGINS = "/cm/utilities/content_access/content_access_plugins";
	public static final String CFG_PLUGIN_CM_UTILITIES_ICONS = "/cm/utilities/icons";
	public static final String CFG_PLUGIN_CM_UTILITIES_MIMES = "/cm/utilities/mimes";

	public static final String CFG_PLUGIN_CM_UTILITIES_SYSTEM_CONFIG = "/cm/utilities/system_config";
	public static final String CFG_PLUGIN_CM_UTILITIES_SYSTEM_CONFIG_MAPPINGS = "/cm/utilities/system_config/permission_mappings";

	public static final String CFG_PLUGIN_CM_UTILITIES_IDMAPPER = "/cm/utilities/idmapper";

	public static final String CFG_PLUGIN_CM_UTILITIES_CHANNEL_ORIGINATORS = "/cm/utilities/channel_originators";

	public static final String CFG_PLUGIN_CM_UTILITIES_EDITING = "/cm/utilities/editing";
	public static final String CFG_PLUGIN_CM_UTILITIES_SENDTO = "/cm/utilities/send_to";

	public static final String CFG_PLUGIN_CM_XML_FORMS = "/cm/xml_forms";

	/* Replace key constants for server configuration items */
	public static final String REPLACE_KEY_SERVLET_PATH = "servletpath";
	/**
	 * These keys are the names used inside "<%key%>" placeholders and the entry names read from
	 * config.properties.
	 */
	public static final String REPLACE_KEY_HOSTNAME = "hostname";
	public static final String REPLACE_KEY_DB_SERVER = "dbserver";
	public static final String REPLACE_KEY_DB_SID = "dbsid";
	public static final String REPLACE_KEY_DB_PORT = "dbport";
	public static final String REPLACE_KEY_PROTOCOL = "protocolserver";
	public static final String REPLACE_KEY_SYSTEMID = "systemid";
	public static final String REPLACE_KEY_TREX_SERVER = "trexserver";

	/* Constants */
	private static final String CONFIG_SERVICE_USER = "index_service";
	private static final String CONFIG_FILE_NAME = "config.properties";
	private static final String CONFIG_FILE_PROP = "cm.config.root";
	private static final String CONFIG_MANAGER_PROP = "cm.config.manager";
	private static final String CONFIG_SERVLETPATH_PROP = "servletpath";
	private static final String CONFIG_HOSTNAME_PROP = "hostname";
	private static final String CONFIG_DB_SERVER_PROP = "dbserver";
	private static final String CONFIG_DB_SID_PROP = "dbsid";
	private static final String CONFIG_DB_PORT_PROP = "dbport";
	private static final String CONFIG_PROTOCOL_PROP = "protocolserver";
	private static final String CONFIG_SYSTEMID_PROP = "systemid";
	private static final String  CONFIG_TREX_SERVER_PROP = "trexserver";

	/* Lazily loaded class object of this class */
	static Class configurationProxyClass;

	/* Trace location */
	private static Location s_log = Location.getLocation(configurationProxyClass == null ? (configurationProxyClass = loadClass("com.torberel.wcm.util.config.ConfigurationProxy")) : configurationProxyClass);

	/* Singleton instance */
	private static ConfigurationProxy s_instance = null;

	/**
	 * Replacement values for the <%key%> placeholders in configuration
	 * values.
	 */
	private static Properties s_replaceStrings = new Properties();

	/**
	 * This is the path name where the config file should be searched. If this
	 * is null, the configuration folder will be searched.
	 */
	private static String s_path = null;

	/* Configuration manager which is currently in use */
	private String m_configManagerName = null;

	/* indicates whether the configuration framework was initialized by this */
	/* configuration proxy */
	private boolean m_configurationWasInitializedByMe = false;

	public static void setServletPath(String servletPath) {
		// Class.forName on this class's own name returns ConfigurationProxy.class. This block
		// therefore holds the same lock as the static synchronized getInstance, so the value
		// cannot change while the constructor reads it.
		synchronized (configurationProxyClass == null ? (configurationProxyClass = loadClass("com.torberel.wcm.util.config.ConfigurationProxy")) : configurationProxyClass) {
			s_replaceStrings.setProperty("servletpath", servletPath);
		}
	}

	/**
	 * This takes effect only for files read afterwards: the first getInstance call and later calls
	 * to readProxyConfiguration. The field is not guarded by a lock.
	 */
	public static void setPath(String path) {
		s_path = path;
	}

	/**
	 * returns all public (normal) properties of the given configurable object
	 * as java.util.Properties. If a property of the configurable object is
	 * null, the property isn't part of the returned property list
	 **/
	public static Properties getConfigurableProperties(IConfigurable configurable) {
		/* Get all properties of the configurable */
		IConfigProperty[] configProperties = configurable.getProperties();

		Properties properties = new Properties();
		String name;
		String value;
		for (int i = 0; i < configProperties.length; i++) {
			// set public (normal) properties
			name = configProperties[i].getName();
			// value = null if property isn't set
			value = configProperties[i].getValueAsString();

			// only set "normal" property if name and value aren't null
			if ((name != null) && (value != null)) {
				properties.setProperty(name, value);
			}
		}

		/* Set ID */
		IConfigProperty idProp = configurable.getId();
		if (idProp != null) {
			name = idProp.getName();
			value = idProp.getValueAsString();
			if ((name != null) && (value != null)) {
				properties.setProperty(name, value);
			}
		}

		// Placeholders in the collected values are expanded with the current replace settings. The
		// same Properties object that was filled above is returned.
		return s_replaceStrings == null ? properties : replaceStrings(properties, s_replaceStrings);
	}

	/**
	 * This Method creates a SimpleProperty list from method parameter
	 * properties the result will be generated, ready for creation of new
	 * Configurables
	 **/
	public static IConfigProperty[] getConfigurableProperties(Properties properties) throws InitialConfigException {
		/* Get all setted properties from given property list */
		Enumeration e = properties.keys();
		// keys() lists only entries stored directly in the given Properties, not its defaults. The
		// order of the resulting array follows the table's enumeration order.
		List propertyList = new LinkedList();
		while (e.hasMoreElements()) {
			// get key name
			String key = e.nextElement().toString();
			// value for key
			String value = properties.getProperty(key);
			// append new SimpleProperty element
			propertyList.add(new SimpleProperty(key, value));
		}

		// Return simple property list
		return (IConfigProperty[]) propertyList.toArray(new IConfigProperty[propertyList.size()]);
	}

	/**
	 * Returns the configuration file config.properties provided by the
	 * configuration manager
	 */
	public static File getFile() {
		/* Instanciate configurationManager and get its configuration storage */
		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		return configurationManager.getFile(CONFIG_FILE_NAME);
	}

	/**
	 * Returns ConfigurationProxy Singleton instance
	 */
	public static synchronized ConfigurationProxy getInstance() throws InitialConfigException, CannotAccessConfigException {
		/* ConfigurationProxy Singleton instanciation */
		if (s_instance == null) {
			// If the constructor throws, s_instance stays null, so the next call tries the whole
			// setup again.
			s_instance = new ConfigurationProxy();
		}
		return s_instance;
	}

	/**
	 * Reads the configuration.properties file, loads the name of the config
	 * path and initializes the config manager.
	 * 
	 * @exception InitialConfigException
	 * @exception CannotAccessConfigException
	 */
	private ConfigurationProxy() throws InitialConfigException, CannotAccessConfigException {
		/* auxillary variables */
		Properties properties;
		String confRoot;
		String confManagerPath;
		try {
			/* Load all properties from config.property file */
			properties = readProxyConfiguration();

			/* Modify Replace String Setting, to handle only values, which where not set before */
			/* otherwise use given value for replacing */
			String servletpath = properties.getProperty("servletpath");
			// A servlet path set through setServletPath before the first getInstance call wins
			// over the one in the file. Only this key keeps an earlier value; the keys below are
			// always overwritten from the file.
			if ((servletpath != null) && s_replaceStrings.getProperty("servletpath") == null) {
				s_replaceStrings.setProperty("servletpath", servletpath.trim());
			}

			// read hostname from property file. It is mandatory
			String hostname = properties.getProperty("hostname");
			// hostname and dbserver are required. Their absence aborts construction, so no
			// instance exists until the file provides both.
			if (hostname != null) {
				s_replaceStrings.setProperty("hostname", hostname.trim());
			} else {
				throw new CannotAccessConfigException("hostname entry missing in configuration file " + CONFIG_FILE_NAME);
			}

			// read dbserver from property file. It is mandatory
			String dbserver = properties.getProperty("dbserver");
			if (dbserver != null) {
				s_replaceStrings.setProperty("dbserver", dbserver.trim());
			} else {
				throw new CannotAccessConfigException("dbserver entry missing in configuration file " + CONFIG_FILE_NAME);
			}

			// read dbsid - not mandatory
			String dbsid = properties.getProperty("dbsid");
			if (dbsid != null) {
				s_replaceStrings.setProperty("dbsid", dbsid.trim());
			}

			// read dbport - not mandatory
			String dbport = properties.getProperty("dbport");
			if (dbport != null) {
				s_replaceStrings.setProperty("dbport", dbport.trim());
			}
			
			// read protocol - not mandatory
			String protocol = properties.getProperty("protocolserver");
			if (protocol != null) {
				s_replaceStrings.setProperty("protocolserver", protocol.trim());
			}		
			
			
			
			/* Read Trex Server from Property File - not mandatory!*/
			String trexServer = properties.getProperty("trexserver");
			if (trexServer != null){
				s_replaceStrings.setProperty("trexserver", trexServer.trim());
			}
			
			/* Read Systemid / Retrievable - not mandatory */
			String systemId = properties.getProperty("systemid");
			if (systemId != null) {
				s_replaceStrings.setProperty("systemid", systemId.trim());
			}		
			
			/* Replace placeholders in the configuration with the new Replace String Setting */
			properties = replaceStrings(properties, s_replaceStrings);

			/* Read configuration directory */
			confRoot = properties.getProperty(CONFIG_FILE_PROP);
			if (confRoot != null) {
				confRoot = confRoot.trim();
			}

			/* Read manager name to be loaded */
			m_configManagerName = properties.getProperty(CONFIG_MANAGER_PROP);
			// The manager name is required even when cm.config.root is absent, because
			// getConfigManager uses it to build the client context.
			if (m_configManagerName == null) {
				throw new CannotAccessConfigException(CONFIG_MANAGER_PROP + " entry missing in configuration file " + CONFIG_FILE_NAME);
			}
			m_configManagerName = m_configManagerName.trim();

			/* Initialize configuration framework */
			if (confRoot != null) {
				// The manager path is the configuration root joined with the manager name using
				// the platform separator.
				confManagerPath = confRoot + File.separatorChar + m_configManagerName;

				/* If configuration isn't loaded until now */
				if (!((IConfigurationService) Configuration.getInstance()).isInitialized(m_configManagerName)) {
					Configuration.getInstance().initializeConfigManager(confManagerPath);
					m_configurationWasInitializedByMe = true;
				}
			}

		} catch (InitialConfigException e) {
			s_log.errorT("ConfigurationProxy(341)", "can't initialize configuration framework (" + e.getMessage() + ")" + " - " + LoggingFormatter.extractCallstack(e));
			throw e;
		} catch (CannotAccessConfigException e) {
			s_log.errorT("ConfigurationProxy(345)", "can't access configuration (" + e.getMessage() + ")" + " - " + LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}

	/**
	 * return name of loaded configuration manager of configuration framework
	 */
	public String getConfigManagerName() {
		return m_configManagerName;
	}

	/**
	 * Returns IConfigManager Datatype of current loaded Configuration Manager
	 * Framework. If an exception occured, it throws a RuntimeException.
	 */
	public IConfigManager getConfigManager() {
		/* Get Configuration Client Context for this unsernamed client (null) */
		IConfigClientContext context = IConfigClientContext.createContext(null, m_configManagerName);

		/* get IConfigManager from context or throw Runtime error */
		try {
			return ((IConfigurationService) Configuration.getInstance()).getConfigManager(context);
		} catch (Exception ex) {
			s_log.fatalT("getConfigManager(367)", LoggingFormatter.extractCallstack(ex));
			throw new RuntimeException(ex.getMessage());
		}
	}

	/** Adds the given config event listener for the given domain(s). */
	public void addConfigEventListener(IConfigEventListener listener, String[] domains) throws InitialConfigException, InvalidEntryException {
		// With null domains, nothing is registered and no error is raised.
		if (domains != null) {
			IConfigEventService eventService = ((IConfigurationService) Configuration.getInstance()).getConfigEventServiceInstance();
			eventService.addConfigEventListener(listener, domains);
		}
	}

	/** Terminates the listener. */
	public void terminateListener(IConfigEventListener listener) throws InitialConfigException, InvalidEntryException {
		IConfigEventService eventService = ((IConfigurationService) Configuration.getInstance()).getConfigEventServiceInstance();
		eventService.removeConfigEventListener(listener);
	}

	/**
	 * Gets the IConfigItem (IConfigManager or IConfigurable) described by the
	 * given ConfigEvent. Returns null if the event type is none of
	 * CONFIGMANAGER_INITIALIZED, CONFIGURABLE_ADDED, CONFIGURABLE_DELETED or
	 * CONFIGURABLE_UPDATED
	 */
	public IConfigItem getConfigItemFromEvent(com.torberel.config.event.ConfigEvent e) throws InitialConfigException {
		Object o = null;
		IConfigUriResolver configUriResolver = Configuration.getInstance().getConfigUriResolverInstance();
		// Any event type other than the four handled here returns null.
		if (e.getType() == com.torberel.config.event.ConfigEvent.CONFIGMANAGER_INITIALIZED) {
			o = (IConfigManager) configUriResolver.getItem(e.getSourceUri(), IConfigUriResolver.TypeToken.CONFIGMANAGER);
		} else if ((e.getType() == com.torberel.config.event.ConfigEvent.CONFIGURABLE_ADDED) || (e.getType() == com.torberel.config.event.ConfigEvent.CONFIGURABLE_DELETED)
				|| (e.getType() == com.torberel.config.event.ConfigEvent.CONFIGURABLE_UPDATED)) {
			o = (IConfigurable) configUriResolver.getItem(e.getSourceUri(), IConfigUriResolver.TypeToken.CONFIGURABLE);
		}
		return (IConfigItem) o;
	}

	/**
	 * Gets the IConfigManager described by the given ConfigEvent. Returns null
	 * if the event type is not CONFIGMANAGER_INITIALIZED
	 */
	public IConfigManager getConfigManagerFromEvent(com.torberel.config.event.ConfigEvent e) throws InitialConfigException {
		IConfigManager returnItem = null;
		if (e.getType() == com.torberel.config.event.ConfigEvent.CONFIGMANAGER_INITIALIZED) {
			returnItem = (IConfigManager) getConfigItemFromEvent(e);
		}
		return returnItem;
	}

	/**
	 * Gets IConfigurable described by the given ConfigEvent. Returns null if
	 * the event type is not one of CONFIGURABLE_ADDED, CONFIGURABLE_DELETED or
	 * CONFIGURABLE_UPDATED
	 */
	public IConfigurable getConfigurableFromEvent(com.torberel.config.event.ConfigEvent e) throws InitialConfigException {
		IConfigurable returnItem = null;
		if ((e.getType() == com.torberel.config.event.ConfigEvent.CONFIGURABLE_ADDED) || (e.getType() == com.torberel.config.event.ConfigEvent.CONFIGURABLE_DELETED) || (e.getType() == com.torberel.config.event.ConfigEvent.CONFIGURABLE_UPDATED)) {
			returnItem = (IConfigurable) getConfigItemFromEvent(e);
		}
		return returnItem;
	}

	/**
	 * @param configPluginName
	 *            complete config plugin URI
	 * @return mutable configurables from the given config plugin
	 */
	public IMutableConfigurable[] getPluginConfigurables(String configPluginName) throws CannotAccessConfigException {
		IConfigPlugin plugin = getConfigPlugin(configPluginName);
		if (plugin == null) {
			throw new CannotAccessConfigException("plugin not found: " + configPluginName);
		} else {
			return plugin.getConfigurables();
		}
	}

	/**
	 * @param configPluginName
	 *            complete config plugin URI
	 * @param configclassname
	 *            (fully qualified) name of a class which implements or extends
	 *            a given interface or class
	 * @param subclasses
	 *            boolean value indicates whether object derived from objects
	 *            indicated by given configclassname should be included
	 */
	public IMutableConfigurable[] getPluginConfigurables(String configPluginName, String configclassname, boolean subclasses) throws CannotAccessConfigException {
		IConfigPlugin plugin = getConfigPlugin(configPluginName);
		if (plugin == null) {
			throw new CannotAccessConfigException("plugin not found: " + configPluginName);
		} else {
			return plugin.getConfigurables(configclassname, subclasses);
		}
	}

	/**
	 * @param configPluginName
	 *            complete config plugin URI
	 * @return first mutable configurable from the given config plugin
	 */
	public IConfigurable getFirstPluginConfigurable(String configPluginName) throws CannotAccessConfigException {
		IConfigPlugin plugin = getConfigPlugin(configPluginName);
		if (plugin == null) {
			throw new CannotAccessConfigException("plugin not found: " + configPluginName);
		}
		IMutableConfigurable[] configurables = plugin.getConfigurables();
		// An empty plugin gives null instead of an exception.
		if (configurables.length < 1) {
			return null;
		}
		return configurables[0];
	}

	/**
	 * @param configPluginName
	 *            complete config plugin URI
	 * @return - mutable configurable from the given config plugin by given
	 *         configName
	 */
	public IMutableConfigurable getPluginConfigurable(String configPluginName, String configurableName) throws CannotAccessConfigException {
		IConfigPlugin plugin = getConfigPlugin(configPluginName);
		if (plugin == null) {
			throw new CannotAccessConfigException(configPluginName + " configurable not found");
		} else {
			// A missing plugin throws, but a missing configurable inside an existing plugin is
			// returned as null.
			return plugin.getConfigurable(configurableName);
		}
	}

	public IConfigurable getConfigurableByUri(IConfigUri uri) throws CannotAccessConfigException {
		// get config Manager
		return getConfigManager().getConfigurable(uri);
	}

	/**
	 * @return - config properties from the given config plugin and configurable
	 *         object; the properties are the same like returned by
	 *         getConfigurableProperties(IConfigurable)
	 */
	public Properties getPluginConfigurableProperties(String configPluginName, String configurableName) throws CannotAccessConfigException {
		// Unlike getPluginConfigurable, a missing configurable is turned into an exception here.
		IConfigurable configurable = getPluginConfigurable(configPluginName, configurableName);
		if (configurable == null) {
			throw new CannotAccessConfigException("configurable not found");
		} else {
			return getConfigurableProperties(configurable);
		}
	}

	/** Adds or replaces the given configurable in the configuration. */
	public void savePluginConfigurable(String configPlugin, IMutableConfigurable configurable) throws ConfigException {
		// get plugin
		IConfigPlugin plugin = getConfigPlugin(configPlugin);
		if (plugin == null) {
			throw new CannotAccessConfigException("plugin not found");
		} else {
			// try to get the configurable from the plugin
			if (getPluginConfigurable(configPlugin, configurable.getId().getValueAsString()) == null) {
				// if the configurable doesn't exist --> add it
				plugin.addConfigurable(configurable);
			} else {
				// if the configurable already exists --> replace it
				plugin.replaceConfigurable(configurable);
			}

		}
	}

	/** removes a configurable for a given plugin and config name */
	public void removePluginConfigurable(String configPluginName, String configurableName) throws ConfigException {
		IConfigPlugin plugin = getConfigPlugin(configPluginName);
		if (plugin == null) {
			throw new CannotAccessConfigException("plugin not found");
		}
		// A configurable that does not exist is reported as CannotAccessConfigException rather
		// than ignored.
		IMutableConfigurable configurable = plugin.getConfigurable(configurableName);
		if (configurable == null) {
			throw new CannotAccessConfigException("configurable not found");
		} else {
			plugin.removeConfigurable(configurable);
		}
	}

	/**
	 * creates a configurable (but not save it into configuration) for a given
	 * plugin, for a configName and for given properties which should fill the
	 * new configurable
	 */
	public IMutableConfigurable createPluginConfigurable(String configPlugin, String configurableName, Properties properties) throws ConfigException {
		// get plugin
		IConfigPlugin plugin = getConfigPlugin(configPlugin);
		if (plugin == null) {
			throw new CannotAccessConfigException("plugin not found");
		} else {
			// convert the given properties into config properties
			return plugin.createConfigurable(configurableName, getConfigurableProperties(properties));
		}
	}

	/**
	 * reloads config properties file and the configuration framework reloads
	 * all configuration settings for the configured configuration manager
	 * (config plugins and their objects are reloaded too)
	 */
	public void reloadConfiguration() throws InitialConfigException, CannotAccessConfigException {
		// if reloading isn't allowed
		if (!m_configurationWasInitializedByMe) {
			throw new CannotAccessConfigException("the configuration framework has not been initialized by this module");
		}

		// read properties to load cm.config.root and cm.config.manager
		// properties are replaced (<%servletpath%>)
		Properties properties = readProxyConfiguration();

		// The root and manager name are read again from the file, so changes made to them since
		// startup take effect on reload.
		String confRoot = properties.getProperty(CONFIG_FILE_PROP);
		if (confRoot == null) {
			throw new CannotAccessConfigException("the configuration framework has not been initialized by this module");
		}
		confRoot = confRoot.trim();

		String confManager = properties.getProperty(CONFIG_MANAGER_PROP);
		if (confManager == null) {
			throw new CannotAccessConfigException(CONFIG_MANAGER_PROP + " entry missing in configuration file " + CONFIG_FILE_NAME);
		}
		confManager = confManager.trim();

		// reload config manager
		String confManagerPath = confRoot + File.separatorChar + confManager;
		// The old manager is terminated before the new one is initialized from the path built from
		// the freshly read file.
		Configuration.getInstance().terminateConfigManager(m_configManagerName);
		Configuration.getInstance().initializeConfigManager(confManagerPath);
		m_configManagerName = confManager;
	}

	/**
	 * @param configPluginName
	 *            complete config plugin URI
	 * @return - config plugin as mutable config plugin
	 */
	private synchronized IConfigPlugin getConfigPlugin(String configPluginName) throws CannotAccessConfigException {
		// get config Manager
		return getConfigManager().getConfigPlugin(configPluginName);
	}

	/**
	 * Reads all properties from the configuration file config.properties.
	 * 
	 * @return java.util.Properties - all Properties of configuration file.
	 *         Properties are loaded from config.properties and should contain
	 *         at least hostname, cm.config.root and cm.config.manager entry
	 */
	public Properties readProxyConfiguration() throws CannotAccessConfigException {
		try {
			Properties properties = null;
			ConfigurationManager configurationManager = ConfigurationManager.getInstance();

			// With s_path set, the file is read from that directory; otherwise the configuration
			// manager looks it up in its own location. The replace strings passed here are the
			// ones known at call time.
			if ((s_path != null) && (s_replaceStrings != null)) {
				/* Use file path and replace string */
				properties = configurationManager.loadPropertiesFromPath(s_path, CONFIG_FILE_NAME, s_replaceStrings);
			} else {
				if ((s_path != null)) {
					/* Use only file path */
					properties = configurationManager.loadPropertiesFromPath(s_path, CONFIG_FILE_NAME);
				} else {
					if (s_replaceStrings != null) {
						/* Use only string replacing */
						properties = configurationManager.loadProperties(CONFIG_FILE_NAME, s_replaceStrings);
					} else {
						/* Just load properties with no file path and no string replace */
						properties = configurationManager.loadProperties(CONFIG_FILE_NAME);
					}
				}
			}

			// A missing file is reported as CannotAccessConfigException. The catch blocks below
			// pass that exception on unchanged and wrap any other failure with its message.
			if (properties == null) {
				throw new CannotAccessConfigException("Failed to load the configuration " + "file " + CONFIG_FILE_NAME);
			}

			return properties;
		} catch (CannotAccessConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new CannotAccessConfigException("Failed to load the configuration file " + CONFIG_FILE_NAME + " (" + e.getMessage() + ")");
		}
	}

	private String appendPath(String path, String appender) {
		// A '/' is added only when the path is non-empty and does not already end in '/' or '\'.
		// For example "a" and "b" give "a/b", "a\" and "b" give "a\b", and "" and "b" give "b".
		if (path.length() > 0) {
			char c = path.charAt(path.length() - 1);
			if (!((c == '/') || (c == '\\'))) {
				path = path + '/';
			}
		}
		return path + appender;
	}

	/**
	 * returns all public (normal) properties of the given configurable object
	 * as Hashmap. If a property of the configurable object is null, the
	 * property isn't part of the returned cfg map
	 */
	public static HashMap convertConfigurable(IConfigurable configurable) {
		/* Get all properties of the configurable */
		HashMap cfg = new HashMap();

		/* If configurable has properties to load */
		IConfigProperty[] configProperties = configurable.getProperties();
		String name;
		String value;
		for (int i = 0; i < configProperties.length; i++) {
			// set public (normal) properties
			name = configProperties[i].getName();
			value = configProperties[i].getValueAsString();

			// only set "normal" property if name and value aren't null
			if ((name != null) && (value != null)) {
				cfg.put(name, value);
			}
		}

		/* Set ID */
		IConfigProperty idProp = configurable.getId();
		if (idProp != null) {
			name = idProp.getName();
			value = idProp.getValueAsString();
			if ((name != null) && (value != null)) {
				cfg.put(name, value);
			}
		}
		// Unlike the Properties variant, this rewrites the map in place. The id is put after the
		// normal properties, so it wins on a name clash.
		if (s_replaceStrings != null) {
			replaceStrings(cfg, s_replaceStrings);
		}
		return cfg;
	}

	private static String getServletPathFromRequest(ServletContext servletContext, ServletRequest request) throws Exception {
		// get physical path of the servlet
		// is normally set by servlet
		String servletPath = (String) request.getAttribute(CONFIG_SERVLETPATH_PROP);

		// The request attribute set by the servlet comes first; an empty value counts as missing
		// and falls back to the real path of the web application root.
		if ((servletPath == null) || (servletPath.length() == 0)) {
			// if the path isn't set by the servlet
			servletPath = servletContext.getRealPath("");
		}

		if (servletPath == null) {
			throw new Exception("no servlet path found");
		}

		// remove the last '/' if it exists, as it is not expected in config
		if (servletPath.endsWith("/") || servletPath.endsWith("\\")) {
			servletPath = servletPath.substring(0, servletPath.length() - 1);
		}

		return servletPath;
	}

	/**
	 * replaces the parameter placeholder(s) (if any) in the property values of
	 * the given property list: example: "Hello <%placeholder%>" with
	 * "placeholder" --> "beautiful" will be changed to "Hello beautiful"
	 * 
	 * @param properties
	 *            The properties to be modified.
	 * @param replaceStrings
	 *            List of ("key", "value") pairs to replace. The keys should be
	 *            plain key, without "<%" or "%>".
	 * @return The properties containing the modified values.
	 */
	private static Properties replaceStrings(Properties properties, Properties replaceStrings) {
		final String REPLACE_STRING_PREFIX = "<%";
		final String REPLACE_STRING_POSTFIX = "%>";

		// check each property
		Enumeration names = properties.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = properties.getProperty(name);

			// check each value if it contains a placeholder
			boolean tryAgain;
			do {
				int start = value.indexOf(REPLACE_STRING_PREFIX);
				int end = value.indexOf(REPLACE_STRING_POSTFIX);

				tryAgain = false;
				// The placeholder is the text between the first "<%" and the first "%>" in the
				// whole value, so it needs at least one character between them. For
				// "<%hostname%>/x", start is 0 and end is 10, 10 > 2 holds, and the key is
				// "hostname". A "%>" before the first "<%", or "<%%>", ends the check for this
				// value.
				if (start >= 0 && end >= 0 && end > (start + REPLACE_STRING_PREFIX.length())) {
					// key for replace string
					String placeHolder = value.substring(start + REPLACE_STRING_PREFIX.length(), end).trim();

					if (placeHolder.length() > 0) {
						// substring before placeholder
						String before = value.substring(0, start);
						// substring after '%>'
						String after = "";
						// Text after "%>" is kept only when something follows it. With hostname
						// "srv", "<%hostname%>:50000/x" becomes "srv:50000/x" and "<%hostname%>"
						// becomes "srv".
						if (end + REPLACE_STRING_POSTFIX.length() < value.length()) {
							after = value.substring(end + REPLACE_STRING_POSTFIX.length());
						}

						// An unknown key stops the loop for this value, so later placeholders in
						// the same value are left as they are. After a successful replacement the
						// whole new value is scanned again from the start, so a replacement value
						// that itself contains "<%key%>" is expanded in the next pass.
						String replaceValue = replaceStrings.getProperty(placeHolder);
						if (replaceValue != null) {
							// replace placeholder
							properties.setProperty(name, before + replaceValue + after);

							// set value again to check for second placeholder
							value = properties.getProperty(name);

							tryAgain = true; // check for second placeholder
						}
					}
				}
			} while (tryAgain);
		} // while
		return properties;
	}

	/**
	 * replaces the parameter placeholder(s) (if any) in the values of the
	 * given map: example: "Hello <%placeholder%>" with "placeholder" -->
	 * "beautiful" will be changed to "Hello beautiful"
	 * 
	 * @param cfg
	 *            The map to be modified.
	 * @param replaceStrings
	 *            List of ("key", "value") pairs to replace. The keys should be
	 *            plain key, without "<%" or "%>".
	 */
	private static void replaceStrings(HashMap cfg, Properties replaceStrings) {
		final String REPLACE_STRING_PREFIX = "<%";
		final String REPLACE_STRING_POSTFIX = "%>";

		// check each property
		String[] attNames = (String[]) cfg.keySet().toArray(new String[cfg.keySet().size()]);
		for (int i = 0; i < attNames.length; i++) {
			String name = attNames[i];
			// Values are read through toString, so any value that gets a replacement is stored
			// back as a String.
			String value = cfg.get(name).toString();

			// check each value if it contains a placeholder
			boolean tryAgain;
			do {
				int start = value.indexOf(REPLACE_STRING_PREFIX);
				int end = value.indexOf(REPLACE_STRING_POSTFIX);

				tryAgain = false;
				if (start >= 0 && end >= 0 && end > (start + REPLACE_STRING_PREFIX.length())) {
					// key for replace string
					String placeHolder = value.substring(start + REPLACE_STRING_PREFIX.length(), end).trim();

					if (placeHolder.length() > 0) {
						// substring before placeholder
						String before = value.substring(0, start);
						// substring after '%>'
						String after = "";
						if (end + REPLACE_STRING_POSTFIX.length() < value.length()) {
							after = value.substring(end + REPLACE_STRING_POSTFIX.length());
						}

						String replaceValue = replaceStrings.getProperty(placeHolder);
						if (replaceValue != null) {
							// replace placeholder
							cfg.put(name, before + replaceValue + after);

							// set value again to check for second placeholder
							value = cfg.get(name).toString();

							tryAgain = true; // check for second placeholder
						}
					}
				}
			} while (tryAgain);
		} // for
	}

	/**
	 * Gets ConfigService User Dataype for further user management operations
	 */
	public IUser getConfigServiceUser() throws UserManagementException {
		// The user is looked up by the fixed name in CONFIG_SERVICE_USER.
		IServiceUserFactory factory = WPUMFactory.getServiceUserFactory();
		return factory.getServiceUser(CONFIG_SERVICE_USER);
	}

	static Class loadClass(String className) {
		try {
			// A missing class is rethrown as an Error, so it is not caught by the Exception
			// handlers in the callers.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
