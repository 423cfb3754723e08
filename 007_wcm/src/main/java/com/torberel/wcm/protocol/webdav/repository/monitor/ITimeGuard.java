/*
 * Time limit for one request: it is checked before sending and on each body read, and can adjust
 * the requester.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.torberel.wcm.util.http.IRequester;

public interface ITimeGuard {
	public void check() throws TimeExceededException;
	public void check(long now) throws TimeExceededException;
	public void deactivate();
	public long getRemainingMS();
	public void adjustSOTimeout(IRequester requester);
}
