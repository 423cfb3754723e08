/*
 * Adds creation and expiry times, as long values, to ICookie.
 */
package com.torberel.wcm.util.http;

public interface IExtendedCookie extends ICookie {

	public long getCreationTime();

	public long getExpiryTime();

	public IExtendedCookie setExpiryTime(long date);

}
