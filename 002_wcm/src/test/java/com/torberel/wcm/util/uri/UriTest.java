/*
 * Checks RID, its lists and sets, URICodec and UriQuery, and the URIs that UriFactory builds. RIDs
 * are interned, walk their path and carry query parameters. The codec encodes paths segment by
 * segment as UTF-8 and round-trips them. HttpUrl normalizes, resolves and unresolves references
 * and maps URLs below a root to RIDs and back. Lock tokens are checked for UUID form, and resource
 * URLs are told apart from http ones.
 */
package com.torberel.wcm.util.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.util.Properties;

import org.junit.Test;

/**
 * RIDs, URIs and their codec, as the repository and WebDAV code use them.
 */
public class UriTest
{
	@Test
	public void ridsAreInternedAndWalkTheirPath()
	{
		// The path holds a space and a non-ASCII letter, so the external form below has to
		// percent-encode both.
		RID rid = RID.getRID("/documents/a b/\u00e4.txt");
		// getRID returns the same instance for an equal path string.
		assertSame(rid, RID.getRID("/documents/a b/\u00e4.txt"));
		assertEquals("\u00e4.txt", rid.name().toString());
		assertEquals("/documents/a b", rid.parent().toString());
		// The root is the first segment, /documents, and it is an ancestor of the full RID.
		assertEquals("/documents", rid.root().toString());
		assertTrue(rid.root().isAncestorOf(rid));
		assertEquals(rid, RID.getRID("/documents").add("a b").add("\u00e4.txt"));
		// Each segment is encoded as UTF-8: the space becomes %20 and the umlaut the two bytes
		// %C3%A4, while the slashes stay.
		assertEquals("/documents/a%20b/%C3%A4.txt", rid.toExternalForm());
		assertEquals(rid, rid.encode().decode());

		RID withQuery = RID.getRID("/x?a=1&b=two%20words");
		Properties params = withQuery.getQueryParameter();
		assertEquals("two words", params.getProperty("b"));
		// getPath drops the query, while getQueryParameter percent-decodes the values.
		assertEquals("/x", withQuery.getPath());

		RidList list = new RidList("/a;/b;;/c");
		// The empty entry between the two semicolons is not counted.
		assertEquals(3, list.size());
		RidSet set = new RidSet();
		set.add(RID.getRID("/a"));
		set.add(RID.getRID("/a"));
		// Adding an equal RID a second time keeps a single entry.
		assertEquals(1, set.size());
	}

	@Test
	public void codecKeepsStructureAndRoundTrips()
	{
		String path = "/Euro-\u20ac/Ann's folder/100%?#;x";
		String encoded = URICodec.EncodePath(path);
		// EncodePath escapes %, ?, # and ; inside the path, so the decoded path can carry them,
		// but it leaves / and the apostrophe as they are.
		assertEquals("/Euro-%E2%82%AC/Ann's%20folder/100%25%3F%23%3Bx", encoded);
		assertEquals(path, URICodec.Decode(encoded));
		assertEquals(path, new URICodec().decode(new URICodec().encodePath(path)));
		// Encode, unlike EncodePath, leaves ? and = unescaped.
		assertEquals("/a?b=c", URICodec.Encode("/a?b=c"));
		// a surrogate pair is one character
		assertEquals("%F0%9D%84%9E", URICodec.Encode("\ud834\udd1e"));

		UriQuery query = UriQuery.valueOf("a=1&b=x+y&a=2&flag");
		assertEquals(4, query.size());
		// The + decodes to a space, and flag, having no =, gets a null value; the two a entries
		// are kept apart and in order.
		assertEquals("x y", query.get(1).value);
		assertNull(query.get(3).value);
		query.set("a", "&=");
		// set changed only the first a, and toString writes the space back as %20 rather than +.
		assertEquals("a=%26%3D&b=x%20y&a=2&flag", query.toString());
	}

