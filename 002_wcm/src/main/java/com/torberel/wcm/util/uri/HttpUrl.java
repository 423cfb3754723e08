/*
 * Models an http or https URL as scheme, host, port, authority, path and query, all fixed at
 * construction except a lazily filled segment cache, and precomputes the full string that toString
 * and hashCode return. Two constructors take either host and port or a combined authority; both
 * lowercase the scheme and host, swap the scheme for the class constant so later code can compare
 * it by identity, and leave the port out of the authority when it is the scheme's default. Derived
 * URLs come from resolve, appendPath, getRoot, setQuery, setPath and mapToAbsoluteUri, which build
 * paths with the private concatPath and normalizePath helpers. The mapping methods treat this
 * URL's path as a base prefix and convert between it and decoded paths held in URI and RID
 * objects.
 */
package com.torberel.wcm.util.uri;

import java.util.Locale;
import java.util.StringTokenizer;

public class HttpUrl implements IHierarchicalUri
{
	/**
	 * The constructors replace a matching scheme with these exact instances, so the == tests in
	 * equals and resolve can compare by identity.
	 */
	private static final String SCHEME_HTTP = "http";
	private static final String SCHEME_HTTPS = "https";

	private static final int HTTP_DEFAULT_PORT = 80;
	private static final int HTTPS_DEFAULT_PORT = 443;

	private final String m_scheme;
	private final String m_host;
	private final int m_port;
	private final String m_authority;
	private final String m_path;
	private final String m_query;
	private final String m_full;

	/**
	 * Filled on the first getPathSegments call.
	 */
	private String[] m_pathSegments;

	/**
	 * A port of -1 tells the host-and-port constructor to substitute the scheme's default; resolve
	 * passes it when the scheme changes.
	 */
	public static int DEFAULT_PORT = -1;

	/**
	 * Any scheme other than http or https, in any letter case, throws IllegalArgumentException. A
	 * null path becomes empty; a null query adds no '?', while an empty query leaves a trailing
	 * '?'.
	 */
	public HttpUrl (String scheme, String host, int port, String path, String query)
		throws IllegalArgumentException
	{
		scheme = scheme.toLowerCase(Locale.ENGLISH);

		if (scheme.equals(SCHEME_HTTP))
		{
			scheme = SCHEME_HTTP;

			if (port == DEFAULT_PORT) port = HTTP_DEFAULT_PORT;
		}
		else if (scheme.equals(SCHEME_HTTPS))
		{
			scheme = SCHEME_HTTPS;

			if (port == DEFAULT_PORT) port = HTTPS_DEFAULT_PORT;
		}
		else
		{
			throw new IllegalArgumentException("scheme must be http: or https:");
		}

		m_scheme = scheme;
		m_host = host.toLowerCase(Locale.ENGLISH);
		m_port = port;
		m_path = path != null ? path : "";
		m_query = query;

		// Example: https with host "shop" and port 8443 gives authority "shop:8443"; port 443
		// gives just "shop".
		if (m_scheme == SCHEME_HTTP && m_port != HTTP_DEFAULT_PORT ||
			m_scheme == SCHEME_HTTPS && m_port != HTTPS_DEFAULT_PORT)
		{
			// The 6 extra chars cover the ':' and up to five port digits.
			StringBuffer sb = new StringBuffer(m_host.length() + 6);

			sb.append(m_host).append(':').append(m_port);

			m_authority = sb.toString();
		}
		else
		{
			m_authority = m_host;
		}

		StringBuffer sb = new StringBuffer(m_scheme.length() + 3 + m_authority.length() + m_path.length() + ((m_query != null) ? m_query.length()+1 :  0));

		sb.append(m_scheme).append("://").append(m_authority).append(m_path);

		if (m_query != null) sb.append('?').append(m_query);

		m_full = sb.toString();
	}

