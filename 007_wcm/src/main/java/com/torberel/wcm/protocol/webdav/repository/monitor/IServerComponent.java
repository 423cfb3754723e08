/*
 * Read-only view of one monitored HTTP server: an ID given at registration, its URI, a snapshot of
 * request counters and averages, and recent error and failure messages.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.util.List;

public interface IServerComponent {
	public String getID();
	public void setID(String id);
	public IHierarchicalUri getServerUri();
	public IStatistics getSnapshot();
	public List getLastErrors();
	public List getLastFailures();
	public interface IStatistics {
		public int getRequestCount();
		public int getErrorCount();
		public int getFailureCount();
		public int getSuccessCount();
		public long getResponseTimeAverageMS();
		public int getBytesPerSecond();
	}
}
