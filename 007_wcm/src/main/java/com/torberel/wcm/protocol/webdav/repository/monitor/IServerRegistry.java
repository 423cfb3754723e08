/*
 * Adds and removes server components; ServerCollection keys them by host or URI.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

public interface IServerRegistry {
	public void register(IServerComponent server) throws Exception;
	public void unregister(IServerComponent server);
}