	/**
	 * The authority is lowercased whole, and the host and port are split out of it.
	 */
	public HttpUrl(String scheme, String authority, String path, String query) throws IllegalArgumentException
	{
		scheme = scheme.toLowerCase(Locale.ENGLISH);

		int defport;

		if (scheme.equals(SCHEME_HTTP))
		{
			scheme = SCHEME_HTTP;
			defport = HTTP_DEFAULT_PORT;
		}
		else if (scheme.equals(SCHEME_HTTPS))
		{
			scheme = SCHEME_HTTPS;
			defport = HTTPS_DEFAULT_PORT;
		}
		else
		{
			throw new IllegalArgumentException("scheme must be http: or https:");
		}

		m_scheme = scheme;
		authority = authority.toLowerCase(Locale.ENGLISH);
		m_path = path != null ? path : "";
		m_query = query;

		int port = defport;
		String host = authority;

		int pos = authority.lastIndexOf(':');

		// The last colon separates the port unless the authority starts with '[' and the colon
		// does not follow the closing ']'. Example: "[::1]:8080" gives host "[::1]" and port 8080,
		// while "[::1]" stays whole with the default port.
		if (pos > 0 && (authority.charAt(0) != '[' || authority.charAt(pos - 1) == ']'))
		{
			try
			{
				String portString = authority.substring(pos + 1);

				// An empty port, as in "host:", keeps the default port but still drops the colon
				// from the host.
				if (portString.length() > 0) port = Integer.parseInt(portString);

				host = authority.substring(0, pos);
			}
			catch (NumberFormatException ex)
			{
				throw new IllegalArgumentException(ex.getMessage());
			}
		}

		m_host = host;
		m_port = port;

		// A default port is dropped from the stored authority, so "host:80" over http is kept as
		// "host".
		if (m_scheme == SCHEME_HTTP && m_port == HTTP_DEFAULT_PORT || m_scheme == SCHEME_HTTPS && m_port == HTTPS_DEFAULT_PORT)
		{
			authority = m_host;
		}

		m_authority = authority;

		StringBuffer sb = new StringBuffer(m_scheme.length() + 3 + m_authority.length() + m_path.length() + ((m_query != null) ? m_query.length() + 1 : 0));

		sb.append(m_scheme).append("://").append(m_authority).append(m_path);

		if (m_query != null) sb.append('?').append(m_query);

		m_full = sb.toString();
	}

	/**
	 * Dispatches on the runtime type to the most specific overload.
	 */
	public boolean equals(Object other)
	{
		if (other == null) return false;

		if (other instanceof HttpUrl)
			return equals((HttpUrl) other);

		if (other instanceof IHierarchicalUri)
			return equals((IHierarchicalUri) other);

		if (other instanceof IUri)
			return equals((IUri) other);

		return false;
	}

	public boolean equals(IUri other)
	{
		if (other == null) return false;
		if (this == other) return true;

		if (other instanceof HttpUrl)
			return equals((HttpUrl) other);

		if (other instanceof IHierarchicalUri)
			return equals((IHierarchicalUri) other);

		return false;
	}

	/**
	 * Scheme and authority are compared ignoring case, path and query exactly; a null query equals
	 * only a null query.
	 */
	public boolean equals(IHierarchicalUri other)
	{
		if (other == null) return false;
		if (this == other) return true;

		if (other instanceof HttpUrl)
			return equals((HttpUrl) other);

		return  	m_scheme.equalsIgnoreCase(other.getScheme()) 	&&
					(m_query != null && m_query.equals(other.getQuery())	||
					m_query == null && other.getQuery()== null)	&&
					m_path.equals(other.getPath()) 				&&
					m_authority.equalsIgnoreCase(other.getAuthority());
	}

	public boolean equals(HttpUrl other)
	{
		if (other == null) return false;
		if (this == other) return true;

		return  	m_scheme == other.m_scheme 					&&
					(m_query != null && m_query.equals(other.m_query) ||
					m_query == null && other.m_query== null ) &&
					m_path.equals(other.m_path) 				&&
					m_authority.equalsIgnoreCase(other.m_authority);
	}

	/**
	 * In append mode the segment goes under the whole path and dot segments are then removed: "/a"
	 * plus "b/../c" gives "/a/b/../c", then "/a/c".
	 */
	public IHierarchicalUri appendPath(String path)
	{
		return new HttpUrl(m_scheme, m_host, m_port, normalizePath(concatPath(m_path, path, true)).toString(), m_query);
	}

	public String getScheme()
	{
		return m_scheme;
	}

	public String getRemainder()
	{
		return m_full.substring(m_scheme.length() + 1);
	}

	public String getAuthority()
	{
		return m_authority;
	}

	public String getHost()
	{
		return m_host;
	}

	public int getPort()
	{
		return m_port;
	}

	public String getPath()
	{
		return m_path;
	}

