package com.torberel.wcm.util.uri;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Resource identifier (unique identifier for content resources). Objects of class RID represent immutable URI references.
 */
public final class RID implements java.lang.Comparable, Serializable {

	/**
	 * Declared before the static block and the cached RIDs so that it is set when the ridCache
	 * loaders log.
	 */
	private static final Location LOC = Location.getLocation(RID.class);

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * The cache maps a query-less path string to its RID, so equal paths usually share one
	 * instance. It is static and transient and is never serialized with a RID.
	 */
	private static transient Map ridCache;
	static {
		ridCache = null;
		try {
			ridCache = (Map) Class.forName("com.torberel.wcm.util.map.WeakValueConcurrentReaderHashMap").newInstance();
		} catch (InstantiationException e) {
			LOC.fatalT("Framework panic! Could not instantiate ridCache class." + LoggingFormatter.extractCallstack(e));
		} catch (IllegalAccessException e) {
			LOC.fatalT("Framework panic! Could not access ridCache class." + LoggingFormatter.extractCallstack(e));
		} catch (ClassNotFoundException e) {
			LOC.fatalT("Framework panic! Could not find ridCache class." + LoggingFormatter.extractCallstack(e));
		}
	}

	/**
	 * Path-separator character. 
	 */
	public static final char PATH_SEPARATOR = '/';

	/**
	 * The path "" is not null, so getRID does not read emptyRID while building it.
	 */
	private static RID emptyRID = RID.getRID("", null);

	private static RID rootRID = RID.getRID(new String(new char[] { PATH_SEPARATOR }), null);

	/**
	 * Resource identifier string
	 */
	private String uri;
	/**
	 * path component of the URI
	 */
	private final String path;
	/**
	 * length of path component
	 */
	private final int pathlen;
	/**
	 * query component of the uri
	 */
	private final String query;
	/**
	 * endsWithSlash and isAbsolute are fixed at construction; an empty path has both false.
	 */
	private final boolean endsWithSlash;
	private final boolean isAbsolute;
	/**
	 * Zero means "not yet computed"; see hashCode().
	 */
	private int hashCode;
	private RID root;
	private RID name;
	private RID parent;
	private String hashId = null;

	/**
	 * Get a RID object for a given path and query. RIDs without query are cached.
	 * 
	 * @param path - the resource identifier.
	 * @return RID representing the path.
	 */
	public static RID getRID(String path, String query) {
		// Only RIDs without a query go into the cache. A RID with a query is built fresh on every
		// call.
		if (query == null) {
			if (path == null) {
				return emptyRID;
			} else {
				Object cachedRID = ridCache.get(path);
				if (cachedRID != null) {
					return (RID) cachedRID;
				} else {
					RID newRID = new RID(path, null);
					ridCache.put(path, newRID);
					return newRID;
				}
			}
		}
		return new RID(path, query);
	}

	/**
	 * Get a RID object for a given URI string.
	 * 
	 * @param uri - the resource identifier, possibly including a query.
	 * @return RID representing the uri.
	 */
	public static RID getRID(String uri) {
		if (uri != null) {
			// Splits at the last '?', so "/a?b?c" gives path "/a?b" and query "c".
			int index = uri.lastIndexOf('?');
			if (index != -1) {
				String path = uri.substring(0, index);
				String query = uri.substring(index + 1);
				return new RID(path, query);
			} else {
				Object cachedRID = ridCache.get(uri);
				if (cachedRID != null) {
					return (RID) cachedRID;
				} else {
					RID newRID = new RID(uri, null);
					ridCache.put(uri, newRID);
					return newRID;
				}
			}
		} else
			return emptyRID;
	}

