package com.torberel.wcm.app.xfbuilder.envtest;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class represents a HTTP cookie as it is received in a Set-Cookie header.
 */
class Cookie {

	/**
	 * Parses expires values of the form weekday, dd-Mon-yyyy HH:mm:ss zone.
	 */
	private static final DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
	
	private String name;
	private String value;
	private String domain;
	private String path; 
	private Date expires;
	private boolean secure;
	
	/**
	 * Parses a cookie string received from the given source URL. Domain and path
	 * default to the host of the source and "/". Returns <code>null</code>, if the
	 * string contains no name/value pair.
	 */
	public static Cookie parse(String cookieStr, URL source) {
		// Attribute names are matched case-insensitively. The first pair that is not domain, path
		// or expires becomes name and value, and later pairs are ignored. Tokens without '=' or
		// starting with '=' are skipped, except "secure". Empty domain or path values, and a domain
		// that does not cover the source host, keep the defaults, and an unparsable expires leaves
		// the cookie without expiry.
		Cookie cookie = new Cookie(source);
		StringTokenizer t = new StringTokenizer(cookieStr, ";");
		while (t.hasMoreTokens()) {
			String token = t.nextToken().trim();
			if ("secure".equalsIgnoreCase(token)) {
				cookie.secure = true;
			} else {
				int eqidx = token.indexOf("=");
				if (eqidx > 0) {
					String key = token.substring(0, eqidx);
					String val = token.substring(eqidx + 1);
					if ("domain".equalsIgnoreCase(key)) {
						if (!"".equals(val) && domainMatches(source.getHost(), val))
							cookie.domain = val;
					} else if ("path".equalsIgnoreCase(key)) {
						if (!"".equals(val))
							cookie.path = val;
					} else if ("expires".equalsIgnoreCase(key)) {
						if (!"".equals(val)) {
							try {
								cookie.expires = df.parse(val);
							} catch (ParseException e) {
								cookie.expires = null;
							}
						}
					} else if (cookie.name == null) {
						cookie.name = key;
						cookie.value = val;
					}
				}
			}
		}
		if (cookie.name != null)
			return cookie;
		else
			return null;
	}
	
	private static boolean domainMatches(String host, String domain) {
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		if (d.startsWith("."))
			d = d.substring(1);
		return h.equals(d) || (h.endsWith("." + d) && d.indexOf('.') > 0);
	}

	private Cookie(URL source) {
		this.domain = source.getHost();
		this.expires = null;
		this.path = "/";
		this.secure = false;
	}
	
	/**
	 * Identity is name, domain and path only, ignoring value, expiry and the secure flag. This
	 * lets CookieList replace a cookie with an equal one, and hashCode uses name alone, which is
	 * consistent with this.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Cookie))
			return super.equals(obj);
		Cookie c = (Cookie) obj;
		if (!c.name.equals(this.name))
			return false;
		if (!c.domain.equals(this.domain))
			return false;
		if (!c.path.equals(this.path))
			return false;
		return true;
	}
	
	public String toString() {
		return this.name + "=" + this.value;
	}
	
	/**
	 * The domain check requires the host to equal the domain, or a domain holding a dot to end the host at a dot boundary. The path check is a prefix test on
	 * getFile(), which also includes the query string. Expired cookies never match.
	 */
	public boolean matches(URL url) {
		if (this.secure && !"https".equalsIgnoreCase(url.getProtocol()))
			return false;
		if (!domainMatches(url.getHost(), this.domain))
			return false;
		String f = url.getFile();
		if (f == null)
			f = "/";
		if (!f.startsWith("/"))
			f = "/" + f;
		if (!f.startsWith(this.path))
			return false;
		if (this.expires != null && System.currentTimeMillis() > this.expires.getTime())
			return false;
		return true;
	}
	
	public int hashCode() {
		return this.name.hashCode();
	}

	public Date getExpires() {
		return expires;
	}
	
	public boolean isExpired() {
		return expires != null && System.currentTimeMillis() > expires.getTime();
	}

	/**
	 * Gets the cookie name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets the cookie path.
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Returns <code>true</code>, if the cookie shall only be used
	 * with a secure (https) connection.
	 */
	public boolean isSecure() {
		return this.secure;
	}
	
	public String getValue() {
		return this.value;
	}
}
