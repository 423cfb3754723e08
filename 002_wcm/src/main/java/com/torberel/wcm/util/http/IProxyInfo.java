/*
 * Maps a target URL to a proxy URL, and a host name to an ID string.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.util.uri.HttpUrl;

public interface IProxyInfo {

	public HttpUrl getProxyFor(HttpUrl url);
	public String getProxySystemID(String host);
	
}
