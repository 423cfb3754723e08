/*
 * Adapts a landscape system to the portal's backend-connection type so it can be passed to a logon
 * data broker's enrich; ServerInfo keeps one instance per system, clears it with reset before each
 * lookup and reads getUser and getPassword afterwards. Connecting and logging off do nothing,
 * because only the mapped user and password are held here.
 */
package com.torberel.wcm.protocol.webdav.repository.landscape;

import com.sap.security.toolkit.login.Credentials;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.AbstractBackendConnection;
import com.torberel.wcm.service.landscape.ISystem;

import java.util.HashMap;
import java.util.Properties;

class BackendConnection extends AbstractBackendConnection {
	private static final Location log = Location.getLocation(BackendConnection.class);
	private static final String USER_KEY = "user";
	private static final String PASSWORD_KEY = "mappedpassword";
	private final ISystem m_system;
	private final Credentials m_credentials;
	private String m_remoteUser;
	private String m_remotePassword;

	public BackendConnection(ISystem system, Properties credentialsProps) {
		this.m_system = system;
		this.m_credentials = new Credentials("", credentialsProps, "");

		if (log.beDebug()) {
			log.debugT(new StringBuffer().append("backend connection for system ").append(this.m_system.getId()).toString());
		}
	}

	/**
	 * Takes the user from key "user" and the password from key "mappedpassword"; an absent key
	 * leaves that field null, and a value that is not a String throws ClassCastException.
	 */
	public void setLogonData(HashMap logonData) {
		if (log.beDebug()) {
			log.debugT(new StringBuffer().append("got logon data: ").append(logonData.keySet()).append(" for system ").append(this.m_system.getId()).toString());
		}
		this.m_remoteUser = ((String) logonData.get("user"));
		this.m_remotePassword = ((String) logonData.get("mappedpassword"));
	}

	public String getRemoteApplication() {
		return this.m_system.getId();
	}

	public void connect() {
	}

	public void logoff() {
	}

	public String getUser() {
		return this.m_remoteUser;
	}

	public String getPassword() {
		return this.m_remotePassword;
	}

	public void reset() {
		this.m_remoteUser = null;
		this.m_remotePassword = null;
	}
}
