/*
 * Fetches pages and files from the server under test and checks the status, Content-Type, body
 * length or normalized body of each response. runTest dispatches on the inherited test number to
 * either checkContent or checkResult, or builds a request inline. checkResult parses the body as
 * HTML through a LinkNormalizer filter and writes it back out to bytes. This replaces
 * server-specific host and prefix text in link attributes, so the result can be compared with a
 * stored reference whatever server the test is run against. Every request reuses the inherited
 * m_request, which is cleared first each time.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

import com.torberel.wcm.util.html.HTMLException;
import com.torberel.wcm.util.html.HTMLFilterImpl;
import com.torberel.wcm.util.html.HTMLReaderFactory;
import com.torberel.wcm.util.html.HTMLStreamWriter;
import com.torberel.wcm.util.html.IHTMLElementStart;
import com.torberel.wcm.util.html.IHTMLReader;
import com.torberel.wcm.util.http.ContentType;
import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class WebGetTest extends TestMember {
	/**
	 * The two-digit prefix of each text is the case number that runTest handles for that entry.
	 */
	private static final String[] desc = { "00 GET on /web/www.vendor-site.example", "01 GET on /web/www.vendor-site.example/stylesheet.css", "02 GET on /web/www.heise.de", "03 GET on /web/www.heise.de/newsticker/", "04 GET on /web/www.suse.de", "05 GET on /webcrawl/arabic.html", "06 GET on /webcrawl/china.html", "07 GET on /webcrawl/cnn.html", "08 GET on /webcrawl/greenbytes.html", "09 GET on /webcrawl/japanese.html", "10 GET on /webcrawl/selfhtml.html", "11 GET on /webcrawl/spiegel.html", "12 GET on /webcrawl/thainews.html", "13 GET and compare on /webcrawl/arabic.html", "14 GET and compare on /webcrawl/arabic.html/", "15 GET and compare on /webcrawl/china.html", "16 GET and compare on /webcrawl/china.html/", "17 GET and compare on /webcrawl/cnn.html", "18 GET and compare on /webcrawl/cnn.html/", "19 GET and compare on /webcrawl/greenbytes.html", "20 GET and compare on /webcrawl/greenbytes.html/", "21 GET and compare on /webcrawl/japanese.html", "22 GET and compare on /webcrawl/japanese.html/", "23 GET and compare on /webcrawl/selfhtml.html", "24 GET and compare on /webcrawl/selfhtml.html/", "25 GET and compare on /webcrawl/spiegel.html", "26 GET and compare on /webcrawl/spiegel.html/", "27 GET and compare on /webcrawl/thainews.html", "28 GET and compare on /webcrawl/thainews.html/", "29 GET and compare on /webcrawl", "30 GET and compare on /webcrawl/sql92.html", "31 GET and compare on /webcrawl/sap-error1.html", "32 GET on /sgb (https://www.vendor-site.example/)", "33 GET on /web/cvs.vendor-site.example/SPORT/", "34 GET and compare on /webcrawl2/synopsys.html", "35 GET and compare on /webcrawl/SPIEGEL.html", "36 GET content-length check", "37 GET 2nd content-length check", "38 HEAD content-length check", "39 GET root page with parameter" };

	/**
	 * Equals desc.length, so valid test numbers run from 0 to 39.
	 */
	public static int NrOfTests = desc.length;

	/**
	 * The number selects the description, so a number outside 0..39 throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	public WebGetTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest() {
		try {
			IResponse response;
			String tmp;

			// Each case number matches the index of its text in desc.
			switch (nr) {
			case 0:
				checkContent("/web/www.vendor-site.example", "text/html");
				break;
			case 1:
				checkContent("/web/www.vendor-site.example/stylesheet.css", "text/css");
				break;
			case 2:
				checkContent("/web/www.heise.de", "text/html");
				break;
			case 3:
				checkContent("/web/www.heise.de/newsticker/", "text/html");
				break;
			case 4:
				checkContent("/web/www.suse.de", "text/html");
				break;
			case 5:
				checkContent("/webcrawl/arabic.html", "text/html");
				break;
			case 6:
				checkContent("/webcrawl/china.html", "text/html");
				break;
			case 7:
				checkContent("/webcrawl/cnn.html", "text/html");
				break;
			case 8:
				checkContent("/webcrawl/greenbytes.html", "text/html");
				break;
			case 9:
				checkContent("/webcrawl/japanese.html", "text/html");
				break;
			case 10:
				checkContent("/webcrawl/selfhtml.html", "text/html");
				break;
			case 11:
				checkContent("/webcrawl/spiegel.html", "text/html");
				break;
			case 12:
				checkContent("/webcrawl/thainews.html", "text/html");
				break;
			// Cases 13 to 28 come in pairs: the plain path, then the same path with a trailing
			// slash, each compared against its own reference, which has a 2 added to the name.
			case 13:
				checkResult("/webcrawl/arabic.html", "arabic.html");
				break;
			case 14:
				checkResult("/webcrawl/arabic.html/", "arabic2.html");
				break;
			case 15:
				checkResult("/webcrawl/china.html", "china.html");
				break;
			case 16:
				checkResult("/webcrawl/china.html/", "china2.html");
				break;
			case 17:
				checkResult("/webcrawl/cnn.html", "cnn.html");
				break;
			case 18:
				checkResult("/webcrawl/cnn.html/", "cnn2.html");
				break;
			case 19:
				checkResult("/webcrawl/greenbytes.html", "greenbytes.html");
				break;
			case 20:
				checkResult("/webcrawl/greenbytes.html/", "greenbytes2.html");
				break;
			case 21:
				checkResult("/webcrawl/japanese.html", "japanese.html");
				break;
			case 22:
				checkResult("/webcrawl/japanese.html/", "japanese2.html");
				break;
			case 23:
				checkResult("/webcrawl/selfhtml.html", "selfhtml.html");
				break;
			case 24:
				checkResult("/webcrawl/selfhtml.html/", "selfhtml2.html");
				break;
			case 25:
				checkResult("/webcrawl/spiegel.html", "spiegel.html");
				break;
			case 26:
				checkResult("/webcrawl/spiegel.html/", "spiegel2.html");
				break;
			case 27:
				checkResult("/webcrawl/thainews.html", "thainews.html");
				break;
			case 28:
				checkResult("/webcrawl/thainews.html/", "thainews2.html");
				break;
			// Requests the /webcrawl collection itself, so only the type and a non-empty body are
			// checked, not the exact content.
			case 29:
				checkContent("/webcrawl", "text/html");
				break;
			case 30:
				checkResult("/webcrawl/sql92.html", "sql92.html");
				break;
			case 31:
				checkResult("/webcrawl/sap-error1.html", "sap-error1.html");
				break;
			case 32:
				checkContent("/sgb/", "text/html");
				break;
			// This request sets no expectsResponseStream, because only the status code is checked.
			case 33:
				clear(m_request);
				m_request.setMethod("GET");
				m_request.setURI(m_localpart + "/web/cvs.vendor-site.example/SPORT/");
				response = m_requester.perform(m_request);
				checkResponseCode(response, 404);
				break;
			case 34:
				checkResult("/webcrawl2/synopsys.html", "synopsys.html");
				break;
			case 35:
				// The uppercase path must return content equal to its reference, and a
				// Content-Location header may be absent, but if present it must point to the
				// lowercase resource.
				response = checkResult("/webcrawl/SPIEGEL.html", "spiegel3.html");
				tmp = response.getHeader("Content-Location");
				if (tmp != null) {
					Assert.assertTrue("unexpected content-location header, expected something ending in .../webcrawl/spiegel.html, got " + tmp, tmp.endsWith("/webcrawl/spiegel.html"));
				}
				break;
			// Only the presence of Content-Length is asserted; its value is printed to standard
			// output and not compared.
			case 36:
				clear(m_request);
				m_request.setMethod("GET");
				m_request.setURI(m_localpart + "/webcrawl/servlet2_2.pdf");
				response = m_requester.perform(m_request);
				checkResponseCode(response, 200);
				tmp = response.getHeader("Content-Length");
				Assert.assertTrue("content-length header missing", tmp != null);
				System.out.print("{len: " + tmp + "}");
				break;
			// Sends the same GET as case 36 a second time, so the header is checked on a separate
			// request as well.
			case 37:
				clear(m_request);
				m_request.setMethod("GET");
				m_request.setURI(m_localpart + "/webcrawl/servlet2_2.pdf");
				response = m_requester.perform(m_request);
				checkResponseCode(response, 200);
				tmp = response.getHeader("Content-Length");
				Assert.assertTrue("content-length header missing", tmp != null);
				System.out.print("{len: " + tmp + "}");
				break;
			// HEAD has no body, so this checks that the server still reports Content-Length for
			// the PDF.
			case 38:
				clear(m_request);
				m_request.setMethod("HEAD");
				m_request.setURI(m_localpart + "/webcrawl/servlet2_2.pdf");
				response = m_requester.perform(m_request);
				checkResponseCode(response, 200);
				tmp = response.getHeader("Content-Length");
				Assert.assertTrue("content-length header missing", tmp != null);
				System.out.print("{len: " + tmp + "}");
				break;
			// A query string on the path is passed on as is; both 200 and 404 are given to
			// checkResponseCode.
			case 39:
				clear(m_request);
				m_request.setMethod("GET");
				m_request.setURI(m_localpart + "/web/cvs.vendor-site.example?test=true&Whatever");
				response = m_requester.perform(m_request);
				checkResponseCode(response, 200, 404);
				break;
			}
		} catch (Exception ex) {
			// Any exception, including one from a helper, becomes a test failure whose message
			// holds the full stack trace.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}

	/**
	 * -1 means no exact size is expected; the body only has to be non-empty.
	 */
	private void checkContent(String uri, String expectedType) throws Exception {
		checkContent(uri, expectedType, -1);
	} // checkContent

	/**
	 * Sends a GET that expects a response stream and requires status 200. The Content-Type must
	 * start with expectedType, so "text/html; charset=..." passes for "text/html". The body is
	 * then counted to its end and compared with expectedSize, or only required to be longer than 0
	 * when expectedSize is negative.
	 */
	private void checkContent(String uri, String expectedType, int expectedSize) throws Exception {
		clear(m_request);
		m_request.setMethod("GET");
		m_request.setURI(m_localpart + uri);
		m_request.expectsResponseStream(true);
		IResponse response = m_requester.perform(m_request);

		checkResponseCode(response, 200);
		String ctype = response.getHeader("Content-Type");

		Assert.assertTrue("unexpected content-type: " + ctype, ctype != null && ctype.startsWith(expectedType));

		// A null stream counts as 0 bytes, which fails the length check below.
		int len = length(response.getStream());
		if (expectedSize >= 0) {
			Assert.assertTrue("unexpected length: " + len, len == expectedSize);
		} else {
			Assert.assertTrue("unexpected length: " + len, len > 0);
		}
	}

	/**
	 * Returns the response so that a caller such as case 35 can also check its headers after the
	 * body has been compared.
	 */
	private IResponse checkResult(String uri, String reference) throws Exception {
		clear(m_request);
		m_request.setMethod("GET");
		m_request.setURI(m_localpart + uri);
		m_request.expectsResponseStream(true);
		IResponse response = m_requester.perform(m_request);

		checkResponseCode(response, 200);
		// The body is normalized before the comparison; otherwise links holding this server's host
		// and prefix would differ from the reference.
		byte[] content = getNormalizedContent(response);
		checkResponseContent(content, reference);
		return response;
	}

	// Rewrites server addresses in link attributes to fixed placeholders so output can be compared
	private static final class LinkNormalizer extends HTMLFilterImpl {
		/**
		 * Parallel to repl: text subst[i] is replaced by repl[i], and the arrays are tried in
		 * index order.
		 */
		private final String[] subst;
		private final String[] repl;
		/**
		 * One buffer reused for every rewrite, reset before each use.
		 */
		private final StringBuffer sb;
		private final WebGetTest outer;

		public LinkNormalizer(WebGetTest outer, IHTMLReader reader, String[] subst, String[] repl) {
			super(reader);
			this.outer = outer;
			this.subst = subst;
			this.repl = repl;
			this.sb = new StringBuffer(256);
		}

		/**
		 * Rewrites the four link-bearing attributes before handing the element on, so later
		 * handlers receive the rewritten values.
		 */
		@Override
		public void startElement(IHTMLElementStart element) throws HTMLException {
			replaceAttribute(element, "href");
			replaceAttribute(element, "src");
			replaceAttribute(element, "background");
			replaceAttribute(element, "action");
			super.startElement(element);
		}

		private void replaceAttribute(IHTMLElementStart element, String attribute) {
			int index = element.getIndexOf(attribute);
			if (index >= 0) {
				String href = element.getValueOf(index);
				for (int i = 0; i < subst.length; i++) {
					int ix = href.indexOf(subst[i]);
					if (ix >= 0) {
						sb.setLength(0);
						sb.append(href.substring(0, ix));
						sb.append(repl[i]);
						ix += subst[i].length();
						// Appends the tail only when text follows the match; a match at the very
						// end adds nothing more.
						if (ix < href.length()) {
							sb.append(href.substring(ix));
						}
						element.setValueOf(index, sb.toString());
						return;
					}
				}
			}
		}
	}

	/**
	 * Reads the stream to EOF in 64 KB chunks and returns the total byte count; it does not close
	 * the stream.
	 */
	private int length(InputStream is) throws IOException {
		if (is == null) {
			return 0;
		}
		byte[] buffer = new byte[65536];
		int read;
		int size = 0;
		while ((read = is.read(buffer)) != -1) {
			size += read;
		}
		return size;
	}

	private byte[] getNormalizedContent(IResponse response) throws Exception {
		String host = m_base;
		if (host.startsWith("http://")) {
			host = host.substring("http://".length());
		}
		int index = host.indexOf('/');
		// The test is > 0, so a host that starts with '/' is kept whole.
		if (index > 0) {
			host = host.substring(0, index);
		}
		// Host plus prefix comes first, so a link with the prefix is mapped to
		// "localhost:port/prefix" before the bare host pattern could match.
		String[] subst = { host + m_localpart, host };
		String[] repl = { "localhost:port/prefix", "localhost:port", };
		IHTMLReader reader = HTMLReaderFactory.createHTMLReader();
		ContentType ct = ContentType.valueOf(response.getHeader("Content-Type"));
		// A charset from the Content-Type header is passed to the reader; otherwise the
		// one-argument setSource is used.
		if (ct.getEncoding() != null) {
			reader.setSource(response.getStream(), ct.getEncoding());
		} else {
			reader.setSource(response.getStream());
		}
		// The filter wraps the reader, so the content handler set next is registered on the
		// filter, and parse() sends each element start through replaceAttribute before it reaches
		// the writer.
		reader = new LinkNormalizer(this, reader, subst, repl);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
		// The output is written in the encoding the reader reports, so the bytes keep the body's
		// character set.
		reader.setContentHandler(new HTMLStreamWriter(bos, reader.getEncoding()));
		reader.parse();
		return bos.toByteArray();
	}
}
