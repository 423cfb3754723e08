/*
 * Declares a URI with authority, path and query that builds derived URIs, tests ancestry, turns
 * another URI into a relative reference, and maps references to and from WCM paths held in URI and
 * RID objects, with or without a URICodec. In HttpUrl, the setters and appendPath return new
 * objects instead of changing the receiver.
 */
package com.torberel.wcm.util.uri;

public interface IHierarchicalUri extends IUri
{
	IHierarchicalUri appendPath(String segment);

	String getAuthority();
	String getPath();
	String[] getPathSegments();
	String getQuery();
	IHierarchicalUri getRoot();
	boolean isAncestorOf(IHierarchicalUri other);

	IUriReference unresolve(IHierarchicalUri other, String frag);

	URI mapToWcmPath(IUriReference ref);

	RID mapToResourceID(IUriReference ref);

	URI mapToWcmPath(IUriReference ref, URICodec codec);

	RID mapToResourceID(IUriReference ref, URICodec codec);
	

	IUriReference mapToAbsolutePath(URI wcmPath);

	IUriReference mapToAbsolutePath(RID wcmPath);

	IUriReference mapToAbsolutePath(URI wcmPath, URICodec codec);

	IUriReference mapToAbsolutePath(RID wcmPath, URICodec codec);

	IUriReference mapToAbsolutePath(IUriReference ref);

	IHierarchicalUri mapToAbsoluteUri(URI wcmPath);

	IHierarchicalUri mapToAbsoluteUri(RID wcmPath);

	IHierarchicalUri mapToAbsoluteUri(URI wcmPath, URICodec codec);

	IHierarchicalUri mapToAbsoluteUri(RID wcmPath, URICodec codec);

	IHierarchicalUri setQuery(String query);

	IHierarchicalUri setPath(String path);
}
