/*
 * Holds a slash-separated path with an optional query and derives related paths from it by slicing
 * strings. The constructors split off the query and cache the path length and the leading- and
 * trailing-slash flags, which every other method reads instead of rescanning. root, name and
 * parent cache their results, and hashCode and toString fill their fields on first call, so
 * instances change internally even though their values do not. Equality, hashing and ordering
 * ignore one trailing slash, and encoding is delegated to URICodec.
 */
package com.torberel.wcm.util.uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 *
 *  The URI class represents a path & query identifier.
 *  
 */
final public class URI implements Comparable {
    /**
     * Shared results returned by root, removeRoot and removeName: an empty path with a null query,
     * and the path "/".
     */
    private static URI emptyURI = new URI("");
    private static URI rootURI = new URI("/");

    /**
     * Full string form, set at construction when it is known and otherwise built lazily by
     * toString.
     */
    private String m_uri;
    private final String m_path;
    private final int m_pathlen; // cached path length
    private final String m_query;
    private final boolean m_endsWithSlash;
    private final boolean m_isAbsolute;
    /**
     * Zero means not yet computed, so a path whose real hash is 0 is rehashed on every call.
     */
    private int m_hashCode;
    /**
     * Lazy caches for root(), name() and parent(), filled without synchronization.
     */
    private URI m_root;
    private URI m_name;
    private URI m_parent;

    /**
     * Takes the path verbatim, so a '?' inside it stays part of the path; a null path becomes "".
     * A null query means none, while "" is an empty query that toString still prints as a trailing
     * '?'.
     */
    public URI(final String path, final String query) {
        m_path = path != null ? path : "";
        m_pathlen = m_path.length();
        if (m_pathlen > 0) {
            m_endsWithSlash = m_path.charAt(m_pathlen - 1) == '/';
            m_isAbsolute = m_path.charAt(0) == '/';
        }
        else {
            m_endsWithSlash = false;
            m_isAbsolute = false;
        }
        m_query = query;
        // With a query present m_uri stays null and toString composes it later.
        if (m_query == null)
            m_uri = m_path;
    }

    /**
     *  Create an URI from a string representation. Everything after the last '?' is
     *  available on the <a>query</a> property.
     */
    public URI(final String uri) {
        // Splits at the last '?': "/a/b?x=1?y" gives path "/a/b?x=1" and query "y", and "/a?"
        // gives the empty query "" rather than null.
        String path = uri != null ? uri : "";
        // The input is kept as given, so toString returns exactly this string.
        m_uri = path;

        String query = null;
        if (uri != null) {
            int index = path.lastIndexOf('?');
            if (index >= 0) {
                query = path.substring(index + 1);
                path = path.substring(0, index);
            }
        }
        m_path = path;
        m_pathlen = m_path.length();
        if (m_pathlen > 0) {
            m_endsWithSlash = m_path.charAt(m_pathlen - 1) == '/';
            m_isAbsolute = m_path.charAt(0) == '/';
        }
        else {
            m_endsWithSlash = false;
            m_isAbsolute = false;
        }
        m_query = query;
    }

    /**
     * Only the path is encoded, so the query is not carried over, and the result is reparsed by
     * the single-string constructor.
     */
    public URI encode() {
        return new URI(URICodec.Encode(m_path));
    }

    public URI decode() {
        // The two-argument constructor keeps any decoded '?' in the path; the query is dropped.
        return new URI(URICodec.Decode(m_path), null);
    }

    /**
     *  return the external form representation. the path component will be encoded.
     */
    public String toExternalForm() {
        // The path is encoded with URICodec.EncodePath, but the query is appended exactly as
        // stored.
        if (m_query != null) {
            StringBuffer sb = new StringBuffer(256);
            sb.append(URICodec.EncodePath(m_path));
            sb.append('?');
            sb.append(m_query);
            return sb.toString();
        }
        return URICodec.EncodePath(m_path);
    }

