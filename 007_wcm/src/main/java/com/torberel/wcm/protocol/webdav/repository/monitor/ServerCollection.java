/*
 * Keeps the monitored HTTP servers of a repository as child components of a container and reports
 * one combined state for them. register picks a short key (the host), falls back to a longer key
 * built from the URI when the short one is taken, stamps that key on the server as its ID and adds
 * a ServerProxy child that receives the server as its parameter. unregister removes the child by
 * that ID. contextualize must run first, because it supplies the container manager that every
 * other call uses.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ComponentStateHandler;
import com.torberel.wcm.crt.component.ContextException;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.IComponentInfo;
import com.torberel.wcm.crt.component.IComponentManager;
import com.torberel.wcm.crt.component.IContainer;
import com.torberel.wcm.crt.component.IContainerManager;
import com.torberel.wcm.crt.component.IContext;
import com.torberel.wcm.crt.component.IContextualizable;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.component.IThreadSafe;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public final class ServerCollection implements IComponent, IContainer, IContextualizable, IThreadSafe, ILifecycleInfo, IComponentInfo, IServerRegistry {
	private static final Location log = Location.getLocation(ServerCollection.serverCollectionClass == null ? (ServerCollection.serverCollectionClass=classForName("com.torberel.wcm.protocol.webdav.repository.monitor.ServerCollection")) : ServerCollection.serverCollectionClass);
	public static final String NAME = "servers";
	/**
	 * Starts as NAME; contextualize replaces it only when the context parameters are a String.
	 */
	private String name = NAME;
	private final ComponentStateHandler stateHandler = new ComponentStateHandler(this);
	private IContainerManager containerManager;
	/**
	 * Rebuilt by every getState call and returned by getLastConfigurationException, so it reflects
	 * the most recent state query.
	 */
	private ConfigurationException dummyException;

	public void register(IServerComponent server) throws Exception {
		String key = ServerProxy.getKey(server,false);
		if (containerManager.hasComponent(key)) {
			key = ServerProxy.getKey(server,true);
		}		
		// If the long key is also taken, nothing is added and the server's ID is left unchanged.
		if (!containerManager.hasComponent(key)) {
			// Set before addChild because ServerProxy.contextualize reads the ID as its name.
			server.setID(key);
			containerManager.addChild(key,(serverProxyClass==null ? (serverProxyClass=classForName("com.torberel.wcm.protocol.webdav.repository.monitor.ServerProxy")) : serverProxyClass).getName(),null,null,server);
		}
	}
	public void unregister(IServerComponent server) {
		// Relies on the ID assigned in register; a server that was never added has no matching
		// child.
		containerManager.removeChild(server.getID());
	}
	/**
	 * Returns null until contextualize has run.
	 */
	public IComponentManager getComponentManager() {
		return containerManager;
	}
	// IContextualizable
	public void contextualize(IContext context) throws ContextException {
		// The pre and post calls on stateHandler bracket the setup.
		stateHandler.preContextualize();
		this.containerManager = context.getContainerManager();
		Object parm = context.getParameters();
		if (parm instanceof String) name=(String)parm;
		stateHandler.postContextualize();
	}
	// ILifecycleInfo
	public Date getCreationDate() {
		return stateHandler.getCreationDate();
	}
	public Date getLastReconfigurationDate() {
		return stateHandler.getLastReconfigurationDate();
	}
	public Date getNextAutoRestartDate() {
		return stateHandler.getNextAutoRestartDate();
	}
	public StartupException getStartupException() {
		return stateHandler.getStartupException();
	}
	/**
	 * Recomputes the state from the children on each call rather than storing it.
	 */
	public ComponentState getState() {
		final String[] childKeys = getComponentManager().listComponentKeys();
		int countNotRunning = 0;
		int countNotInit = 0;
		int countConfigException = 0;
		IComponent comp = null;
		for (int i=0; i < childKeys.length; i++) {
			comp = null;
			try {
				// A child that fails lookup or the ILifecycleInfo cast is logged at debug level
				// and counted in no bucket.
				comp = getComponentManager().lookupComponent(childKeys[i]);
				final ComponentState state = ((ILifecycleInfo)comp).getState();
				if (state != null) {
					if (ComponentState.NOT_INIT.equals(state)) {
						countNotInit++;
					} else if (!ComponentState.RUNNING.equals(state)) {
						countNotRunning++;
					}
				}
				if ( ((ILifecycleInfo)comp).getLastConfigurationException() != null ) {
					countConfigException++;
				}
			} catch(Exception ex) {
				Location.getLocation(this.getClass()).debugT(LoggingFormatter.extractCallstack(ex));
			} finally {
				// Each looked-up child is released even when reading its state throws.
				if (comp != null) getComponentManager().releaseComponent(comp); 
			}
		}
		dummyException = null;
		// NOT_INIT only when every child is NOT_INIT; with no children, neither this branch nor
		// the next applies, so the result is RUNNING.
		if (countNotInit > 0 && countNotInit == childKeys.length) {
			return ComponentState.NOT_INIT;
		} else if (countNotRunning == childKeys.length && childKeys.length > 0) {
			return ComponentState.INIT_ERROR;				
		} else {
			// Example: three children, two INIT_ERROR and one RUNNING, gives RUNNING with an
			// exception set; a mix of NOT_INIT and INIT_ERROR also ends here.
			if (countNotRunning > 0 || countConfigException > 0) dummyException = new ConfigurationException("");
			return ComponentState.RUNNING;
		}
	}
	/**
	 * Non-null only if the last getState found a child not running or reporting a configuration
	 * exception.
	 */
	public ConfigurationException getLastConfigurationException() {
		return dummyException;
	}
	// IComponentInfo
	public String getDescription(Locale locale) {
		return "Lists all HTTP Servers used in this Web Repository";
	}
	public String getName() {
		return name;
	}
	// IComponentInfo
	public Properties getProperties() {
		return null;
	}
	
	/**
	 * Resolves the cached serverCollectionClass and serverProxyClass on first use, turning a
	 * missing class into NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			
			return Class.forName(className);
		} catch(ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	static Class serverCollectionClass;
	static Class serverProxyClass;
}