	/**
	 * Creates a new RID for an initial value. 
	 * 
	 * @param path - the URI string containing the resource identifier.
	 */
	public RID(String path, String query) {
		this.path = path == null ? "" : path;
		this.pathlen = this.path.length();
		if (pathlen > 0) {
			endsWithSlash = this.path.charAt(pathlen - 1) == PATH_SEPARATOR;
			isAbsolute = this.path.charAt(0) == PATH_SEPARATOR;
		} else {
			endsWithSlash = false;
			isAbsolute = false;
		}
		this.query = query;
		// With a query, uri stays null until toString() joins path, '?' and query.
		if (this.query == null) {
			this.uri = this.path;
		}
	}

	/**
	 * Construct new RID which obeys the UR syntax definition (i.e. without URL escaping etc.)
	 * @param uri URI in UR format, possibly including query parameter
	 */
	public RID(String uri) {
		// A null uri gives an empty path with no query.
		String path = uri != null ? uri : "";
		this.uri = path;
		String query = null;
		if (uri != null) {
			int index = path.lastIndexOf('?');
			if (index >= 0) {
				query = path.substring(index + 1);
				path = path.substring(0, index);
			}
		}
		this.path = path;
		this.pathlen = this.path.length();
		if (pathlen > 0) {
			endsWithSlash = this.path.charAt(pathlen - 1) == PATH_SEPARATOR;
			isAbsolute = this.path.charAt(0) == PATH_SEPARATOR;
		} else {
			endsWithSlash = false;
			isAbsolute = false;
		}
		this.query = query;
	}

