/*
 * Reads one landscape system's properties once, at construction, into fixed settings and answers
 * per-user credential lookups for that system. The constructor parses the "server" URI and any
 * aliases, reads the default user and password, the connection cap and the same-domain flag, and
 * builds a BackendConnection from the credentials registered for the system type.
 * getUserMappingFor then reuses that single connection for every caller, serialising access on
 * this instance and falling back to anonymous whenever no mapping can be obtained.
 */
package com.torberel.wcm.protocol.webdav.repository.landscape;

import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.ILogonDataBroker;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.service.landscape.ICredential;
import com.torberel.wcm.service.landscape.ICredentialList;
import com.torberel.wcm.service.landscape.ICredentialListIterator;
import com.torberel.wcm.service.landscape.ICredentialsFactory;
import com.torberel.wcm.service.landscape.ISystem;
import com.torberel.wcm.service.landscape.ISystemFactory;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

final class ServerInfo implements IServerInfo {
	private static final Location log = Location.getLocation(ServerInfo.class);
	private static final String PROP_SERVER = "server";
	private static final String PROP_HTTP_MAX = "http.maxConnections";
	private static final String PROP_SAME_USER_DOMAIN = "sameUserDomain";
	private static final String PROP_SERVER_ALIASES = "server.aliases";
	private static final String PROP_APPLY_USER_MAPPING = "applyUserMapping";
	/**
	 * Equals Integer.MAX_VALUE, so an unset or unreadable cap sets no practical limit.
	 */
	private static final int DEFAULT_HTTP_MAX = 2147483647;
	private final String systemID;
	private final IHierarchicalUri uri;
	private final UserInfo defaultUserInfo;
	private final BackendConnection connection;
	private final int maxHttpConnections;
	private final boolean isSameUserDomain;
	private final boolean applyUserMapping;
	private final List aliases;

	ServerInfo(ISystem m_system, ISystemFactory factory) throws MalformedURLException {
		this.systemID = m_system.getId();
		this.uri = UriFactory.parseHierarchicalUri(m_system.getProperty(PROP_SERVER));
		this.defaultUserInfo = getDefaultUserInfo(m_system);
		this.applyUserMapping = true;
		this.isSameUserDomain = getBoolean(m_system, PROP_SAME_USER_DOMAIN, false);

		this.maxHttpConnections = getInt(m_system, PROP_HTTP_MAX, DEFAULT_HTTP_MAX);
		this.aliases = getUris(m_system, PROP_SERVER_ALIASES);

		// applyUserMapping is set to true just above, so the connection always comes from
		// getBackendConnection, which can still return null when no credentials are found.
		this.connection = (this.applyUserMapping ? getBackendConnection(m_system, factory) : null);

		if (log.beDebug())
			log.debugT(new StringBuffer().append("new Info about: ").append(this.systemID).append(" applyusermapping: ").append(this.applyUserMapping).append(" connection: ").append(this.connection).toString());
	}

	public String toString() {
		return new StringBuffer().append("ServerInfo[").append(this.systemID).append("]").toString();
	}

	public IHierarchicalUri getUri() {
		return this.uri;
	}

	public UserInfo getDefaultUserMapping() {
		return this.defaultUserInfo;
	}

	public UserInfo getUserMappingFor(IUser user) {
		if (this.connection != null) {
			boolean debug = log.beDebug();
			// The shared connection is reset, enriched and read as one step; without the lock two
			// callers could interleave and one could receive the other user's mapped credentials.
			synchronized (this) {
				// Clearing first makes getUser and getPassword reflect only this call's enrich,
				// not the values left by the previous user.
				this.connection.reset();
				ILogonDataBroker broker = user.getMappingInfo();
				if (broker != null) {
					if (debug)
						log.debugT("got logon broker");
					try {
						broker.enrich(this.connection);
						if (debug)
							log.debugT("enriched connnection");
						return UserInfo.valueOf(this.connection.getUser(), this.connection.getPassword());
					} catch (Exception ex) {
						log.infoT(new StringBuffer().append("unable to get usermapping of ").append(((IUMPrincipal) user).getId()).append(" for system ").append(this.systemID).append(" - ").append(LoggingFormatter.extractCallstack(ex)).toString());
					}
				} else if (debug) {
					log.debugT(new StringBuffer().append("no logon broker for system ").append(this.systemID).toString());
				}
			}
		}
		// Reached when there is no connection, the user has no broker, or enrich failed.
		return UserInfo.ANONYMOUS;
	}

