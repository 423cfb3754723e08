/*
 * Holds a URI reference in one of two immutable shapes: it either wraps an absolute IUri, whose
 * parts are copied out when it is built, or it keeps the raw scheme, authority, path and query of
 * a relative reference. appendPath and setQuery return new references, and they hand the work to
 * the IUri when one is held. resolveWith turns a relative reference into an absolute one through
 * the base URI's resolve. Text form, equality and hash code all come from toExternalForm, so two
 * references with the same text are equal whatever their shape.
 */
package com.torberel.wcm.util.uri;

/**
 * A URI reference: either an absolute URI plus an optional fragment, or the raw parts of a
 * relative reference (scheme and authority may be null) that are resolved against a base URI.
 */
public class UriReference implements IUriReference
{
	/**
	 * Null marks a relative reference; isAbsolute, resolveWith, appendPath, setQuery and
	 * toExternalForm all branch on it.
	 */
	private final IUri m_uri;
	private final String m_scheme;
	private final String m_authority;
	private final String m_path;
	private final String m_query;
	private final String m_fragment;

	/**
	 * An absolute reference to uri, with fragment frag (may be null).
	 */
	public UriReference(IUri uri, String frag)
	{
		if (uri == null)
			throw new NullPointerException("uri is null");
		m_uri = uri;
		m_scheme = uri.getScheme();
		if (uri instanceof IHierarchicalUri)
		{
			IHierarchicalUri huri = (IHierarchicalUri) uri;
			m_authority = huri.getAuthority();
			m_path = huri.getPath();
			m_query = huri.getQuery();
		}
		else
		{
			m_authority = null;
			// A non-hierarchical URI has no authority or query, so everything after the scheme is
			// kept as the path.
			m_path = uri.getRemainder();
			m_query = null;
		}
		m_fragment = frag;
	}

	/**
	 * A relative path reference: path, query and fragment (query and fragment may be null).
	 */
	public UriReference(String path, String query, String frag)
	{
		this(null, null, path, query, frag);
	}

	public UriReference(String authority, String path, String query, String frag)
	{
		this(null, authority, path, query, frag);
	}

	public UriReference(String scheme, String authority, String path, String query, String frag)
	{
		m_uri = null;
		m_scheme = scheme;
		m_authority = authority;
		// A null path becomes empty so that appendPath and toExternalForm can use it without a
		// null check.
		m_path = path != null ? path : "";
		m_query = query;
		m_fragment = frag;
	}

	public IUriReference appendPath(String segment) throws UnsupportedOperationException
	{
		if (m_uri != null)
		{
			if (!(m_uri instanceof IHierarchicalUri))
				throw new UnsupportedOperationException("not hierarchical: " + m_uri);
			return new UriReference(((IHierarchicalUri) m_uri).appendPath(segment), m_fragment);
		}
		StringBuffer sb = new StringBuffer(m_path);
		// Joins with exactly one slash: "a" plus "b" gives "a/b", "a/" plus "/b" drops one slash
		// to give "a/b", and an empty path takes the segment as it is.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/' && !segment.startsWith("/"))
			sb.append('/');
		else if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/' && segment.startsWith("/"))
			sb.setLength(sb.length() - 1);
		sb.append(segment);
		return new UriReference(m_scheme, m_authority, sb.toString(), m_query, m_fragment);
	}

	public IUriReference setQuery(String query)
	{
		if (m_uri != null)
		{
			if (!(m_uri instanceof IHierarchicalUri))
				throw new UnsupportedOperationException("not hierarchical: " + m_uri);
			return new UriReference(((IHierarchicalUri) m_uri).setQuery(query), m_fragment);
		}
		return new UriReference(m_scheme, m_authority, m_path, query, m_fragment);
	}

	public String getFragmentIdentifier()
	{
		return m_fragment;
	}

	public String getScheme()
	{
		return m_scheme;
	}

	public String getAuthority()
	{
		return m_authority;
	}

	public String getPath()
	{
		return m_path;
	}

	public String getQuery()
	{
		return m_query;
	}

	/**
	 * The absolute URI, or null for a relative reference.
	 */
	public IUri getUri()
	{
		return m_uri;
	}

	public boolean isAbsolute()
	{
		return m_uri != null;
	}

	public IUriReference resolveWith(IUri baseUri) throws IllegalArgumentException
	{
		if (m_uri != null)
			return this;
		// Only a relative reference gets here, so baseUri must not be null; the fragment is passed
		// on separately because the resolved IUri carries none.
		return new UriReference(baseUri.resolve(this), m_fragment);
	}

	public String toExternalForm()
	{
		StringBuffer sb = new StringBuffer(128);
		if (m_uri != null)
		{
			sb.append(m_uri.toExternalForm());
		}
		else
		{
			// For example, no scheme, authority "h", path "/p", query "q" and fragment "f" give
			// "//h/p?q#f".
			if (m_scheme != null)
				sb.append(m_scheme).append(':');
			if (m_authority != null)
				sb.append("//").append(m_authority);
			sb.append(m_path);
			if (m_query != null)
				sb.append('?').append(m_query);
		}
		if (m_fragment != null)
			sb.append('#').append(m_fragment);
		return sb.toString();
	}

	public String toString()
	{
		return toExternalForm();
	}

	public boolean equals(Object other)
	{
		return other instanceof UriReference && toExternalForm().equals(((UriReference) other).toExternalForm());
	}

	public int hashCode()
	{
		return toExternalForm().hashCode();
	}
}
