/*
 * Runs numbered conformance checks of a WebDAV server's GET and HEAD handling, with one check per
 * instance selected by nr from the TestMember base class. Each case builds a request on the shared
 * request object, sends it with requester.perform and asserts on the status, headers or body.
 * Cases 08, 09 and 14 send the ETag and Last-Modified values that case 04 stores in static fields.
 * Case 04 must therefore run first in the same JVM, or those fields still hold null. The range
 * cases rely on ANSI.TXT holding the 29-byte text "Dies ist eine ANSI-Textdatei.".
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;

public class GetTest extends TestMember {
	/**
	 * Test descriptions indexed by test number. The array length also fixes how many tests exist,
	 * so a new case needs both an entry here and a branch in runTest.
	 */
	private static final String[] desc = {
		"00 (unused)",
		"01 GET with collection",
		"02 GET with unknown file",
		"03 GET for Worddatei.doc",
		"04 GET HEAD / test for vary header",
		"05 GET Range bytes=0-19 from ANSI.TXT",
		"06 GET Range bytes=10- from ANSI.TXT",
		"07 GET Range bytes=-10 from ANSI.TXT",
		"08 GET if-none-match etag Worddatei.doc",
		"09 GET if-modified-since Worddatei.doc",
		"10 GET Range bytes=0-65535 from ANSI.TXT",
		"11 GET Range bytes=100-65535 from ANSI.TXT",
		"12 GET with Expect 100-continue",
		"13 GET with Expect must-fail (disabled)",
		"14 GET if-none-match etag without Translate Worddatei.doc",
		"15 GET with trailing blanks",
		"16 GET UTF8.TXT - ensure charset parameter present on content-type",
        "17 GET if-unmodified-since 1900 Worddatei.doc",
        "18 GET if-modified-since 2100 Worddatei.doc",
	};
	
	/**
	 * Equals desc.length, so valid test numbers run from 0 to NrOfTests - 1, which is 0 to 18
	 * here.
	 */
	public static int NrOfTests = desc.length;

	/** ETag and Last-Modified of Worddatei.doc, filled by test 04 */
	private static String ETagForWorddatei, LastModifiedForWorddatei;
	
	/**
	 * The number selects both the description passed to the base class and the switch branch in
	 * runTest. A number at or past desc.length throws ArrayIndexOutOfBoundsException.
	 */
	public GetTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest() {
		// Test 0 has no switch branch, so logging the GET identifier is its only effect.
		if(nr == 0) {
			logIdentifier("GET");
		}
		try {
			String content = null;
			IResponse response;

			switch(nr) {
				case 1:
					clear(request);
					
					/* GET for a collection */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/voll");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);
					break;
					
				case 2:
					clear(request);
					
					/* Should return a 404 */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/abc.xyz");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_NOT_FOUND);
					break;
									
				case 3:
					clear(request);
					
					/* GET response for Worddatei.doc */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/Worddatei.doc");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);
					break;
					
				case 4:
					clear(request);
					
					/* HEAD request with check of vary header. Also used
					   to fill etag and lastmodified for following tests */
					request.setMethod("HEAD");
					request.setURI(getLocalpart() + "/Worddatei.doc");
					request.setHeader("Translate", "f");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);

					// save etag and lastmodified
					ETagForWorddatei = response.getHeader("ETag");
					LastModifiedForWorddatei = response.getHeader("Last-Modified");
					
					// HTTP/1.0 responses skip the Vary check; for any other version the header
					// must be present.
					if(!"HTTP/1.0".equals(response.getHttpVersion())) {
						// check vary header
						String varyHeader = response.getHeader("Vary");
						Assert.assertTrue("vary header not present", varyHeader != null);
						// Splitting on both spaces and commas tokenizes "Cookie, Translate" and
						// "Cookie Translate" alike. Each token matching one of the five names,
						// ignoring case, adds one to found, and the assertion requires a total of
						// five.
						StringTokenizer st = new StringTokenizer(varyHeader, " ,");
						int found = 0;
						while(st.hasMoreTokens()) {
							String t = st.nextToken();
							if("cookie".equalsIgnoreCase(t)
							     || "translate".equalsIgnoreCase(t)
							     || "accept-encoding".equalsIgnoreCase(t)
							     || "accept-language".equalsIgnoreCase(t)
							     || "user-agent".equalsIgnoreCase(t) ) {
								found++;
							}
						}
						Assert.assertTrue("header missing from: " + varyHeader, found == 5);
					}
					break;
					
				case 5:
					clear(request);
					
					/* GET Range header bytes=0-19 from text */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/ANSI.TXT");
					request.setHeader("Range", "bytes=0-19");
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_PARTIAL_CONTENT);

					content = getContent(response.getStream());
					
					Assert.assertTrue("unexpected content: " + content, content.equals("Dies ist eine ANSI-T"));
					// ANSI.TXT is 29 bytes long, so bytes 0-19 returns 20 bytes, and the total
					// after the slash must be 29.
					checkRangeHeader(response, "bytes 0-19/29");
					
					break;
					
				case 6:
					clear(request);
					
					/* GET Range header bytes=10- from text */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/ANSI.TXT");
					request.setHeader("Range", "bytes=10-");
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_PARTIAL_CONTENT);

					content = getContent(response.getStream());
					
					Assert.assertTrue("unexpected content: " + content, content.equals("ine ANSI-Textdatei."));
					// An open-ended range runs to the last byte, index 28, which gives the 19
					// bytes from offset 10.
					checkRangeHeader(response, "bytes 10-28/29");
					
					break;

				case 7:
					clear(request);
					
					/* GET Range bytes=-10 */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/ANSI.TXT");
					// A suffix range asks for the final 10 bytes: 29 - 10 = 19, so the server must
					// answer with bytes 19-28.
					request.setHeader("Range", "bytes=-10");
					request.setHeader("Translate", "F");
					request.expectsResponseStream(true);
					
					response = requester.perform(request);

					checkResponseCode(response, HttpServletResponse.SC_PARTIAL_CONTENT);

					content = getContent(response.getStream());
					
					Assert.assertTrue("unexpected content: " + content, content.equals("Textdatei."));
					checkRangeHeader(response, "bytes 19-28/29");
					
					break;

				case 8:
					clear(request);
					
					/* GET If-None-Match */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/Worddatei.doc");
					request.setHeader("Translate", "F");
					// Sends the ETag saved by case 04. A match must yield 304 with an empty body.
					request.setHeader("if-none-match", ETagForWorddatei);
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_NOT_MODIFIED);
					
					// getContent returns null when there is no stream; the length check below
					// would then throw, and the catch block reports that as a failure.
					content = getContent(response.getStream());

					Assert.assertTrue(content.length() == 0);
					
					break;
					
				case 9:
					clear(request);
					
					/* GET If-Modified-Since */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/Worddatei.doc");
					request.setHeader("Translate", "F");
					// Sending back the exact Last-Modified value means the file is not newer than
					// the given date, so 304 is expected.
					request.setHeader("if-modified-since", LastModifiedForWorddatei);
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_NOT_MODIFIED);
					
					content = getContent(response.getStream());

					Assert.assertTrue(content.length() == 0);
					
					break;
					
				case 10:
					clear(request);
					
					/* GET Range header bytes=0-65535 from text */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/ANSI.TXT");
					// The end 65535 lies past the file, so the server must clamp it to the last
					// byte and report bytes 0-28/29 with the whole text.
					request.setHeader("Range", "bytes=0-65535");
					request.setHeader("Translate", "F");
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_PARTIAL_CONTENT);

					content = getContent(response.getStream());
					
					Assert.assertTrue("unexpected content: " + content, content.equals("Dies ist eine ANSI-Textdatei."));
					checkRangeHeader(response, "bytes 0-28/29");
					
					break;					
					
				case 11:
					clear(request);
					
					/* GET Range header bytes=100-65535 from text */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/ANSI.TXT");
					// Start 100 lies beyond the 29-byte file, so no byte of the range exists and
					// 416 is required. No body is read here.
					request.setHeader("Range", "bytes=100-65535");
					request.setHeader("Translate", "F");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					break;	

				case 12:
					clear(request);
					
					/* Expect 100-continue */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/ANSI.TXT");
					// A body with Expect: 100-continue is attached to a GET, and no response
					// stream is requested. The only check is that the server still answers 200.
					request.setHeader("Expect", "100-continue");
					request.setHeader("Translate", "F");
					request.setBody("this is a test body which should only be send after an 100");
					request.setContentType("text/plain");
					request.expectsResponseStream(false);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);
					break;
					
				case 14:
					clear(request);
					
					/* GET If-None-Match without Translate header */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/Worddatei.doc");
					request.setHeader("if-none-match", ETagForWorddatei);
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					// Without Translate, both 200 and 304 are passed to checkResponseCode. The
					// empty-body check applies only when 304 comes back.
					checkResponseCode(response, HttpServletResponse.SC_OK, HttpServletResponse.SC_NOT_MODIFIED);
					
					if(response.getStatus() == HttpServletResponse.SC_NOT_MODIFIED) {
						content = getContent(response.getStream());
						
						Assert.assertTrue(content.length() == 0);
					}
					
					break;

				case 15:
					String uri = getLocalpart() + "/ANSI.TXT";
					clear(request);
					
					/* GET filename with trailing blanks */
					request.setMethod("GET");
					// %20 appends an encoded blank to the file name, and a 404 passes. If the
					// server answers 200 instead, Content-Location must equal getBase() plus the
					// URI without the blank.
					request.setURI(uri + "%20");
					request.setHeader("Translate", "f");
					request.expectsResponseStream(true);
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_NOT_FOUND, HttpServletResponse.SC_OK);

					if(response.getStatus() == HttpServletResponse.SC_OK) {
						// check for Content-Location header
						String contLocation = response.getHeader("Content-Location");
						Assert.assertTrue("Content-Location header is missing", contLocation != null);
						Assert.assertTrue("Content-Location header has wrong value: "
								+ contLocation
								+ ", should be: "
								+ getBase() + uri,
								contLocation.equals(getBase() + uri));
					}
					
					break;
					
				case 16:
					clear(request);
					/* Charset parameter in content-type */
					request.setMethod("GET");
					request.setURI(getLocalpart() + "/UTF8.TXT");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);
					// The header only has to contain utf-8 somewhere, in any letter case. A
					// missing header makes toLowerCase throw NullPointerException, which the catch
					// block turns into a failure.
					String ctype = response.getHeader("content-type");
					Assert.assertTrue(ctype.toLowerCase().indexOf("utf-8") >= 0);
					break;

                case 17:
                    clear(request);
                    
                    /* GET If-Unmodified-Since fails */
                    request.setMethod("GET");
                    request.setURI(getLocalpart() + "/Worddatei.doc");
                    request.setHeader("Translate", "F");
                    // The document was changed after this far-past date, so the precondition fails
                    // and 412 is required. The body is read but not checked.
                    request.setHeader("if-unmodified-since", "Mon, 01 Jan 1900 01:23:45 GMT");
                    request.expectsResponseStream(true);
                    
                    response = requester.perform(request);
                    
                    checkResponseCode(response, HttpServletResponse.SC_PRECONDITION_FAILED);
                    
                    content = getContent(response.getStream());
                    
                    break;
                    
                case 18:
                    clear(request);
                    
                    /* GET If-Modified-Since should return 304 */
                    request.setMethod("GET");
                    request.setURI(getLocalpart() + "/Worddatei.doc");
                    request.setHeader("Translate", "F");
                    // A date far in the future is later than any modification, so the file counts
                    // as unchanged, and 304 with an empty body is required.
                    request.setHeader("if-modified-since", "Fri, 01 Jan 2100 01:23:45 GMT");
                    request.expectsResponseStream(true);
                    
                    response = requester.perform(request);
                    
                    checkResponseCode(response, HttpServletResponse.SC_NOT_MODIFIED);
                    
                    content = getContent(response.getStream());

                    Assert.assertTrue(content.length() == 0);
                    
                    break;

				case 13:
					// Expect must-fail test is disabled
					break;
			}
		}
		catch(Exception ex) {
			// Assertion failures are Errors and pass through this catch untouched. Only
			// exceptions, such as an IOException or a NullPointerException from a missing header,
			// are turned into a failure whose message is the full stack trace.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			
			Assert.fail(sw.getBuffer().toString());
		}
	}
	
	/**
	 * Compares Content-Range exactly, including the total after the slash. A missing header gives
	 * null, which never equals expected, so the check fails with both values in the message.
	 */
	private void checkRangeHeader(IResponse response, String expected) throws Exception {
		String header = response.getHeader("Content-Range");
		
		Assert.assertTrue("Content-Range unexpected: " + header + ", expected " + expected, expected.equals(header));
	}
	
	/**
	 * Reads the whole stream in 64 KiB chunks until read returns -1, closes it and decodes the
	 * bytes with the platform default charset. Returns null, not an empty string, when there is no
	 * stream.
	 */
	private String getContent(InputStream is) throws IOException {
		if(is == null) return null;
		
		// read the content
		byte[] buffer = new byte[65536];
		int read;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while( (read = is.read(buffer)) != -1) {
			bos.write(buffer, 0, read);
		}
		is.close();
		
		return bos.toString();
	}

}
