/*
 * Checks how a WebDAV server maps request URIs to resources. It creates a collection, probes
 * whether names that differ only by letter case or a trailing dot reach the same resource, then
 * verifies that PUT, GET, HEAD, COPY and MOVE behave the way those probes predict, and finally
 * deletes the collection. Each numbered instance runs one branch of the switch in runTest. Later
 * branches read what earlier ones stored in static fields, so instances must run in index order
 * from 0 through cleanup.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class UriToResourceMappingTest extends TestMember {

	/**
	 * Each entry's position is the test number passed to the constructor. The unnumbered last
	 * entry, index 16, matches no case label, so it runs the default cleanup branch.
	 */
	private final static String[] desc = {
		"00 URM setup",
		"01 URM check 'urm' and 'urm/'",
		"02 URM check 'urm.'",
		"03 URM check 'URM'",
		"04 URM create test file 'file'",
		"05 URM create test file 'FILE'",
		"06 URM create test file 'file.'",
		"07 URM check content lengths",
		"08 URM create dummy file",
		"09 URM copy to 'FILE'",
		"10 URM copy to 'file.'",
		"11 URM move to 'FILE'",
		"12 URM check 'prefix./urm'",
		"13 URM check 'prefix%20/urm'",
		"14 URM check 'urm#'",
		"15 URM check 'urm#123'",
		"   URM cleanup" };

	/**
	 * This is 17 (desc.length), so valid constructor numbers are 0 to 16.
	 */
	public static int NrOfTests = desc.length;

	/**
	 * A number outside 0..16 makes the desc lookup throw ArrayIndexOutOfBoundsException, and a
	 * null argument throws NullPointerException at intValue().
	 */
	public UriToResourceMappingTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * These flags and contents are static because each numbered test runs in its own instance;
	 * tests 2, 3, 5 and 6 record the server's behaviour here for the later tests, so they must run
	 * in order.
	 */
	private static boolean caseInsensitive = false;
	/**
	 * Set by test 2: true only when PROPFIND on 'urm.' gets 207 with a content-location naming
	 * 'urm'.
	 */
	private static boolean ignoresTrailingDots = false;
	/**
	 * Set by test 6: true only when the PUT to 'file.' returned 201, i.e. 'file.' became a
	 * resource separate from 'file'.
	 */
	private static boolean trailingDots = false;
	/**
	 * Set by test 5: true only when the PUT to 'FILE' returned 201, so 'FILE' and 'file' coexist.
	 */
	private static boolean allowsBothUpperAndLower = false;

	/**
	 * Bodies expected at 'file', 'FILE' and 'file.'. Their lengths 4, 5 and 6 show which PUT last
	 * wrote a name. Tests 5 and 6 overwrite or null them, and null means that name is expected to
	 * be absent (404) in test 7.
	 */
	private static String content1 = "1234";
	private static String content2 = "12345";
	private static String content3 = "123456";

	protected void runTest() {

		// The identifier is logged only once, by the setup instance.
		if (nr == 0)
			logIdentifier("URM");

		try {
			IResponse response;

			clear(request);
			switch (nr) {
			case 0: // 00 URM setup
				clear(request);
				request.setMethod("MKCOL");
				request.setURI(getLocalpart() + "/urm");
				response = requester.perform(request);
				checkResponseCode(response, HttpURLConnection.HTTP_CREATED);
				break;
			case 1: // 01 URM check 'urm' and 'urm/'
				// The collection must report a collection resourcetype both with and without the
				// trailing slash.
				Element rt1 = getProperty(getLocalpart() + "/urm",
						Consts.N_resourcetype);
				Assert
						.assertTrue(rt1 != null
								&& DomElement.hasChild(rt1,
										Consts.N_collection));
				Element rt2 = getProperty(getLocalpart() + "/urm/",
						Consts.N_resourcetype);
				Assert
						.assertTrue(rt2 != null
								&& DomElement.hasChild(rt2,
										Consts.N_collection));
				break;
			case 2: // 02 URM check 'urm.'
				// The helper returns true on 404, so the flag is true only for a 207 that aliases
				// 'urm'. A 207 naming any other location fails the assertion instead.
				ignoresTrailingDots = !assertNonExistantOrEqual(getLocalpart()
						+ "/urm.", getLocalpart() + "/urm");
				break;
			case 3: // 03 URM check 'URM'
				caseInsensitive = !assertNonExistantOrEqual(getLocalpart() + "/URM",
						getLocalpart() + "/urm");
				break;
			case 4: // 04 URM create test file 'file'
				clear(request);
				request.setMethod("PUT");
				request.setURI(getLocalpart() + "/urm/file");
				request.setBody(content1);
				response = requester.perform(request);
				checkResponseCode(response, HttpURLConnection.HTTP_CREATED);
				break;
			case 5: // 05 URM create test file 'FILE'
				clear(request);
				request.setMethod("PUT");
				request.setURI(getLocalpart() + "/urm/FILE");
				request.setBody(content2);
				response = requester.perform(request);

				// On a case-insensitive server this PUT overwrites 'file', so 200 with
				// content-location 'file' is required, and 'file' now holds "12345".
				if (caseInsensitive) {
					checkResponseCode(response, HttpURLConnection.HTTP_OK);
					String contentloc = getRelativeUriFromContentLocationHeader(response);
					Assert
							.assertTrue((getLocalpart() + "/urm/file")
									.equals(contentloc));
					content1 = content2;
				} else {
					checkResponseCode(response,
							HttpURLConnection.HTTP_CREATED,
							HttpURLConnection.HTTP_CONFLICT);
					// A 409 must carry the name-allowed precondition, and nulling content2 makes
					// test 7 expect 404 for 'FILE'.
					if (response.getStatus() == HttpURLConnection.HTTP_CONFLICT) {
						content2 = null;
						checkErrorElement(response,
								DavConditions.N_name_allowed);
					}
				}
				// Only 201 counts. A 200 on a case-insensitive server leaves this false, which
				// sends tests 9 and 11 to their caseInsensitive branches.
				allowsBothUpperAndLower = response.getStatus() == HttpURLConnection.HTTP_CREATED;
				break;
			case 6: // 06 URM create test file 'file.'
				clear(request);
				request.setMethod("PUT");
				request.setURI(getLocalpart() + "/urm/file.");
				request.setBody(content3);
				response = requester.perform(request);

				// When the dot is ignored, 'file.' overwrites 'file'. For example, a server that
				// ignores both case and dots ends with "123456" behind all three names.
				if (ignoresTrailingDots) {
					checkResponseCode(response, HttpURLConnection.HTTP_OK);
					String contentloc = getRelativeUriFromContentLocationHeader(response);
					Assert
							.assertTrue((getLocalpart() + "/urm/file")
									.equals(contentloc));
					// 'file.' and 'file' resolve to one resource, and 'FILE' too where the server
					// ignores case, so after this PUT those names should return "123456".
					content1 = content3;
					if (caseInsensitive)
						content2 = content3;
				} else {
					checkResponseCode(response,
							HttpURLConnection.HTTP_CREATED,
							HttpURLConnection.HTTP_CONFLICT);
					if (response.getStatus() == HttpURLConnection.HTTP_CONFLICT) {
						checkErrorElement(response,
								DavConditions.N_name_allowed);
						content3 = null;
					}
				}
				// A 200 from a dot-ignoring server leaves this false, so test 10 relies on
				// ignoresTrailingDots instead.
				trailingDots = response.getStatus() == HttpURLConnection.HTTP_CREATED;
				break;

			case 7: // 07 URM check content lengths
				clear(request);
				request.setMethod("GET");
				request.setURI(getLocalpart() + "/urm/file");
				// An empty Accept-Encoding asks for no content coding, so content-length should
				// equal the raw body length, e.g. "4" for "1234" or "5" if test 5 overwrote
				// 'file'.
				request.setHeader("Accept-Encoding", "");
				request.expectsResponseStream(true);
				response = requester.perform(request);
				checkResponseCode(response, HttpURLConnection.HTTP_OK);
				Assert.assertTrue(response.getHeader("content-length").equals(
						"" + content1.length()));
				Assert.assertTrue(content1.equals(getContent(response
						.getStream())));

				clear(request);
				request.setMethod("GET");
				request.setURI(getLocalpart() + "/urm/FILE");
				request.setHeader("Accept-Encoding", "");
				request.expectsResponseStream(true);
				response = requester.perform(request);
				// content2 is null only after test 5 got a 409 on a case-sensitive server.
				if (content2 == null) {
					checkResponseCode(response, HttpURLConnection.HTTP_NOT_FOUND);
				} else {
					checkResponseCode(response, HttpURLConnection.HTTP_OK);
					Assert.assertTrue(response.getHeader("content-length")
							.equals("" + content2.length()));
					Assert.assertTrue(content2.equals(getContent(response
							.getStream())));
				}

				// HEAD returns no body, so only the status and the content-length header are
				// checked. Either 200 or 404 is accepted, and a 200 requires length "6", the size
				// of content3.
				clear(request);
				request.setMethod("HEAD");
				request.setURI(getLocalpart() + "/urm/file.");
				request.setHeader("Accept-Encoding", "");
				response = requester.perform(request);
				checkResponseCode(response,
						HttpURLConnection.HTTP_OK,
						HttpURLConnection.HTTP_NOT_FOUND);
				if (response.getStatus() == HttpURLConnection.HTTP_OK)
					Assert.assertTrue(response.getHeader("content-length")
							.equals("6"));
				break;

			// The eight-byte body makes 'source' distinguishable from the test files. It is the
			// source of the COPY and MOVE in tests 9 to 11.
			case 8: // 08 URM create dummy file
				clear(request);
				request.setMethod("PUT");
				request.setURI(getLocalpart() + "/urm/source");
				request.setBody("12345678");
				response = requester.perform(request);
				checkResponseCode(response, HttpURLConnection.HTTP_CREATED);
				break;
			case 9: // 09 URM copy to 'FILE'
				clear(request);
				request.setMethod("COPY");
				request.setURI(getLocalpart() + "/urm/source");
				request.setHeader("Destination", getLocalpart() + "/urm/FILE");
				response = requester.perform(request);
				// Here 'FILE' already exists, either separately or as an alias of 'file', so the
				// COPY replaces an existing resource and 204 is required.
				if (allowsBothUpperAndLower) {
					checkResponseCode(response, HttpURLConnection.HTTP_NO_CONTENT);
					break;
				}
				if (caseInsensitive) {
					checkResponseCode(response, HttpURLConnection.HTTP_NO_CONTENT);
					break;
				}
				// On a server that neither created nor aliased 'FILE', the copy must be refused
				// with 400 or 409. A 409 must name the name-allowed precondition.
				checkResponseCode(response,
						HttpURLConnection.HTTP_BAD_REQUEST,
						HttpURLConnection.HTTP_CONFLICT);
				if (response.getStatus() == HttpURLConnection.HTTP_CONFLICT)
					checkErrorElement(response, DavConditions.N_name_allowed);
				break;
			case 10: // 10 URM copy to 'file.'
				clear(request);
				request.setMethod("COPY");
				request.setURI(getLocalpart() + "/urm/source");
				request.setHeader("Destination", getLocalpart() + "/urm/file.");
				response = requester.perform(request);
				// 'file.' exists here either separately or as an alias of 'file', so the copy
				// replaces it and 204 is required.
				if (trailingDots) {
					checkResponseCode(response, HttpURLConnection.HTTP_NO_CONTENT);
					break;
				}
				if (ignoresTrailingDots) {
					checkResponseCode(response, HttpURLConnection.HTTP_NO_CONTENT);
					break;
				}
				checkResponseCode(response,
						HttpURLConnection.HTTP_BAD_REQUEST,
						HttpURLConnection.HTTP_CONFLICT);
				if (response.getStatus() == HttpURLConnection.HTTP_CONFLICT) {
					checkErrorElement(response, DavConditions.N_name_allowed);
				}
				break;
			case 11: // 11 URM move to 'FILE'
				clear(request);
				request.setMethod("MOVE");
				request.setURI(getLocalpart() + "/urm/source");
				request.setHeader("Destination", getLocalpart() + "/urm/FILE");
				response = requester.perform(request);
				// The same three outcomes as test 9 apply. Here a successful MOVE also removes
				// 'source'.
				if (allowsBothUpperAndLower) {
					checkResponseCode(response, HttpURLConnection.HTTP_NO_CONTENT);
					break;
				}
				if (caseInsensitive) {
					checkResponseCode(response, HttpURLConnection.HTTP_NO_CONTENT);
					break;
				}
				checkResponseCode(response,
						HttpURLConnection.HTTP_BAD_REQUEST,
						HttpURLConnection.HTTP_CONFLICT);
				if (response.getStatus() == HttpURLConnection.HTTP_CONFLICT) {
					checkErrorElement(response, DavConditions.N_name_allowed);
				}
				break;
			case 12: // 12 URM check 'prefix./urm'
				// The dot is appended to the last prefix segment, not to 'urm'. The returned flag
				// is ignored, so only 404 or an alias of '/urm' passes.
				assertNonExistantOrEqual(getLocalpart() + "./urm", getLocalpart() + "/urm");
				break;
			case 13: // 13 URM check 'prefix%20/urm'
				// '%20' is an encoded space appended to the last prefix segment. As in test 12,
				// only 404 or an alias of '/urm' passes.
				assertNonExistantOrEqual(getLocalpart() + "%20/urm", getLocalpart() + "/urm");
				break;
			case 14: // 14 URM check 'urm#'
				// The raw '#' is sent as part of the request URI, and the server must reject it
				// with 400.
				assertBadRequest(getLocalpart() + "/urm#");
				break;
			case 15: // 15 URM check 'urm#123'
				assertBadRequest(getLocalpart() + "/urm#123");
				break;
			// This branch is reached by index 16 and by any number above 15. Deleting the
			// collection also removes the test files inside it.
			default: // cleanup
				clear(request);
				request.setMethod("DELETE");
				request.setURI(getLocalpart() + "/urm");
				response = requester.perform(request);
				checkResponseCode(response, HttpURLConnection.HTTP_OK,
						HttpURLConnection.HTTP_NO_CONTENT);
				break;
			} // switch
		} // try
		catch (Exception ex) {
			// Any exception, including a WcmException from perform, becomes a JUnit failure
			// carrying the full stack trace. Assertion failures are errors, not exceptions, so
			// they pass through this catch unchanged.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	} // runTest

	/**
	 * Sends a Depth 0 PROPFIND so only the resource itself is examined. It returns true on 404 and
	 * false on 207 when the content-location resolves to tolerated. Any other status, a missing
	 * header or a different location fails the test.
	 */
	public boolean assertNonExistantOrEqual(String uri, String tolerated) throws WcmException {
		clear(request);
		request.setMethod("PROPFIND");
		request.setHeader("Depth", "0");
		request.setURI(uri);
		IResponse response = requester.perform(request);
		// 207 = Multi-Status
		checkResponseCode(response, 207, HttpURLConnection.HTTP_NOT_FOUND);
		if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
			return true;
		}

		String contentlocation = response.getHeader("content-location");
		Assert.assertTrue(tolerated != null);
		Assert.assertTrue("should have sent content-location header",contentlocation != null);
		String rel = getRelativeUriFromContentLocationHeader(response);
		Assert.assertTrue(rel.equals(tolerated));
		return false;
	}

	/**
	 * Uses the same Depth 0 PROPFIND as assertNonExistantOrEqual, but only a 400 status passes.
	 */
	public void assertBadRequest(String uri) throws WcmException {
		clear(request);
		request.setMethod("PROPFIND");
		request.setHeader("Depth", "0");
		request.setURI(uri);
		IResponse response = requester.perform(request);
		checkResponseCode(response, HttpURLConnection.HTTP_BAD_REQUEST);
	}

	/**
	 * Reads the stream in 64 KiB chunks until read returns -1, then closes it. The bytes are
	 * decoded with the platform default charset, which is enough for the ASCII digit bodies used
	 * here.
	 */
	private String getContent(InputStream is) throws IOException {
		Assert.assertTrue(is != null);
		byte[] buffer = new byte[65536];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int read;
		while ((read = is.read(buffer)) != -1) {
			bos.write(buffer, 0, read);
		}
		is.close();
		return bos.toString();
	}
}