	/**
	 * Return an unique Identifier for the RID String.
	 */
	public String getHashId() {
		// Computed once and kept. If MD5 is unavailable the trace is written and null is returned,
		// and the next call tries again.
		if (this.hashId == null) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				String rid = toString();
				int len = rid.length();
				// Each char feeds two bytes, low byte first, so non-Latin characters change the
				// digest. The 16-byte MD5 result becomes 32 hex characters.
				for (int i = 0; i < len; i++) {
					char c = rid.charAt(i);
					md5.update((byte) c);
					md5.update((byte) (c >> 8));
				}
				byte[] hashId = md5.digest();
				this.hashId = hexEncode(hashId);
			} catch (NoSuchAlgorithmException e) {
				LOC.traceThrowableT(500, "getHashId", e);
			}
		}
		return this.hashId;
	}

	private static String hexEncode(byte[] buffer) {
		int len = buffer.length;
		StringBuffer sb = new StringBuffer(2 * len);
		for (int i = 0; i < len; i++) {
			// The mask keeps the high nibble at 0..15 even for negative bytes, so 0xAB gives "ab".
			sb.append(HEX_DIGITS[(buffer[i] & 0xf0) >> 4]);
			sb.append(HEX_DIGITS[buffer[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Return the URL escaped RID ((%nn)). 
	 * REMARK: The query_string component of the RID will be lost!
	 */
	public RID encode() {
		return getRID(URICodec.Encode(path), null);
	}

	/**
	 * Return the URL unescaped RID ((%nn)). 
	 * REMARK: The query_string component of the RID will be lost!
	 */
	public RID decode() {
		return getRID(URICodec.Decode(path), null);
	}

	/** this-object-based cache for the method toExternalForm() */
	private String toExternalFormCache = null;

	/**
	 * Get this RID object's string value, enriching it's path component with '%nn' escape sequenceses. 
	 * this can be user for links etc.
	 * 
	 * @return string representation of the referenced resource's RID (containing '%nn'-escape sections).
	 */
	public String toExternalForm() {
		if (toExternalFormCache == null) {
			// Only the path is escaped; the query is appended as stored. The result is cached per
			// instance.
			if (query != null) {
				StringBuffer sb = new StringBuffer(256);
				sb.append(URICodec.EncodePath(path));
				sb.append('?');
				sb.append(query);
				toExternalFormCache = sb.toString();
			} else {
				toExternalFormCache = URICodec.EncodePath(path);
			}
		}
		return toExternalFormCache;
	}

	public String getPath() {
		return path;
	}

	public String getQuery() {
		return query;
	}

	public Properties getQueryParameter() {
		if (query != null && query.length() > 0) {
			return URICodec.DecodeQuery(query);
		} else {
			// A new empty Properties object is returned on each call when the query is null or "".
			return new Properties();
		}
	}

	/**
	 * Get the (pathspace specific) RID root String.
	 * 
	 * @return the RID's '/' - separated first segment.
	 */
	public RID root() {
		if (null != root)
			return root;

		if (0 == pathlen)
			return this;

		// The search starts at 1 to skip a leading separator, so "/a/b" gives "/a".
		int pos = path.indexOf(PATH_SEPARATOR, 1);
		root = pos != -1 ? getRID(path.substring(0, pos), null) : rootRID;
		return root;
	}

	/**
	 * Get the last name component of the RID String.
	 * 
	 * @return  the RID's '/' - separated last segment.
	 */
	public RID name() {
		if (null != name)
			return name;

		if (0 == pathlen)
			return this;

		int pos;
		// A trailing slash is skipped: "/a/b/" and "/a/b" both give "b", and "/" gives "". A path
		// without separators returns this RID itself.
		if (endsWithSlash) {
			pos = path.lastIndexOf(PATH_SEPARATOR, pathlen - 2);
			name = getRID(path.substring(pos + 1, pathlen - 1), null);
		} else {
			pos = path.lastIndexOf(PATH_SEPARATOR);
			name = pos != -1 ? getRID(path.substring(pos + 1), null) : this;
		}
		return name;
	}

	/**
	 * Get the parent resource's RID. 
	 * 
	 * @return RID for the RID object's parent 
	 */
	public RID parent() {
		if (null != parent)
			return parent;

		parent = removeName();
		return parent;
	}

	/**
	 * Get the RIDs extension (file name extension). 
	 * 
	 * @return the RID's extension or an empty string, if the RID ends with a '/' (alias points to a folder).
	 */
	public String extension() {
		if (pathlen == 0 || endsWithSlash)
			return "";
		RID n = name();
		int pos = n.path.lastIndexOf('.');
		// A dot in the last character does not count, so "x." gives "" and "x.txt" gives "txt".
		if (pos != -1 && pos < n.pathlen - 1)
			return n.path.substring(pos + 1);
		return "";
	}

	/**
	 * Removes the RID root. 
	 * 
	 * @return RID without root information. e.g. "/a/b/c/" --> "/b/c/"; "/a/" --> ""; "/" --> "".
	 */
	public RID removeRoot() {
		if (pathlen == 0)
			return this;

		int start = isAbsolute ? 1 : 0;
		int pos = path.indexOf(PATH_SEPARATOR, start);
		// Unlike removeName, the query is kept here.
		return pos != -1 && pos != pathlen - 1 ? getRID(path.substring(pos), query) : emptyRID;
	}

	/**
	 * Removes the RIDs name component. This operation decrements the actual RID's hierarchy level. 
	 * 
	 * @return RID without name component.
	 */
	public RID removeName() {
		if (pathlen == 0)
			return this;

		int pos;
		// "/a/b" gives "/a", "/a" gives "/", and "a" gives the empty RID. The query is dropped.
		if (endsWithSlash) {
			pos = path.lastIndexOf(PATH_SEPARATOR, pathlen - 2);
		} else {
			pos = path.lastIndexOf(PATH_SEPARATOR);
		}
		switch (pos) {
		case -1:
			return emptyRID;
		case 0:
			return rootRID;
		default:
			return getRID(path.substring(0, pos), null);
		}
	}

	/**
	 * Removes the extension from a RID string.
	 * 
	 * @return RID string without extension or the RID unchanged, if there is no extension. 
	 */
	public RID removeExtension() {
		if (pathlen == 0 || endsWithSlash)
			return this;
		int spos = path.lastIndexOf(PATH_SEPARATOR);
		int pos = path.lastIndexOf('.');
		// The dot must come after the last separator, so "/a.b/c" is returned unchanged.
		if (pos > -1 && pos > spos) {
			return getRID(path.substring(0, pos), null);
		}
		return this;
	}

	/**
	 * Removes a trailing slash from a RID string.
	 * 
	 * @return  RID string without trailing slash.
	 */
	public RID removeTrailingSlash() {
		return endsWithSlash ? getRID(path.substring(0, pathlen - 1), query) : this;
	}

	/**
	 * Determines wether a RID string is absolute, i.e. starts with a '/'.
	 * 
	 * @return  true if RID starts with a '/', false otherwise.
	 */
	public boolean isAbsolute() {
		return isAbsolute;
	}

	/**
	 * Determines wether this is root. Only the RID "/" is root. Relative RIDs are never root.
	 * @return  true if RID is root, false otherwise.
	 */
	public boolean isRoot() {
		return pathlen == 1 && isAbsolute;
	}

	/**
	 * Determines wether a RID string is an ancestor Component of an other RID string.
	 * 
	 * @param child RID string to check for.
	 * @return  true if RID string is an ancestor of the other RID string, false otherwise.
	 */
	public boolean isAncestorOf(RID child) {
		// The next child character must be a separator unless this path ends with one. "/a" is an
		// ancestor of "/a/b" but not of "/ab".
		if (pathlen < child.pathlen && isAbsolute == child.isAbsolute && child.path.startsWith(path)) {
			return endsWithSlash || child.path.charAt(pathlen) == PATH_SEPARATOR;
		} else
			return false;
	}

	/**
	 * Determines weather this is an ancestor Component of an other RID string or equals it. 
	 * @param child  RID string to check for.
	 * @return  true if RID string is the ancestor of the other RID string or equal to it, false otherwise.
	 */
	public boolean isAncestorOfOrSelf(RID child) {
		if (equals(child))
			return true;
		if (pathlen < child.pathlen && isAbsolute == child.isAbsolute && child.path.startsWith(path)) {
			return endsWithSlash || child.path.charAt(pathlen) == PATH_SEPARATOR;
		} else
			return false;
	}

	public boolean endsWithSlash() {
		return endsWithSlash;
	}

	/**
	 * Add a RID string to this RID string. Slashes in path part are handled correctly. Query part overrides the current 
	 * Query parameters.
	 * 
	 * @param uri  RID string to add. 
	 * @return RID with added RID string.
	 */
	public RID add(String uri) {
		if (pathlen == 0)
			return getRID(uri);

		int ulen = uri.length();
		if (ulen == 0)
			return this;
		String query = null;
		int index = uri.lastIndexOf('?');
		if (index >= 0) {
			// The query of this RID is dropped; only the query of the argument survives.
			query = index < ulen ? uri.substring(index + 1) : "";
			uri = uri.substring(0, index);
			ulen = index;
		}
		StringBuffer sb = new StringBuffer(pathlen + ulen + 1);
		sb.append(path);
		if (endsWithSlash) {
			// One slash is cut so "/a/" plus "/b" gives "/a/b", not "/a//b".
			if (ulen > 0 && uri.charAt(0) == '/') {
				sb.setLength(pathlen - 1);
			}
		} else if (ulen == 0 || uri.charAt(0) != '/')
			sb.append('/');
		sb.append(uri);
		return getRID(sb.toString(), query);
	}

	/**
	 * Add a RID string to this RID string. Slashes in path part are handled correctly.
	 * 
	 * @param uri  RID string to add. 
	 * @return RID with added RID string.
	 */
	public RID add(RID uri) {
		if (pathlen == 0)
			return uri;

		// Only the path is kept here, and the query comes from the argument, even when that query
		// is null.
		if (uri.pathlen == 0) {
			return getRID(path, uri.query);
		}
		StringBuffer sb = new StringBuffer(pathlen + uri.pathlen + 1);
		sb.append(path);
		if (endsWithSlash) {
			if (uri.isAbsolute) {
				sb.setLength(pathlen - 1);
			}
		} else if (!uri.isAbsolute)
			sb.append('/');
		sb.append(uri.path);
		return getRID(sb.toString(), uri.query);
	}

	/**
	 * Splits the path into its '/' - separated segments.
	 * 
	 * @return list of the path segments, empty if the path is empty.
	 */
	public List split() {
		// "/a/b/" gives [a, b] and "a//b" gives [a, "", b].
		return (pathlen == 0) ? Collections.EMPTY_LIST : splitString(path, pathlen, PATH_SEPARATOR);
	}

	/**
	 * Get string value of this RID object.
	 * 
	 * @return string representation of the RID.
	 */
	public String toString() {
		if (uri == null)
			if (query != null) {
				uri = path + '?' + query;
			} else {
				uri = path;
			}
		return uri;
	}

	/**
	 * Determines whether this RID equals another RID
	 * 
	 * @param o  RID Object to be compared with.
	 * @return  true if RIDs are the same, false otherwise.
	 */
	public boolean equals(RID o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// The hash ignores a trailing slash, so "/a/" and "/a" pass this check and compare equal
		// below. The queries must both be null or be equal.
		if (this.hashCode() != o.hashCode()) {
			return false;
		}
		if (pathlen == o.pathlen) {
			return path.equals(o.path) && equalsQuery(o);
		} else {
			if (endsWithSlash) {
				if (!o.endsWithSlash && pathlen == o.pathlen + 1) {
					return path.startsWith(o.path) && equalsQuery(o);
				}
			} else if (o.endsWithSlash) {
				if (o.pathlen == pathlen + 1) {
					return o.path.startsWith(path) && equalsQuery(o);
				}
			}
		}
		return false;
	}

	/**
	 * Determines whether this RID equals a String which may contain the query parameter. If the query parameter is 
	 * included, equals(String) has the same result as equals (RID.getRID(str))!
	 * 
	 * @param other  String to be compared with.
	 * @return  true if RIDs are the same, false otherwise.
	 */
	public boolean equals(String other) {
		if (other != null) {
			String query = null;
			int index = other.lastIndexOf('?');
			if (index >= 0) {
				// The split at the last '?' mirrors getRID(String) so both forms compare alike.
				query = index < other.length() ? other.substring(index + 1) : "";
				other = other.substring(0, index);
			}
			return equals(getRID(other, query));
		} else
			return false;
	}

	/**
	 * Determines whether this RID equals another object. Comparing with a URI object throws a RuntimeException.
	 * 
	 * @param o  Object to be compared with.
	 * @return  true if RIDs are the same, false otherwise.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof RID) {
			return equals((RID) o);
		} else if (o instanceof URI) {
			// Comparing with a URI instance throws instead of returning false.
			throw new RuntimeException("comparing RID to instance of URI");
		}
		return false;
	}

	/**
	 * Returns the hash code for this RID. A trailing slash is ignored.
	 * 
	 * @return int containing the HashCode of the RID
	 */
	public int hashCode() {
		if (hashCode == 0) {
			// pathlen > 1 keeps "/" distinct from "". A real hash of 0 is recomputed on each call.
			hashCode = (pathlen > 1 && endsWithSlash) ? path.substring(0, pathlen - 1).hashCode() : path.hashCode();
			if (query != null)
				hashCode += query.hashCode();
		}
		return hashCode;
	}

	/**
	 * Returns length of the RID string. length(): (pathLength + 1 + queryLength) 
	 * REMARK: The length contains the query component!
	 * 
	 * @return int containing the length of the RID
	 */
	public int length() {
		// For example, "/a?x" has length 2 + 1 + 1 = 4.
		if (query != null) {
			return pathlen + 1 + query.length();
		} else {
			return pathlen;
		}
	}

	private static final String RID_PATH_SEPARATOR = String.valueOf(PATH_SEPARATOR);

	/**
	 * Resolve the given path relative to this RID returning a new RID. The specified path 
	 * may contain slashes to build a hierarchy of rids. The resulting path is normalized.
	 * 
	 * @param uri a relative path which should be resolved against this RID. Absolute paths and paths
	 *                    containing ":/" or ":\" are returned unresolved.
	 * @return a RID which contains the resolved path.
	 */
	public RID resolveRelativeRID(String uri) {
		// Absolute paths and strings with ":/" or ":\" (searched from index 1) are passed to
		// getRID as they are. For other input, "/a/b" with "c" gives "/a/c" and "/a/b/" with "c"
		// gives "/a/b/c".
		if (pathlen > 0 && !uri.startsWith(RID_PATH_SEPARATOR) && uri.indexOf(":/") < 0 && uri.indexOf(":\\", 1) < 0) {
			StringBuffer sb = new StringBuffer(128);
			if (endsWithSlash) {
				sb.append(path);
			} else {
				sb.append(parent().toString());
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
					sb.append('/');
				}
			}
			RID tmp = getRID(uri);
			String query = tmp.getQuery();
			sb.append(tmp.getPath());
			sb = HttpUrl.normalizePath(sb);
			return getRID(sb.toString(), query);

		} else {
			return getRID(uri);
		}
	}

	/**
	 * create a "child RID" by adding a path segment to this RID.
	 * 
	 * @param segment a child path of this RID
	 * @return a RID containing this' RID with a child path appended.
	 * @throws WcmException if segment contains a path separator slash character
	 */

	public RID addPathSegment(String segment) throws WcmException {
		// A separator would silently add more than one level, so it is rejected.
		if (segment.indexOf(PATH_SEPARATOR) >= 0)
			throw new WcmException("illegal character for RID path segment");
		StringBuffer sb = new StringBuffer(pathlen + segment.length() + 1);
		sb.append(path);
		if (!endsWithSlash) {
			sb.append(PATH_SEPARATOR);
		}
		sb.append(segment);
		return getRID(sb.toString(), null);
	}

	/**
	 * Add query parameters to an existing RID. 
	 * Same as setQueryParameter.
	 * 
	 * @param parameter the query parameters
	 * 
	 * @return a RID containing the query parameter
	 */
	public RID addQueryParameter(Properties parameter) {
		return setQueryParameter(parameter);
	}

	/**
	 * Set the query parameter for an existing RID object 
	 * 
	 * @param parameter the query parameters
	 * 
	 * @return a RID containing the query parameter
	 */
	public RID setQueryParameter(Properties parameter) {
		return getRID(path, URICodec.EncodeQuery(parameter));
	}

	public String getFirstSegment() {
		if (path != null) {
			int start = 0;
			if (isAbsolute)
				start++;
			// "/a/b" gives "a", and "/" or "" give "".
			if (pathlen > start) {
				int end = path.indexOf(PATH_SEPARATOR, start);
				if (end > 0) {
					return path.substring(start, end);
				} else if (start < pathlen) {
					return path.substring(start);
				}
			}
		}
		return "";
	}

	private RID() {
		this(null);
	}

	private static List splitString(String str, int len, int delim) {
		if (len == 0)
			return Collections.EMPTY_LIST;

		List names = new ArrayList(10);
		// A leading delimiter is skipped and a trailing one adds no empty segment.
		int i = str.charAt(0) == delim ? 1 : 0;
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

	/*
	 * (non-Javadoc) @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		String uri = path;
		String s2 = null;
		if (o instanceof String)
			s2 = (String) o;
		else if (o instanceof RID) {
			s2 = ((RID) o).path;
		} else {
			throw new IllegalArgumentException("RID cannot be compared to " + o.getClass().getName());
		}
		int o_len = s2.length();
		// Trailing slashes are stripped only when the lengths differ and both are longer than 1.
		// Queries are ignored.
		if (pathlen != o_len && pathlen > 1 && o_len > 1) {
			if (endsWithSlash)
				uri = uri.substring(0, pathlen - 1);
			if (s2.charAt(o_len - 1) == PATH_SEPARATOR)
				s2 = s2.substring(0, o_len - 1);
		}
		return uri.compareTo(s2);
	}

	private boolean equalsQuery(RID other) {
		if (query != null)
			return query.equals(other.query);
		else
			return other.query == null;
	}
}