	@Test
	public void httpUrlsResolveAndMapToResources() throws MalformedURLException
	{
		IHierarchicalUri base = UriFactory.parseHierarchicalUri("HTTP://Example.COM:80/wcm/docs/");
		assertTrue(base instanceof HttpUrl);
		// Scheme and host are lower-cased and the default port 80 is left out.
		assertEquals("http://example.com/wcm/docs/", base.toString());

		IUriReference ref = UriFactory.parseUriReference("../img/a%20b.gif?v=1#top");
		assertFalse(ref.isAbsolute());
		assertEquals("top", ref.getFragmentIdentifier());
		IHierarchicalUri resolved = (IHierarchicalUri) base.resolve(ref);
		// ../ climbs from /wcm/docs/ to /wcm/, and the fragment of the reference is not carried
		// into the resolved URL.
		assertEquals("http://example.com/wcm/img/a%20b.gif?v=1", resolved.toString());
		// unresolve gives the relative form back, with the fragment that was passed in.
		assertEquals("../img/a%20b.gif?v=1#frag", base.unresolve(resolved, "frag").toExternalForm());

		IHierarchicalUri root = UriFactory.parseHierarchicalUri("http://example.com/wcm");
		RID rid = root.mapToResourceID(UriFactory.parseUriReference("http://example.com/wcm/docs/a%20b.txt"));
		// The root path /wcm is stripped and %20 is decoded to a space.
		assertEquals("/docs/a b.txt", rid.toString());
		assertEquals("http://example.com/wcm/docs/a%20b.txt", root.mapToAbsoluteUri(rid).toString());
		// A URL on another host maps to no RID.
		assertNull(root.mapToResourceID(UriFactory.parseUriReference("http://other.com/wcm/docs")));

		IUri lock = UriFactory.parseUri("opaquelocktoken:f81d4fae-7dec-11d0-a765-00a0c91e6bf6");
		assertEquals("opaquelocktoken", lock.getScheme());
		assertEquals("mailto:a@b.c", UriFactory.parseUri("mailto:a@b.c").toExternalForm());
		try
		{
			// The part after the scheme must have the form of a UUID.
			UriFactory.parseUri("opaquelocktoken:no-uuid");
			throw new AssertionError("accepted a lock token that is no uuid");
		}
		catch (MalformedURLException expected)
		{
		}

		IUri res = UriFactory.parseUri("resource://host/a/b");
		assertTrue(res instanceof ResourceUrl);
		assertEquals("~~a~u2b", UserRidCodec.Encode("a/b"));
		// Decode reverses Encode.
		assertEquals("a/b", UserRidCodec.Decode("~~a~u2b"));
	}

	@Test
	public void httpUrlUnresolvesItsOwnFolderAndKeepsSiblingsOut() throws MalformedURLException
	{
		IHierarchicalUri base = UriFactory.parseHierarchicalUri("http://example.com/wcm/docs/a.txt");
		IHierarchicalUri folder = UriFactory.parseHierarchicalUri("http://example.com/wcm/docs/");
		// Unresolving the folder against a file inside it and resolving the result back yields the
		// folder again.
		assertEquals(folder, base.resolve(base.unresolve(folder, null)));

		IHierarchicalUri root = UriFactory.parseHierarchicalUri("http://example.com/wcm");
		// wcmx shares only a prefix with wcm, not a whole segment, so it lies outside the root.
		assertNull(root.mapToResourceID(UriFactory.parseUriReference("http://example.com/wcmx/a.txt")));
	}

	@Test
	public void resourceUrlComparesWithHttpUrlAndUnresolvesItsFolder() throws MalformedURLException
	{
		IHierarchicalUri base = UriFactory.parseHierarchicalUri("resource://host/docs/a/b.txt");
		// The same host and path under the resource scheme is not equal to the http URL.
		assertFalse(base.equals(UriFactory.parseHierarchicalUri("http://host/docs/a/b.txt")));
		IHierarchicalUri folder = UriFactory.parseHierarchicalUri("resource://host/docs/a");
		assertEquals(folder, base.resolve(base.unresolve(folder, null)));
	}
}
