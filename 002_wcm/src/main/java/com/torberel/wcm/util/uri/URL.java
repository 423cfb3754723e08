/*
 * Breaks a URL-like string into protocol, host, port, path and query. Each delimiter search
 * removes the part it consumed from a working copy, while the untouched input is kept for
 * toString.
 */
package com.torberel.wcm.util.uri;

import com.torberel.wcm.WcmObject;

public class URL extends WcmObject 
{
	private String url, uri, protocol, host, port, query;
	private static final String pdelim = "://";
	private static final String hdelim = ":";
	private static final String qdelim = "?";
	private static final String adelim = "/";

	/**
	 * All fields, including the one toString returns, stay null.
	 */
	public URL() 
	{

	}

	public URL(String url) 
	{
		int idx = -1;
		this.url = url;
		//Get Protocol
		if ((idx = url.indexOf(pdelim)) > -1) {
			protocol = url.substring(0, idx);
			url = url.substring(idx + pdelim.length(), url.length());
		}
		//Get Host Name
		int end = url.indexOf(adelim);
		if ((idx = url.indexOf(hdelim)) > -1 && (end < 0 || idx < end)) {
			host = url.substring(0, idx);
			url = url.substring(idx + hdelim.length(), url.length());
		}
		else if (protocol != null && end > 0) {
			host = url.substring(0, end);
			url = url.substring(end, url.length());
		}
		//Get Port
		if ((idx = url.indexOf(adelim)) > 0) {
			port = url.substring(0, idx);
			url = url.substring(idx, url.length());
		}
		//Get Query
		if ((idx = url.indexOf(qdelim)) > 0) {
			query = url.substring(idx + qdelim.length(), url.length());
			uri = url.substring(0, idx);
		}
		else {
			uri = url;
		}
	}

	public static URL getInstance(String target) {
		return new URL(target);
	}

	public static URL getInstance(IUriReference uriref) {
		return new URL(uriref.toExternalForm());	
	}

	public static URL getInstance(RID rid) {
		return new URL(rid.toString());	
	}

	public String getProtocol() {
		return protocol;	
	}

	public String getHost() {
		return host;	
	}

	public String getPort() {
		return port;	
	}

	public String getQueryParameter() {
		return query;
	}

	public URI getURI() {
		return new URI(uri);
	}

	public String toString() {
		return url;
	}

}