	public int getMaxHttpConnections() {
		return this.maxHttpConnections;
	}

	public boolean isSameUserDomain() {
		return this.isSameUserDomain;
	}

	public List getAliasUris() {
		return this.aliases;
	}

	private static UserInfo getDefaultUserInfo(ISystem m_system) {
		return UserInfo.valueOf(m_system.getProperty("user"), m_system.getProperty("password"));
	}

	/**
	 * Flattens every non-empty property of every credential registered for the system's type into
	 * one Properties object, keyed as credential name, a dot, then property name; for example
	 * credential "basic" with property "user" gives key "basic.user". An exception partway through
	 * is logged and whatever was collected is kept; if nothing was collected, no connection is
	 * built and user mapping always yields anonymous.
	 */
	private static BackendConnection getBackendConnection(ISystem m_system, ISystemFactory factory) {
		Properties credentialsProps = new Properties();
		try {
			if (factory != null) {
				ICredentialsFactory credentialsFactory = factory.getCredentialsFactory();
				if (credentialsFactory != null) {
					ICredentialList credentials = credentialsFactory.getCredentials(m_system.getType());
					if (credentials != null) {
						ICredentialListIterator iterator = credentials.iterator();
						while (iterator.hasNext()) {
							ICredential credential = iterator.next();
							Enumeration names = credential.getPropertyNames();
							while (names.hasMoreElements()) {
								String name = (String) names.nextElement();
								String value = credential.getProperty(name);
								if ((value != null) && (value.length() > 0)) {
									credentialsProps.put(new StringBuffer().append(credential.getName()).append('.').append(name).toString(), value);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			log.errorT(new StringBuffer().append("retrieving credentials for system ").append(m_system.getId()).append(" - ").append(LoggingFormatter.extractCallstack(ex)).toString());
		}

		if (credentialsProps.isEmpty()) {
			log.warningT(new StringBuffer().append("no credentials for system ").append(m_system.getId()).toString());
			return null;
		}

		return new BackendConnection(m_system, credentialsProps);
	}

	/**
	 * Returns the default for a missing or empty value and also for a non-number; for example
	 * "abc" logs a warning and yields the default.
	 */
	private int getInt(ISystem m_system, String propname, int defValue) {
		String value = m_system.getProperty(propname);
		if ((value != null) && (value.length() > 0))
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				log.warningT(new StringBuffer().append("not a number: ").append(value).append("- ").append(LoggingFormatter.extractCallstack(e)).toString());
			}
		return defValue;
	}

	/**
	 * Only the text "true", ignoring case and surrounding whitespace, gives true; "yes" gives
	 * false, and only a missing or empty value gives the default.
	 */
	private boolean getBoolean(ISystem m_system, String propname, boolean defValue) {
		String value = m_system.getProperty(propname);
		if ((value != null) && (value.length() > 0))
			return "true".equalsIgnoreCase(value.trim());
		return defValue;
	}

	private List getUris(ISystem m_system, String propname) throws MalformedURLException {
		String value = m_system.getProperty(propname);
		if ((value != null) && (value.length() > 0)) {
			List result = new ArrayList();
			StringTokenizer tok = new StringTokenizer(value, " \t\r\n");
			while (tok.hasMoreTokens()) {
				result.add(UriFactory.parseUri(tok.nextToken()));
			}
			return result;
		}
		return Collections.EMPTY_LIST;
	}

}
