/*
 * Declares a cookie with a key, a version, an expiry test, a URI match and its header text.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.util.uri.IUri;

public interface ICookie {

	public boolean isExpired();
	public boolean appliesTo(IUri httpUrl);
	public String getKey();
	public int getVersion();
	public String getHeaderValue();
	
}