    public String getPath() {
        return m_path;
    }

    public String getQuery() {
        return m_query;
    }

    /**
     * A null or empty query gives a new, empty Properties; otherwise parsing is left to
     * URICodec.DecodeQuery.
     */
    public Properties getQueryParameter() {
        if (m_query != null && m_query.length() > 0)
            return URICodec.DecodeQuery(m_query);
        return new Properties();
    }

    /**
     * Returns the first segment and drops the query: "/a/b/c" gives "/a", "a/b" gives "a", and
     * "/a" (no further slash) gives the shared "/".
     */
    public URI root() {
        if (null != m_root)
            return m_root;
        if (0 == m_pathlen) {
            return this;
        }
        // Searching from index 1 skips a leading slash so it does not end the first segment.
        int pos = m_path.indexOf('/', 1);
        m_root = (pos != -1) ? new URI(m_path.substring(0, pos)) : rootURI;
        return m_root;
    }

    /**
     * Returns the last segment without a trailing slash: "/a/b/" gives "b" (searching before the
     * final slash), "/a/b" gives "b", and a slash-free path returns this instance with its query.
     * The path "/" yields an empty name.
     */
    public URI name() {
        if (null != m_name)
            return m_name;
        if (0 == m_pathlen) {
            return this;
        }
        if (m_endsWithSlash) {
            int pos = m_path.lastIndexOf('/', m_pathlen - 2);
            m_name = new URI(m_path.substring(pos + 1, m_pathlen - 1));
        }
        else {
            int pos = m_path.lastIndexOf('/');
            m_name = (pos != -1) ? new URI(m_path.substring(pos + 1)) : this;
        }
        return m_name;
    }

    /**
     * Same as removeName, computed once and cached.
     */
    public URI parent() {
        if (null != m_parent)
            return m_parent;
        m_parent = removeName();
        return m_parent;
    }

    /**
     *  returns the extension of the this URI. An empty <code></code> extension is
     *  represented by an empty <code>String</code> instance.
     */
    public String extension() {
        if (m_pathlen == 0) {
            return "";
        }
        URI n = name();
        final int pos = n.m_path.lastIndexOf('.');
        return ((pos != -1) && (pos < (n.m_pathlen - 1))) ? n.m_path.substring(pos + 1) : "";
    }

    /**
     * Drops the first segment but keeps the slash before the rest and the query: "/a/b/c" gives
     * "/b/c", and relative "a/b" gives the absolute "/b". "/a" and "/a/" give the shared empty
     * URI, losing the query.
     */
    public URI removeRoot() {
        if (m_pathlen == 0)
            return this;
        int start = m_isAbsolute ? 1 : 0;
        int pos = m_path.indexOf('/', start);
        return (pos != -1 && pos != m_pathlen - 1) ? new URI(m_path.substring(pos), m_query) : emptyURI;
    }

    /**
     * Cuts at the last separating slash and ignores one trailing slash: "/a/b" and "/a/b/" give
     * "/a", "/a" gives "/", and "a" or "/" give the empty URI. The query is never kept.
     */
    public URI removeName() {
        if (m_pathlen == 0) {
            return this;
        }
        int pos;
        if (m_endsWithSlash) {
            pos = m_path.lastIndexOf('/', m_pathlen - 2);
        }
        else {
            pos = m_path.lastIndexOf('/');
        }
        switch (pos) {
        case -1:
            return emptyURI;
        case 0:
            return rootURI;
        default:
            return new URI(m_path.substring(0, pos));
        }
    }

    /**
     * Removes the text from the last dot only when that dot lies after the last slash: "/d/x.txt"
     * gives "/d/x", "/d.v/x" is returned unchanged, and "/d/.profile" gives "/d/". A changed
     * result loses the query.
     */
    public URI removeExtension() {
        if ((m_pathlen == 0) || (m_endsWithSlash))
            return this;

        int spos = m_path.lastIndexOf('/');
        final int pos = m_path.lastIndexOf('.');

        if ((pos > -1) && (pos > spos))
            return new URI(m_path.substring(0, pos));
        else
            return this;
    }