	/**
	 * StringTokenizer skips empty tokens, so "/a//b/" yields ["a","b"] and "/" an empty array. The
	 * cached array itself is returned on every call.
	 */
	public synchronized String[] getPathSegments()
	{
		if (m_pathSegments == null)
		{
			StringTokenizer tok = new StringTokenizer(m_path, "/");

			int tokens = tok.countTokens();

			m_pathSegments = new String[tokens];

			for (int i = 0; i < tokens; ++i)
			{
				m_pathSegments[i] = tok.nextToken();
			}
		}

		return m_pathSegments;
	}

	public String getQuery()
	{
		return m_query;
	}

	public IHierarchicalUri getRoot()
	{
		if (m_query == null && "/".equals(m_path))
			return this;

		return new HttpUrl(m_scheme, m_host, m_port, "/", null);
	}

	public String toString()
	{
		return m_full;
	}

	public int hashCode()
	{
		return m_full.hashCode();
	}

	/**
	 * The other path must begin with this path at a segment boundary: "/a" is an ancestor of "/a"
	 * and "/a/b" but not of "/ab".
	 */
	public boolean isAncestorOf(IHierarchicalUri other)
	{
		if (m_scheme.equalsIgnoreCase(other.getScheme()) &&
			m_authority.equalsIgnoreCase(other.getAuthority()))
		{
			String opath = other.getPath();

			return opath.startsWith(m_path) && 
			(m_path.length() == opath.length()|| 
			(m_path.length() > 0 && m_path.charAt(m_path.length() - 1) == '/') ||
			(opath.charAt(m_path.length()) == '/'));
		}

		return false;
	}

	/**
	 * An absolute reference returns its own URI; otherwise the reference's scheme may only switch
	 * between http and https, else IllegalArgumentException.
	 */
	public IUri resolve(IUriReference reference) throws IllegalArgumentException
	{
		if (reference.isAbsolute())
			return reference.getUri();

		String rscheme = reference.getScheme();

		if (rscheme == null || m_scheme.equalsIgnoreCase(rscheme))
		{
			rscheme = m_scheme;
		}
		else if (SCHEME_HTTP.equals(rscheme))
		{
			rscheme = SCHEME_HTTP;
		}
		else if (SCHEME_HTTPS.equals(rscheme))
		{
			rscheme = SCHEME_HTTPS;
		}
		else
		{
			throw new IllegalArgumentException("reference " + reference + " cannot be resolved with " + this);
		}

		// authority can be null

		String rauthority = reference.getAuthority();

		String rpath = reference.getPath();

		// query can be null

		String rquery = reference.getQuery();

		if (rauthority == null)
		{
			int rlen = rpath.length();

			// An empty reference without a query gives this URL, query included.
			if (rlen == 0 && rquery == null) return this;

			// A relative path replaces the last segment of this path before normalizing: base
			// "/a/b" with "c/../d" gives "/a/c/../d", then "/a/d".
			if (rlen == 0 || rpath.charAt(0) != '/')
			{
				StringBuffer sb = concatPath(m_path, rpath, false);

				rpath = normalizePath(sb).toString();
			}

			int rport = m_port;

			// A changed scheme drops the port so the new default applies: an https base on 443
			// resolving an http reference gets port 80.
			if (rscheme != m_scheme) rport = DEFAULT_PORT;

			return new HttpUrl(rscheme, m_host, rport, rpath, rquery);
		}

		// With its own authority, the reference's path is used as given, without normalizing.
		return new HttpUrl(rscheme, rauthority, rpath, rquery);
	}

