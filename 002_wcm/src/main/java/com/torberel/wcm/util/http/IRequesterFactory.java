/*
 * Declares a factory bound to a base URL and port. It builds absolute URLs from URIs and hands out
 * an IContext per session key and an IRequester per context. It also takes proxy, timeout and
 * connection-limit settings, and has a shutdown call.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.HttpUrl;

import java.net.MalformedURLException;

public interface IRequesterFactory {
	
	public HttpUrl getBase();
	public int getPort();

	public String getAbsoluteURL(String uri);

	public IContext getContext(Object sessionKey);
	public void setBaseURL(String absoluteBase) throws MalformedURLException;
	public void setProxyInfo(IProxyInfo proxyInfos);
	public IRequester getRequester(IContext context) throws WcmException;
	public int getSoTimeout();
	public void setSoTimeout(int soTimeout);
	public void setMaxConnections(int maxConnections);
	public void shutdown();

}