    /**
     * Removes one slash only, so "/" becomes the empty path; the query is kept.
     */
    public URI removeTrailingSlash() {
        return (m_endsWithSlash) ? new URI(m_path.substring(0, m_pathlen - 1), m_query) : this;
    }

    public boolean isAbsolute() {
        return m_isAbsolute;
    }

    /**
     * True only for the exact path "/".
     */
    public boolean isRoot() {
        return m_pathlen == 1 && m_isAbsolute;
    }

    /**
     * Needs a strictly longer child with the same absoluteness and this path as its prefix,
     * followed by a segment boundary: "/a" is an ancestor of "/a/b" but not of "/ab", and never of
     * itself. Queries are ignored.
     */
    public boolean isAncestorOf(final URI child) {
        return (m_pathlen < child.m_pathlen && m_isAbsolute == child.m_isAbsolute && child.m_path
                .startsWith(m_path)) ? ((m_endsWithSlash) ? true : child.m_path.charAt(m_pathlen) == '/') : false;
    }

    public boolean endsWithSlash() {
        return m_endsWithSlash;
    }

    /**
     * Joins with exactly one slash at the boundary ("/a/" + "/b" and "/a" + "b" both give "/a/b").
     * The result takes the query after the argument's last '?' and drops this URI's query. An
     * empty argument returns this unchanged, and the argument may be null only when this path is
     * empty.
     */
    public URI add(String uri) {
        if (m_pathlen == 0) {
            return new URI(uri);
        }
        int ulen = uri.length();
        if (ulen == 0) {
            return this;
        }
        String query = null;
        int index = uri.lastIndexOf('?');
        if (index >= 0) {
            query = (index < ulen) ? uri.substring(index + 1) : "";
            uri = uri.substring(0, index);
            ulen = index;
            if (ulen == 0) {
                // An argument that is only "?x" keeps this path and sets query "x".
                return new URI(m_path, query);
            }
        }
        final StringBuffer sb = new StringBuffer(m_pathlen + ulen + 1);
        sb.append(m_path);
        if (m_endsWithSlash) {
            if (uri.charAt(0) == '/') {
                // Drops this path's trailing slash so the argument's leading slash is the only
                // separator.
                sb.setLength(m_pathlen - 1);
            }
        }
        else {
            if (uri.charAt(0) != '/') {
                sb.append('/');
            }
        }
        sb.append(uri);
        return new URI(sb.toString(), query);
    }

    /**
     * Uses the same one-slash joining rule, based on the cached flags, and always takes the
     * argument's query, which may be null. An empty receiver returns the argument instance itself.
     */
    public URI add(final URI uri) {
        if (m_pathlen == 0) {
            return uri;
        }
        if (uri.m_pathlen == 0) {
            return new URI(m_path, uri.m_query);
        }
        final StringBuffer sb = new StringBuffer(m_pathlen + uri.m_pathlen + 1);
        sb.append(m_path);
        if (m_endsWithSlash) {

            if (uri.m_isAbsolute) {
                sb.setLength(m_pathlen - 1);
            }
        }
        else {
            if (!uri.m_isAbsolute) {
                sb.append('/');
            }
        }
        sb.append(uri.m_path);
        return new URI(sb.toString(), uri.m_query);
    }

    /**
     * For an empty path this returns the shared immutable Collections.EMPTY_LIST; otherwise it
     * returns a new list.
     */
    public List split() {
        return (m_pathlen == 0) ? Collections.EMPTY_LIST : splitString(m_path, m_pathlen, '/');
    }

    /**
     * Built once and cached; the query is appended after '?' only when it is non-null.
     */
    public String toString() {
        if (m_uri == null) {
            if (m_query != null) {
                m_uri = m_path + '?' + m_query;
            }
            else {
                m_uri = m_path;
            }
        }
        return m_uri;
    }

