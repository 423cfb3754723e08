/*
 * Read-only view of one remote server's settings: base URI, alias URIs, connection cap,
 * same-user-domain flag, and credentials, either the system default or mapped per portal user.
 */
package com.torberel.wcm.protocol.webdav.repository.landscape;

import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.util.List;

public abstract interface IServerInfo {
	public abstract IHierarchicalUri getUri();

	public abstract UserInfo getDefaultUserMapping();

	public abstract UserInfo getUserMappingFor(IUser user);

	public abstract int getMaxHttpConnections();

	public abstract boolean isSameUserDomain();

	public abstract List getAliasUris();
}
