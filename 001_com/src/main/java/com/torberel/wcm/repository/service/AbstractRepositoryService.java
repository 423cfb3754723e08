/*
 * Provides the base lifecycle for repository services run as components: configure reads the
 * service ID and description, start resolves the configured repository managers and hands them to
 * startUpImpl, and stop calls shutDownImpl. Every lifecycle step is bracketed by pre and post
 * calls on the shared ComponentStateHandler, which records state, errors, dates and timings. Those
 * records feed the getters and the monitoring data built by retrieveMonitorData. notify assigns a
 * running repository manager to the service when one is added later. When a manager cannot take
 * the service, the service is removed from that repository through a registry reached by
 * reflection.
 */
package com.torberel.wcm.repository.service;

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
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.component.ComponentEvent;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ComponentStateHandler;
import com.torberel.wcm.crt.component.IAutoStartable;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.IComponentInfo;
import com.torberel.wcm.crt.component.IComponentListener;
import com.torberel.wcm.crt.component.IConfigurable;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.component.IThreadSafe;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.manager.IManagerFactory;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class AbstractRepositoryService implements IRepositoryService,
		IThreadSafe, IComponent, IConfigurable, IAutoStartable,
		IComponentInfo, ILifecycleInfo, IComponentListener,
		IMonitorInfoProvider {

	private static Location log = Location
			.getLocation(AbstractRepositoryService.class);

	/**
	 * All the servlet parameter names below begin with PARAMETER_PREFIX "_".
	 */
	public static final String PARAMETER_SERVICE = "_Service";
	public static final String PARAMETER_ACTION = "_Action";
	public static final String PARAMETER_RESOURCE = "_Resource";
	public static final String PARAMETER_REPOSITORY = "_Repository";
	public static final String PARAMETER_IS_GLOBAL = "_isGlobal";
	public static final String PARAMETER_LOCATION = "_Location";
	public static final String PARAMETER_POPUP = "_Popup";
	public static final String PARAMETER_PREFIX = "_";
	public static final String PARAMETER_TRUE = "true";
	public static final String PARAMETER_FALSE = "false";

	/**
	 * Set from the "name" property by the Properties constructor and overwritten from the
	 * configuration in configure.
	 */
	protected String id = null;
	protected String description = null;
	/**
	 * A clone of the constructor argument, so later changes to the caller's Properties object do
	 * not reach this service.
	 */
	protected Properties properties = null;
	protected IConfiguration config = null;
	/**
	 * Shared by every lifecycle method and by the monitoring helpers. It holds the current
	 * ComponentState, the last startup and configuration exceptions, and the dates and timings.
	 */
	protected final ComponentStateHandler stateHandler = new ComponentStateHandler(this);

	public AbstractRepositoryService() {
	}

	public AbstractRepositoryService(Properties properties)
			throws ResourceException {

		if (properties != null) {
			this.properties = (Properties) properties.clone();
		}
		this.id = (String) this.properties.get("name");
		
	}

	/**
	 * Static methods cannot be overridden, so a subclass hides this with its own static
	 * getInstanceType; calling this version always throws.
	 */
	public static int getInstanceType() {
		throw new RuntimeException(
				"Must overwrite static method getInstanceType()");
	}


	public final String getID() {
		return this.id;
	}


	public String getDescription() {
		return this.description;
	}


	/**
	 * Default answer for services that do not handle servlet calls; subclasses override it to act
	 * on the parameters.
	 */
	public String acceptServletCall(Properties parameter,
			IResourceContext context) throws ResourceException {
		return "No Action performed. The called service doesn't support your call.";
	}

	/**
	 * Configures the service. Implementation for IConfigurable.
	 * 
	 * @param config
	 * @throws ConfigurationException
	 */
	public final void configure(IConfiguration config)
			throws ConfigurationException {
		// The state handler must see preConfigure before the fields change and postConfigure
		// after, so it can record the reconfiguration.
		stateHandler.preConfigure();
		this.config = config;
		// The ID is required and replaces any ID taken from the constructor's properties, while
		// the description is optional and defaults to null.
		this.id = this.config.getAttribute(CONFIG_ATTRIBUTE_NAME.ID);
		this.description = this.config.getAttribute(
				CONFIG_ATTRIBUTE_NAME.DESCRIPTION, null);
		stateHandler.postConfigure();
	}

	/**
	 * Starts up the service. Implementation for IAutoStartable.
	 * 
	 * @throws StartupException
	 */
	public final void start() throws StartupException {
		stateHandler.preStart();
		//adds the Performance Data provider to the Monitoring Service:
		try {
			IMonitorService ms = (IMonitorService) ResourceFactory.getInstance()
					.getServiceFactory()
					.getService("KmMonitorGlobalService");
			ms.registerInfoProvider("Repository Services", this.id, this);
		} catch (ResourceException ex) {
			log.errorT(LoggingFormatter.extractCallstack(ex));
		}
		try {
			Collection rms = new ArrayList();
			String list = config
					.getAttribute(CONFIG_ATTRIBUTE_NAME.MANAGER_LIST);
			// Manager IDs that the manager factory does not know resolve to null and are left out,
			// so startUpImpl may receive fewer managers than were listed, or none.
			List managerIDs = parseValueList(list, ",");
			IManagerFactory mf = ResourceFactory.getInstance()
					.getManagerFactory();
			for (int i = 0; i < managerIDs.size(); i++) {
				IRepositoryManager rm = mf
						.getRepositoryManager((String) managerIDs.get(i));
				if (rm != null) {
					rms.add(rm);
				}
			}
			startUpImpl(rms);
		} catch (ConfigurationException ex) {
			// postStart records the failure and returns the StartupException that is rethrown; the
			// startup time is logged on every exit path.
			StartupException x = stateHandler.postStart(ex);
			logStartUpTime();
			throw x;
		} catch (StartupException ex) {
			StartupException x = stateHandler.postStart(ex);
			logStartUpTime();
			throw x;
		} catch (ServiceNotAvailableException ex) {
			List ids = ex.getRepositoryManagerIDs();
			if (ids != null && ids.size() > 0) {
				log.errorT("Service " + this.getID()
						+ " will be not available at these repositories: "
						+ ids.toString()
						+ ", see previous errors for details");
				Iterator it = ids.iterator();
				while (it.hasNext()) {
					try {
						callRegistry_updateRepository((String) it.next(),
								this.getID(), false);
					} catch (ConfigurationException cx) {
						StartupException x = stateHandler.postStart(cx);
						logStartUpTime();
						throw x;
					}
				}
			} else {
				log
						.errorT(
								"start(217)",
								"List of repository manager IDs in ServiceNotAvailableException is null or empty: "
										+ LoggingFormatter
												.extractCallstack(ex));
			}
		} catch (Exception ex) {
			StartupException x = stateHandler
					.postStart(new StartupException(this.getID()
							+ ": runtime exception during start up: "
							+ ex.getMessage(), ex));
			logStartUpTime();
			throw x;
		} catch (LinkageError l) {
			stateHandler.postStart(new StartupException(this.getID()
					+ ": linkage error during start up: "
					+ l.getClass().getName() + " " + l.getMessage(), l));
			logStartUpTime();
			throw l;
		}
		stateHandler.postStart();
		logStartUpTime();
	}

	/**
	 * Shuts down the service. Implementation for IAutoStartable.
	 */
	public final void stop() {
		stateHandler.preStop();
		// shutDownImpl logs WcmExceptions instead of throwing them, so postStop is always reached
		// unless a runtime exception escapes.
		shutDownImpl();
		stateHandler.postStop();
	}

	public String getName() {
		return this.id;
	}
	public String getDescription(Locale locale) {
		return getDescription();
	}

	public Properties getProperties() {
		// Every configuration attribute is exposed with a "config-" prefix, with encrypted ones
		// masked. The extra "type" key marks the component kind.
		Properties props = convertConfigToProperties(config, "config-");
		props.setProperty("type", "RepositoryService");
		return props;
	}
	
	public final ComponentState getState() {
		return stateHandler.getState();
	}
	
	public ConfigurationException getLastConfigurationException() {
		return stateHandler.getLastConfigurationException();
	}
	
	public StartupException getStartupException() {
		return stateHandler.getStartupException();
	}
	
	public final Date getCreationDate() {
		return stateHandler.getCreationDate();
	}
	
	public Date getLastReconfigurationDate() {
		return stateHandler.getLastReconfigurationDate();
	}
	
	public Date getNextAutoRestartDate() {
		return stateHandler.getNextAutoRestartDate();
	}

	/**
	 * Reacts only to COMPONENT_ADDED events for repository managers. A manager that reports a
	 * lifecycle state must be RUNNING; one that does not implement ILifecycleInfo is accepted as
	 * it is.
	 */
	public final void notify(ComponentEvent event) {
		if (!event.getType().equals(ComponentEvent.Type.COMPONENT_ADDED)) {
			return;
		}
		if (IRepositoryManager.class
				.isAssignableFrom(event.getComponentClass())) {
			IRepositoryManager mgr = null;
			try {
				mgr = (IRepositoryManager) CrtSystem.getInstance()
						.lookupComponentByUri(event.getComponentUri());
			} catch (ComponentException ex) {
				log.errorT(LoggingFormatter.extractCallstack(ex));
				return;
			}
			if (mgr == null) {
				log.errorT("Repository not found: "
						+ event.getComponentUri().toString());
				return;
			} else {
				if (mgr instanceof ILifecycleInfo) {
					if (!ComponentState.RUNNING.equals(((ILifecycleInfo) mgr)
							.getState())) {
						return;
					}
				}
				IRepositoryService s = null;
				try {
					// set s only if a service of this type is available for
					// this repository manager
					s = ResourceFactory.getInstance().getServiceFactory()
							.getRepositoryService(
									ResourceFactory.getInstance()
											.getManagerFactory()
											.getRepositoryManager(mgr.getID()),
									getServiceType());
				} catch (ResourceException e) {
					log.errorT(LoggingFormatter.extractCallstack(e));
				}
				if (s != null) {
					try {
						addRepositoryAssignment(mgr);
					} catch (ServiceNotAvailableException ex) {
						try {
							log
									.errorT("Service "
											+ this.getID()
											+ " will be not available at these repositories: "
											+ mgr.getID()
											+ ", see previous errors for details");
							// When the manager cannot take this service, it is removed from that
							// repository; a failure here is only logged, since notify cannot
							// throw.
							callRegistry_updateRepository(mgr.getID(),
									this.getID(), false);
						} catch (ConfigurationException cx) {
							log
									.errorT("notify(324)",
											LoggingFormatter
													.extractCallstack(cx));

						}
					}
				}
			}
		}
	}

	/**
	 * Implements startup of the service. Will call startUp(). This might be
	 * overwritten by service implementation.
	 * 
	 * @param repositoryManagers
	 * @throws ConfigurationException
	 * @throws StartupException
	 * @throws ServiceNotAvailableException
	 */
	protected void startUpImpl(Collection repositoryManagers)
			throws ConfigurationException, StartupException,
			ServiceNotAvailableException {
		// WcmExceptions from startUp are wrapped so start can treat them like any other startup
		// failure.
		try {
			startUp(repositoryManagers);
		} catch (WcmException x) {
			throw new StartupException(x);
		}
	}

	/**
	 * start up of service is called within startUpImpl().
	 * 
	 * @param repositoryManagers
	 */
	protected void startUp(Collection repositoryManagers) throws WcmException {
		log.infoT("The repository service implementation does not overwrite the startUpImpl() method: "
				+ this.id);
	}

	/**
	 * Shuts down the service.
	 */
	protected void shutDownImpl() {
		// Any WcmException from shutDown is logged with its call stack and not rethrown, so
		// stopping cannot fail through this path.
		try {
			shutDown();
		} catch (WcmException x) {
			log.errorT("shutDown failed: " + x.getMessage() + ": " + LoggingFormatter.extractCallstack(x));
		}
	}
	
	/**
	 * shut down of service is called within shutDownImpl().
	 * 
	 * @throws WcmException 
	 */
	protected void shutDown() throws WcmException {
		log.infoT("The repository service implementation does not overwrite the shutDownImpl() method: "
				+ this.id);
	}

	/**
	 * This method will be called, if the repositoryManager was added. Within
	 * this method you might activate the service for the repository together
	 * with a specific configuration set inside the repository manager.
	 */
	protected void addRepositoryAssignment(IRepositoryManager mgr)
			throws ServiceNotAvailableException {
		log
				.errorT("The repository service implementation does not overwrite the addRepositoryAssignment() method: "
						+ this.id);
	}

	/**
	 * This method will be called, if the repositoryManager will be removed.
	 * Within this method you might deactivate a service for a specific
	 * repository.
	 */
	protected void removeRepositoryAssignment(IRepositoryManager mgr)
			throws WcmException {
	}

	public final static Properties convertConfigToProperties(IConfiguration config) {
		return convertConfigToProperties(config, null);
	}
	
	/**
	 * Builds Properties from all configuration attributes that have a value. Attributes that a
	 * DefaultConfiguration marks as encrypted are written as "******" instead of their value. A
	 * non-null prefix is prepended to each key, so with "config-" the attribute "name" becomes
	 * "config-name".
	 */
	protected final static Properties convertConfigToProperties(IConfiguration config, String prefix) {
		Properties props = new Properties();
		String[] attributeNames = config.getAttributeNames(); 
		String name;
		String value;
	
		DefaultConfiguration dConfig = null;
		
		if(config instanceof DefaultConfiguration)
			dConfig = (DefaultConfiguration)config;
		
		for (int i = 0; i < attributeNames.length; i++) {
			name = attributeNames[i];
			value = null;			
			
			if(dConfig != null && dConfig.isEncryptedProperty(name)) {
				value = "******";
			} else {			
				value = config.getAttribute(name, null);								
			}
			
			// Attributes with no value are left out, because Properties cannot hold null values.
			if (value != null) {
				if (prefix != null) {
					name = prefix + name;
				}
				props.setProperty(name, value);
			}
		}
		return props;
	}

	/**
	 * Split a list of values at the given separator.
	 * 
	 * @param values
	 * @return
	 */
	private List parseValueList(String values, String separator) {
		List list = new LinkedList();
		if (values == null) {
			return list;
		}
		StringTokenizer st = new StringTokenizer(values, separator);
		while (st.hasMoreTokens()) {
			list.add(st.nextToken().trim());
		}
		return list;
	}
	

	private void logStartUpTime() {
		// Configuration time plus start time, divided by 1000.0 and reported as seconds: 1200 and
		// 300 give 1.5.
		long time = stateHandler.getConfigurationTime() + stateHandler.getStartTime();
		double sec = time / 1000.0;
		log.debugT("Startup of repository service " + this.getID() + " took " + sec + " seconds");
	}
	
	/**
	 * Looks up CmRegistry by name through the component class loader registry, gets its singleton
	 * through the static getInstance, and calls updateRepository(id, serviceID, addOrRemove). In
	 * this class it is always called with false, which removes the service from the repository. An
	 * InvocationTargetException is unwrapped so that the ConfigurationException carries the
	 * registry's own exception as its cause.
	 */
	private void callRegistry_updateRepository(String id, String serviceID,
			boolean addOrRemove) throws ConfigurationException {
		try {
			Class regClass = CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.runtime.CmRegistry");
			Object reg = regClass.getMethod("getInstance").invoke(null);
			regClass.getMethod("updateRepository",
					new Class[] { String.class, String.class, boolean.class })
					.invoke(reg, new Object[] { id, serviceID,
							new Boolean(addOrRemove) });
		} catch (InvocationTargetException ex) {
			throw new ConfigurationException(ex.getMessage(), ex
					.getTargetException());
		} catch (Exception ex) {
			throw new ConfigurationException(ex.getMessage(), ex);
		}
	}
	
	// implementation of com.sap.netweaver.km.monitor.IMonitorInfoProvider:
	
	public MonitorData retrieveMonitorData() {
		// The only structured entry is the lifecycle property list; the status info, URL and
		// rolling log lists are always empty.
		StructuredDataList sdl = new StructuredDataList();
		sdl.putEntry(createPropertyList(stateHandler));
		
		return new MonitorData(
				convertStatus(stateHandler), 
				new StatusInfoList(), 
				convertConfigData(config), 
				sdl, 
				new URLList(), 
				new RollingLogList());
	}
	
	public static ConfigData convertConfigData(IConfiguration cfg) {
		ConfigData cd = new ConfigData();
		String[] names = cfg.getAttributeNames();
		
		for(int i=0; i<names.length;i++) {
			// The "<no value>" default stands in for attributes without a value, and values that
			// are empty or only whitespace are dropped.
			String value = cfg.getAttribute(names[i], "<no value>");
			if(value != null && !value.trim().equals(""))
				cd.putEntry(names[i], value);
		}
		
		return cd;
	}
	
	/**
	 * Maps the lifecycle state to a monitor status. NOT_INIT, INIT_ERROR and STOPPED give ERROR.
	 * RUNNING gives OK, or WARNING when the last reconfiguration failed. Any other state yields a
	 * StatusInfo with a null status and message.
	 */
	public static StatusInfo convertStatus(ComponentStateHandler sh) {
		Status status = null;
		String message = null;
		StartupException sx = null;
		ConfigurationException cx = null;
		
		if(sh.getState().equals(ComponentState.NOT_INIT)) {
			status = Status.ERROR;
			message = "not started";
		} else if(sh.getState().equals(ComponentState.INIT_ERROR)) {
			status = Status.ERROR;
			sx = sh.getStartupException();
			message = "startup failed: " + sx.getMessage();
		} else if(sh.getState().equals(ComponentState.RUNNING)) {
			cx = sh.getLastConfigurationException();
			if(cx != null) {
				status = Status.WARNING;
				message = "configuration change failed: " + cx.getMessage();
			} else {
				status = Status.OK;
				message = "running";
			}
		} else if(sh.getState().equals(ComponentState.STOPPED)) {
			status = Status.ERROR;
			message = "stopped";
		}
		
		return new StatusInfo(status, message);
	}
	
	public static StructuredData createPropertyList(ComponentStateHandler sh) {
		
		// Only non-null dates, exceptions and states are listed. The startup time is always
		// included: a start time of 2500 shows as "2.5 seconds".
		PropertyList pl = new PropertyList();
		
		if(sh.getCreationDate() != null)
			pl.putEntry("creation date", sh.getCreationDate().toString());			
		
		if(sh.getNextAutoRestartDate() != null)		
			pl.putEntry("next auto-restart", sh.getNextAutoRestartDate().toString());			
					
		if(sh.getLastReconfigurationDate() != null)
			pl.putEntry("last configration change", sh.getLastReconfigurationDate().toString());			
		
		if(sh.getStartupException() != null)
			pl.putEntry("startup error message", sh.getStartupException().toString());
		
		if(sh.getLastConfigurationException()!= null)
			pl.putEntry("configuration error message", sh.getLastConfigurationException().toString());
		
		if(sh.getState()!= null)
			pl.putEntry("CRT state", sh.getState().getName());
		
		pl.putEntry("Startup time", String.valueOf( sh.getStartTime() / 1000.0) + " seconds");
		
		return new StructuredData(
				new Label("Component Lifecycle Info"), 
				pl);
	}
	
	/**
	 * Defines the names of the attributes for the service configuration.
	 */
	public interface CONFIG_ATTRIBUTE_NAME {
		public static final String ID = "name";
		public static final String DESCRIPTION = "description";
		public static final String MANAGER_LIST = "service_manager_list";

	}

}