    /**
     * Compares hashes first. Equal-length paths must match exactly; lengths that differ by one
     * match only when the longer path is the shorter one plus a trailing slash ("/a/b/" equals
     * "/a/b"). Queries must match exactly, so null and "" differ.
     */
    public boolean equals(URI other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (hashCode() != other.hashCode()) {
            return false;
        }
        if (m_pathlen == other.m_pathlen) {
            return m_path.equals(other.m_path) && equalsQuery(other);
        }
        if (m_endsWithSlash) {
            if (!other.m_endsWithSlash && m_pathlen == (other.m_pathlen + 1)) {
                return m_path.startsWith(other.m_path) && equalsQuery(other);
            }
        }
        else {
            if (other.m_endsWithSlash && other.m_pathlen == (m_pathlen + 1)) {
                return other.m_path.startsWith(m_path) && equalsQuery(other);
            }
        }
        return false;
    }

    /**
     * Splits at the last '?' and applies the URI comparison rules; null gives false.
     */
    public boolean equals(String other) {
        if (other != null) {
            String query = null;
            int index = other.lastIndexOf('?');
            if (index >= 0) {
                query = (index < other.length()) ? other.substring(index + 1) : "";
                other = other.substring(0, index);
            }
            return equals(new URI(other, query));
        }
        return false;
    }

    /**
     * A String argument reaches this overload only through a static Object type and then returns
     * false. Comparing with a RID throws instead of returning false.
     */
    public boolean equals(final Object other) {
        if (this == other)
            return true;
        else if (other instanceof URI)
            return equals((URI) other);
        else if (other instanceof RID)
            throw new RuntimeException("comparing URI to instance of RID");
        else
            return false;
    }

    /**
     * Hashes the path without one trailing slash (only for paths longer than one character, so "/"
     * and "" differ), plus the query's hash. All inputs are final, so the cached value stays
     * valid.
     */
    public int hashCode() {
        if (0 == m_hashCode) {
            m_hashCode = (m_pathlen > 1 && m_endsWithSlash) ? m_path.substring(0, m_pathlen - 1).hashCode() : m_path
                    .hashCode();
            if (m_query != null)
                m_hashCode += m_query.hashCode();
        }
        return m_hashCode;
    }

    /**
     * Gives the length of toString() without building the string: path, plus one for '?' and the
     * query length when a query is present.
     */
    public int length() {
        if (m_query != null) {
            return m_pathlen + 1 + m_query.length();
        }
        return m_pathlen;
    }

	//  This method evaluates the uri parameter 'uri' which references the path of a Resource
	//  relative to this Resource's path and returns the 'cleaned' full absolute path
	//  of the referenced resource.
	//  Assuming that this Resource has a path of "/sap/public/bc/foo" and the relative
	//  path passed in as the 'uri' parameter is "../test/bar.txt", then this method will return
	//  a URI with a 'cleaned' path of "/sap/public/test/bar.txt".