	/**
	 * Builds a reference which, read against this URL, names other. A different scheme or
	 * authority yields a reference holding the whole other URI.
	 */
	public IUriReference unresolve(IHierarchicalUri other, String fragment)
	{
		if (m_scheme.equalsIgnoreCase(other.getScheme()) == false ||
			m_authority.equalsIgnoreCase(other.getAuthority()) == false)
		{
			return new UriReference(other, fragment);
		}

		String rpath;

		String opath = other.getPath();

		// If the other path extends this path as a string, the result is the part after this
		// path's last '/': base "/a/b" and "/a/bc/d" give "bc/d".
		if (opath.startsWith(m_path))
		{
			int index = m_path.lastIndexOf('/');

			if (index >= 0)
			{
				++index;

				rpath = (index < opath.length()) ? opath.substring(index) : "";
			}
			else
			{
				rpath = opath;
			}
		}
		else
		{
			String[] segments = getPathSegments();
			String[] osegments = other.getPathSegments();

			int i = 0;

			while (i < segments.length && i < osegments.length && segments[i].equals(osegments[i]))
			{
				++i;
			}

			StringBuffer sb = new StringBuffer(128);

			// The base's last segment is a directory only if its path ends in '/', otherwise one
			// fewer ".." is needed. Example: base "/a/b/c" and "/a/x" share one segment, depth
			// 3-1-1 = 1, giving "../x".
			int depth = segments.length - i;
			if (m_path.charAt(m_path.length() -1) != '/') depth--;
			for (int j = 0; j < depth; ++j)
			{
				if (sb.length() == 0)
					sb.append("..");
				else
					sb.append("/..");
			}

			for (int j = i; j < osegments.length; ++j)
			{
				if (sb.length() != 0) sb.append('/');

				sb.append(osegments[j]);
			}

			if (sb.length() == 0)
			{
				// The target is the base's own directory, or that directory without its slash.
				if (osegments.length == 0 || opath.charAt(opath.length() - 1) == '/')
					sb.append('.');
				else
					sb.append("../").append(osegments[osegments.length - 1]);
			}

			// A trailing '/' on the target is kept.
			if (osegments.length > 0 && opath.charAt(opath.length() - 1) == '/') sb.append('/');

			rpath = sb.toString();
		}

		return new UriReference(null, rpath, other.getQuery(), fragment);
	}

	public URI mapToWcmPath(IUriReference ref)
	{
		// A null codec makes the mapping use URICodec's static Decode.
		return mapToWcmPath(ref, (URICodec) null);
	}

	public RID mapToResourceID(IUriReference ref)
	{
		return mapToResourceID(ref, (URICodec) null);
	}

	/**
	 * Returns null when an absolute reference is not hierarchical or has another authority or
	 * scheme (scheme compared case-sensitively), or when its path lies outside this path.
	 */
	public URI mapToWcmPath(IUriReference ref, URICodec codec)
	{
		if (ref.isAbsolute())
		{
			IUri uri = ref.getUri();

			if (uri instanceof IHierarchicalUri == false) return null;

			IHierarchicalUri huri = (IHierarchicalUri) uri;

			if (!m_scheme.equals(huri.getScheme()) ||
				!m_authority.equalsIgnoreCase(huri.getAuthority()))
			{
				return null;
			}
		}

		String path = ref.getPath();

		// Relative paths are first resolved against this path, as in resolve.
		if (path.length() > 0 && path.charAt(0) != '/')
		{
			StringBuffer sb = concatPath(m_path, path, false);

			path = normalizePath(sb).toString();
		}

		int mlen = m_path.length();

		if (mlen > 0)
		{
			if (path.startsWith(m_path) == false) return null;

			// A base ending in '/' keeps that slash in the result: base "/dav/" and "/dav/docs/x"
			// give "/docs/x"; base "/dav" rejects "/davx".
			if (m_path.charAt(mlen - 1) == '/') --mlen;
			else if (path.length() > mlen && path.charAt(mlen) != '/') return null;

		}

		if (codec != null)
		{
			path = codec.decode(path.substring(mlen));
		}
		else
		{
			path = URICodec.Decode(path.substring(mlen));
		}

		return new URI(path, ref.getQuery());
	}

	/**
	 * Same checks and prefix stripping as mapToWcmPath, but the decoded path and query go into
	 * RID.getRID.
	 */
	public RID mapToResourceID(IUriReference ref, URICodec codec)
	{
		if (ref.isAbsolute())
		{
			IUri uri = ref.getUri();

			if (uri instanceof IHierarchicalUri == false) return null;

			IHierarchicalUri huri = (IHierarchicalUri) uri;

			if (!m_scheme.equals(huri.getScheme()) ||
				!m_authority.equalsIgnoreCase(huri.getAuthority()))
			{
				return null;
			}
		}

		String path = ref.getPath();

		if (path.length() > 0 && path.charAt(0) != '/')
		{
			StringBuffer sb = concatPath(m_path, path, false);

			path = normalizePath(sb).toString();
		}

		int mlen = m_path.length();

		if (mlen > 0)
		{
			if (path.startsWith(m_path) == false) return null;

			if (m_path.charAt(mlen - 1) == '/') --mlen;
			else if (path.length() > mlen && path.charAt(mlen) != '/') return null;

		}

		if (codec != null)
		{
			path = codec.decode(path.substring(mlen));
		}
		else
		{
			path = URICodec.Decode(path.substring(mlen));
		}

		return RID.getRID(path, ref.getQuery());
	}

