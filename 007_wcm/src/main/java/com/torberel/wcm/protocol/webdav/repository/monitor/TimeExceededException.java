/*
 * Thrown by ITimeGuard checks; MonitorStream rethrows it as an InterruptedIOException.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.torberel.wcm.repository.ResourceException;

public class TimeExceededException extends ResourceException {
	public TimeExceededException(String msg) {
		super(msg,false);
	}
}