	/**
	 * Evaluates a uri relative to this uri
	 * 
	 * @param uri
	 * @return 'cleaned' absolute path of uri
	 */
	public URI resolveRelativeURI(String uri) 
	{
		String newUri;
		// Resolution applies only to a non-empty base and a uri that has no leading '/', no ":/",
		// and no ":\" at index 1 or later; anything else is parsed as given.
		if (m_pathlen > 0 && !uri.startsWith("/") && uri.indexOf(":/") < 0 && uri.indexOf(":\\", 1) < 0) {
			int index = -1;
			int segIndex = -1;
			String path;
			// The base directory is this path when it ends in '/', otherwise parent() with a slash
			// added; the base query is never included.
			if (m_endsWithSlash)
				path = m_path;
			else {
				path = parent().toString();
				if (!path.endsWith("/"))
					path = path + "/";
			}
			newUri = path.concat(uri);
			// Collapses each "/./" to "/", rescanning from the start after every replacement.
			while ((index = newUri.indexOf("/./")) != -1)
			{                      // replace "/./" with "/"
				newUri = newUri.substring(0, index + 1).concat(newUri.substring(index + 3));
			}
			index = -1;
			String tempString = null;
			// Each pass removes the segment before the first "/../" along with the "/../": in
			// "/sap/public/bc/../test" the prefix "/sap/public/bc" has its last slash at 11, so
			// text up to index 12 is joined with "test". A "/../" at index 0 ends the loop.
			while ((index = newUri.indexOf("/../")) > 0) {      // replace "/foo/../" with "/"
				tempString = newUri.substring(0, newUri.indexOf("/../"));
				segIndex = tempString.lastIndexOf('/');
				if (segIndex != -1 && !tempString.substring(segIndex++).equals("..")) {
					newUri = newUri.substring(0, segIndex).concat(newUri.substring(index + 4));
				}
				else if (segIndex == -1 && !tempString.equals("..")) {
					// With no slash in the prefix, the whole first segment is dropped: "a/../b"
					// becomes "b".
					newUri = newUri.substring(index + 4);
				}
				else
					break;
			}
			// Parsed with the single-string constructor, so a '?' in the result becomes the query.
			return new URI(newUri);
		}
		else 
			return new URI(uri);
	}

    /**
     * Delegates to setQueryParameter, so any existing query is replaced rather than merged.
     */
    public URI addQueryParameter(Properties parameter) {
        return setQueryParameter(parameter);
    }

    /**
     * Keeps the path, discards the current query, and encodes the given properties with
     * URICodec.EncodeQuery.
     */
    public URI setQueryParameter(Properties parameter) {
        return new URI(m_path, URICodec.EncodeQuery(parameter));
    }

    /**
     * Orders by path only and ignores queries; accepts a String (compared whole, including any
     * '?') or a URI, and throws for other types. When the lengths differ and both exceed one
     * character, one trailing slash is removed from each side, so "/a/" and "/a" compare as 0.
     */
    public int compareTo(final Object o) {
        String uri = m_path;
        String s2 = null;
        if (o instanceof String) {
            s2 = (String) o;
        }
        else {
            if (o instanceof URI)
                s2 = ((URI) o).m_path;
            else
                throw new IllegalArgumentException("URI cannot be compared to " + o.getClass().getName());
        }
        final int o_len = s2.length();
        if (m_pathlen != o_len && m_pathlen > 1 && o_len > 1) {
            if (m_endsWithSlash)
                uri = uri.substring(0, m_pathlen - 1);
            if (s2.charAt(o_len - 1) == '/')
                s2 = s2.substring(0, o_len - 1);
        }
        return uri.compareTo(s2);
    }

    /**
     * Returns the text between delimiters and ignores a single leading one: "/a//b" gives ["a",
     * "", "b"], "/a/b/" gives ["a", "b"], and "/" gives an empty list.
     */
    private static List splitString(final String str, final int len, final int delim) {
        if (len == 0) {
            return Collections.EMPTY_LIST;
        }
        final List names = new ArrayList(10);
        int i = (str.charAt(0) == delim) ? 1 : 0;
        int last = i;
        for (; i < len; i++) {
            if (str.charAt(i) == delim) {
                names.add(str.substring(last, i));
                last = i + 1;
            }
        }
        if (last < i) {
            names.add(str.substring(last));
        }
        return names;
    }

    /**
     * Passes null to the string constructor, which gives an empty path and a null query.
     */
    private URI() {
        this(null);
    }

    /**
     * A null query matches only a null query; otherwise the strings must be equal.
     */
    private boolean equalsQuery(final URI other) {
        if (m_query != null)
            return m_query.equals(other.m_query);
        return other.m_query == null;
    }

}