	public IUriReference mapToAbsolutePath(URI wcmPath)
	{
		return mapToAbsolutePath(wcmPath, (URICodec) null);
	}

	/**
	 * Encodes the WCM path and appends it under this path without normalizing: base "/dav/" and
	 * "/docs/x" give "/dav/docs/x".
	 */
	public IUriReference mapToAbsolutePath(URI wcmPath, URICodec codec)
	{
		String query = wcmPath.getQuery();

		String path;

		if (codec != null)
		{
			path = codec.encodePath(wcmPath.getPath());
		}
		else
		{
			path = URICodec.EncodePath(wcmPath.getPath());
		}

		path = concatPath(m_path, path, true).toString();

		return new UriReference(null, path, query, null);
	}

	public IHierarchicalUri mapToAbsoluteUri(URI wcmPath)
	{
		return mapToAbsoluteUri(wcmPath, (URICodec) null);
	}

	/**
	 * An empty WCM path maps to this URL's own path; scheme, host and port are kept.
	 */
	public IHierarchicalUri mapToAbsoluteUri(URI wcmPath, URICodec codec)
	{
		String query = wcmPath.getQuery();
		String path = wcmPath.getPath();

		if (path.length() > 0)
		{
			if (codec != null)
			{
				path = codec.encodePath(path);
			}
			else
			{
				path = URICodec.EncodePath(path);
			}

			path = concatPath(m_path, path, true).toString();
		}
		else
		{
			path = m_path;
		}

		return new HttpUrl(m_scheme, m_host, m_port, path, query);
	}

	/**
	 * Strips scheme and authority from an absolute reference to this same site, resolves a
	 * relative path against this path, and otherwise returns the reference unchanged.
	 */
	public IUriReference mapToAbsolutePath(IUriReference ref)
	{
		if (ref.isAbsolute())
		{
			IUri uri = ref.getUri();

			if (uri instanceof IHierarchicalUri)
			{
				IHierarchicalUri huri = (IHierarchicalUri) uri;

				if (huri.getScheme().equalsIgnoreCase(m_scheme) &&
					huri.getAuthority().equalsIgnoreCase(m_authority))
				{
					return new UriReference(null, huri.getPath(), huri.getQuery(), ref.getFragmentIdentifier());
				}
			}
		}
		else
		{
			String path = ref.getPath();
			if (path.startsWith("/") == false)
			{
				StringBuffer sb = concatPath(m_path, path, false);
				path = normalizePath(sb).toString();
				return new UriReference(null, path, ref.getQuery(), ref.getFragmentIdentifier());
			}
		}

		return ref;
	}

	public IUriReference mapToAbsolutePath(RID wcmPath)
	{
		return mapToAbsolutePath(wcmPath, (URICodec) null);
	}

	/**
	 * RID counterpart of mapToAbsolutePath for URI.
	 */
	public IUriReference mapToAbsolutePath(RID wcmPath, URICodec codec)
	{
		String query = wcmPath.getQuery();

		String path;

		if (codec != null)
		{
			path = codec.encodePath(wcmPath.getPath());
		}
		else
		{
			path = URICodec.EncodePath(wcmPath.getPath());
		}

		path = concatPath(m_path, path, true).toString();

		return new UriReference(null, path, query, null);
	}

	public IHierarchicalUri mapToAbsoluteUri(RID wcmPath)
	{
		return mapToAbsoluteUri(wcmPath, (URICodec) null);
	}

	/**
	 * RID counterpart of mapToAbsoluteUri for URI, including the empty-path case.
	 */
	public IHierarchicalUri mapToAbsoluteUri(RID wcmPath, URICodec codec)
	{
		String query = wcmPath.getQuery();
		String path = wcmPath.getPath();

		if (path.length() > 0)
		{
			if (codec != null)
			{
				path = codec.encodePath(path);
			}
			else
			{
				path = URICodec.EncodePath(path);
			}

			path = concatPath(m_path, path, true).toString();
		}
		else
		{
			path = m_path;
		}

		return new HttpUrl(m_scheme, m_host, m_port, path, query);
	}

	public IHierarchicalUri setQuery(String query)
	{
		// An unchanged query, including both null, returns this instead of a copy.
		if (m_query == query || (m_query != null && m_query.equals(query)))
			return this;

		return new HttpUrl(m_scheme, m_host, m_port, m_path, query);
	}

