/*
 * Component-framework face of one monitored server. ServerCollection.register adds it as a child
 * with the server as its context parameter; contextualize stores that server and takes its ID as
 * the component name. The state and properties are derived on each call from a fresh statistics
 * snapshot, and the description is the server URI. getKey builds the names used when registering.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ComponentStateHandler;
import com.torberel.wcm.crt.component.ContextException;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.IComponentInfo;
import com.torberel.wcm.crt.component.IContext;
import com.torberel.wcm.crt.component.IContextualizable;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.component.IThreadSafe;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ServerProxy implements IComponent, IContextualizable, IThreadSafe, ILifecycleInfo, IComponentInfo {
	/**
	 * Short key: host for an HttpUrl, otherwise the authority. Long key: authority plus the path
	 * segments in parentheses, joined by spaces and left out for an empty or "/" path. Example:
	 * authority "h:8080" with path "/dav/repo" gives "h:8080 (dav repo)".
	 */
	public static String getKey(IServerComponent server,boolean longVersion) {
		final IHierarchicalUri uri=server.getServerUri();
		if (longVersion) {
			final StringBuffer key = new StringBuffer();
			key.append(uri.getAuthority());
			final String path = uri.getPath();
			if (path != null && path.length() > 0 && !"/".equals(path)) {
				key.append(" (");
				final String[] segments = uri.getPathSegments();
				for (int i=0;i<segments.length;i++) {
					if (i != 0) {
						key.append(' ');
					}
					key.append(segments[i]);
				}
				key.append(")");
			}
			return key.toString();
		} else {
			if (uri instanceof HttpUrl) {
				return ((HttpUrl)uri).getHost();
			} else {
				return uri.getAuthority();
			}
		}
	}
	private final ComponentStateHandler stateHandler = new ComponentStateHandler(this);	
	private IServerComponent server;
	private String name;

	/**
	 * The parameters must be an IServerComponent whose ID has already been set, as register does
	 * before adding the child.
	 */
	public void contextualize(IContext context) throws ContextException {
		stateHandler.preContextualize();
		this.server =  (IServerComponent)context.getParameters();
		this.name = server.getID();
		stateHandler.postContextualize();
	}
	public Date getCreationDate() {
		return stateHandler.getCreationDate();
	}
	public ConfigurationException getLastConfigurationException() {
		return stateHandler.getLastConfigurationException();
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
	 * NOT_INIT until some request has finished. With successes present, the server is INIT_ERROR
	 * once errors plus failures reach the success count. Example: 3 successes, 2 failures and 1
	 * error give 3 >= 3, so INIT_ERROR. With no successes, any error or failure gives INIT_ERROR.
	 */
	public ComponentState getState() {
		final IServerComponent.IStatistics stat=server.getSnapshot();
		if (stat.getRequestCount() > 0) {
			if (stat.getSuccessCount() > 0) {
				if (stat.getFailureCount()+stat.getErrorCount() >= stat.getSuccessCount()) {
					return ComponentState.INIT_ERROR;
				} else {
					return ComponentState.RUNNING;
				}
			} else if (stat.getFailureCount() > 0 || stat.getErrorCount() > 0) {
				return ComponentState.INIT_ERROR;
			} else {
				// Requests were counted but none has finished yet.
				return ComponentState.NOT_INIT;	
			}
		} else {
			return ComponentState.NOT_INIT;	
		}
	}
	public String getDescription(Locale locale) {
		return server.getServerUri().toString();
	}
	public String getName() {
		return name;
	}
	/**
	 * Exports the counters under fixed keys, plus the recent messages under last-error-N and
	 * last-failure-N.
	 */
	public Properties getProperties() {
		final IServerComponent.IStatistics stat = server.getSnapshot();
		final Properties props = new Properties();
		props.setProperty("requests",Integer.toString(stat.getRequestCount()));
		props.setProperty("errors",Integer.toString(stat.getErrorCount()));
		props.setProperty("failures",Integer.toString(stat.getFailureCount()));
		props.setProperty("successes",Integer.toString(stat.getSuccessCount()));
		props.setProperty("response-average",Long.toString(stat.getResponseTimeAverageMS()));
		props.setProperty("bytes-per-second",Integer.toString(stat.getBytesPerSecond()));
		addPropList("last-error",server.getLastErrors(),props);
		addPropList("last-failure",server.getLastFailures(),props);
		return props;
	}
	private void addPropList(String prefix,List items,Properties props) {
		final int n=items.size();
		for (int i=0;i<n;i++) {
			// Index 0 is the oldest kept message, because add appends new ones and drops from the
			// front.
			props.setProperty(prefix+"-"+i,items.get(i).toString());
		}
	}
}
