package com.torberel.wcm.util.http;

import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Proxy settings per URI scheme, read from properties named like the Java system properties:
 * "SCHEME.proxyHost", "SCHEME.proxyPort", "SCHEME.nonProxyHosts" ('|'-separated host names, '*'
 * as wildcard at either end) and "SCHEME.proxySystem" (the id of a proxy server of the landscape).
 * A proxy set by setProxyUri takes the place of host and port.
 */
public class ProxyInfo implements IProxyInfo
{
	private final Properties props;
	private final Map proxies = new HashMap();

	/**
	 * The JVM's default proxy, from the system properties.
	 */
	public ProxyInfo()
	{
		this(System.getProperties());
	}

	public ProxyInfo(Properties config)
	{
		props = config != null ? config : new Properties();
	}

	/**
	 * Uses proxy for requests with the scheme of base.
	 */
	public synchronized void setProxyUri(IHierarchicalUri base, IHierarchicalUri proxy)
	{
		proxies.put(base.getScheme().toLowerCase(Locale.ENGLISH), proxy);
	}

	/**
	 * The proxy system id configured for a scheme (the http one when the scheme has none).
	 */
	public String getProxySystemID(String scheme)
	{
		String id = props.getProperty(scheme.toLowerCase(Locale.ENGLISH) + ".proxySystem");
		if (id == null || id.length() == 0)
			id = props.getProperty("http.proxySystem");
		return id != null && id.length() > 0 ? id : null;
	}

	/**
	 * The proxy to send a request for url through, or null to connect directly.
	 */
	public synchronized HttpUrl getProxyFor(HttpUrl url)
	{
		String scheme = url.getScheme();
		if (isNonProxyHost(scheme, url.getHost()))
			return null;

		IHierarchicalUri proxy = (IHierarchicalUri) proxies.get(scheme);
		if (proxy != null)
		{
			return proxy instanceof HttpUrl ? (HttpUrl) proxy : new HttpUrl(proxy.getScheme(), proxy.getAuthority(), "/", null);
		}

		String host = props.getProperty(scheme + ".proxyHost");
		if (host == null || host.length() == 0)
			return null;
		int port = "https".equals(scheme) ? 443 : 80;
		String portString = props.getProperty(scheme + ".proxyPort");
		if (portString != null && portString.length() > 0)
			port = Integer.parseInt(portString.trim());
		return new HttpUrl("http", host, port, "/", null);
	}

	private boolean isNonProxyHost(String scheme, String host)
	{
		String list = props.getProperty(scheme + ".nonProxyHosts");
		if (list == null && "https".equals(scheme))
			list = props.getProperty("http.nonProxyHosts");
		if (list == null)
			return false;
		host = host.toLowerCase(Locale.ENGLISH);
		for (StringTokenizer tok = new StringTokenizer(list, "|"); tok.hasMoreTokens();)
		{
			String pattern = tok.nextToken().trim().toLowerCase(Locale.ENGLISH);
			if (pattern.length() == 0)
				continue;
			if (pattern.startsWith("*") ? host.endsWith(pattern.substring(1))
					: pattern.endsWith("*") ? host.startsWith(pattern.substring(0, pattern.length() - 1))
					: host.equals(pattern))
				return true;
		}
		return false;
	}
}