	/**
	 * The new URL keeps scheme, host and port but drops the query.
	 */
	public IHierarchicalUri setPath(String path)
	{
		return new HttpUrl(m_scheme, m_host, m_port, path, null);
	}

	public String toExternalForm()
	{
		return toString();
	}



	/**
	 * Joins a base path and a segment. An empty base returns the segment as is; a base ending in
	 * '/' takes the segment with one leading '/' dropped in both modes. Otherwise append puts the
	 * segment under the whole base, adding a '/' if needed, while non-append replaces the last
	 * segment: "/a/b" and "c" give "/a/c", and a base without '/' is discarded.
	 */
	private static StringBuffer concatPath(String path, String segment, boolean append)
	{
		int plen = path.length();

		if (plen == 0) return new StringBuffer(segment);

		int slen = segment.length();

		StringBuffer sb = new StringBuffer(plen + slen + 1);

		sb.append(path);

		if (path.charAt(plen - 1) == '/')
		{
			if (slen > 0)
			{
				if (segment.charAt(0) == '/')
					sb.append(segment.substring(1));
				else
					sb.append(segment);
			}
		}
		else
		{
			if (append)
			{
				if (slen > 0 && segment.charAt(0) != '/') sb.append('/');
			}
			else
			{
				int index = path.lastIndexOf('/');

				if (index >= 0)
				{
					sb.delete(index + 1, sb.length());
				}
				else
				{
					sb.setLength(0);
				}
			}

			sb.append(segment);
		}

		return sb;
	}

	/**
	 * Scanner states: inside a segment, right after '/', after "/.", and after "/..".
	 */
	private static final int NORMAL = 0;
	private static final int SLASH = 1;
	private static final int CURRENT = 2;
	private static final int PARENT = 3;

	// collapses duplicate slashes and resolves "." and ".." segments in place
	protected static StringBuffer normalizePath(StringBuffer sb)
	{
		// Dot segments are only recognized after a '/', so a leading "." or ".." without one is
		// left alone.
		int state = NORMAL;

		int i;

		for (i = 0; i<sb.length(); i++)
		{
			char c = sb.charAt(i);

			switch (state)
			{
				case NORMAL:

					if (c == '/') state = SLASH;

					break;

				case SLASH:

					if (c == '.')
					{
						state = CURRENT;
					}
					else if (c == '/')
					{
						// Stepping i back rescans the character that slid into this position, so
						// "a//b" becomes "a/b".
						sb.deleteCharAt(i--);
					}
					else
					{
						state = NORMAL;
					}

					break;

				case CURRENT:

					if (c == '.')
					{
						state = PARENT;
					}
					else if (c == '/')
					{
						// Removes "/." before the current '/', so "/a/./b" becomes "/a/b".
						sb.delete(i - 2, i);

						i -= 2;

						state = SLASH;
					}
					else
					{
						state = NORMAL;
					}

					break;

				case PARENT:

					if (c == '/')
					{
						int lastSlash = -1;

						boolean seenNonDot = false;

						// Walks back from the char before "/.." to the previous '/'; that segment
						// is removed with "/.." only if it has a char other than '.': "/a/b/../c"
						// becomes "/a/c".
						for (int j = i - 4; j >= 0; --j)
						{
							switch (sb.charAt(j))
							{
								case '.':

									break;

								case '/':

									if (seenNonDot) lastSlash = j;

									j = -1;

									break;

								default:

									seenNonDot = true;

									break;
							}
						}

						if (lastSlash >= 0)
						{
							sb.delete(lastSlash, i);
							i = lastSlash;
						}
						else if (i == 3)
						{
							sb.delete(0, i);
							i = 0;
						}

						state = SLASH;
					}
					else
					{
						state = NORMAL;
					}

					break;
			}
		}

		// Handles a path ending in "/." or "/..": "/a/." becomes "/a/", "/a/b/.." becomes "/a/",
		// and "/.." becomes "/".
		switch (state)
		{
			case CURRENT:

				// delete trailing '.'

				sb.delete(i - 1, sb.length());

				break;

			case PARENT:

				// delete trailing "x/.."

				int lastSlash = -1;

				for (int j = i - 4; j >= 0; --j)
				{
					if (sb.charAt(j) == '/')
					{
						lastSlash = j;

						break;
					}
				}

				if (lastSlash >= 0)
				{
					sb.delete(lastSlash + 1, sb.length());
				}
				else
				{
					sb.delete(i - 2, sb.length());
				}

				break;
		}

		return sb;
	}

}
