/*
 * Checks the servlet's extra query-string actions (invalid action, download, locked download,
 * PROPFIND) and Accept-Language handling by sending real HTTP requests through super.requester and
 * asserting status codes and headers. Each instance runs exactly one case, chosen in runTest by
 * super.nr, the same index that picks its desc entry. Cases 3 to 5 depend on each other through
 * static fields: case 3 sets waslocked, case 4 stores the lock token found by PROPFIND, and case 5
 * sends UNLOCK with it. They therefore only make sense when run in increasing order in one JVM.
 * Any exception becomes a JUnit failure whose message is the full stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.URICodec;
import com.torberel.wcm.util.xml.SimpleSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

import org.w3c.dom.Node;

// Extra functionality implemented in ServletAction
public class ServletActionsTest extends TestMember
{

	/**
	 * Index i holds the description of case i. A new case needs a new entry here, because the
	 * constructor indexes this array with the case number.
	 */
	private static final String[] desc =
		{
			"00 SA invalid action",
			"01 SA dowload non-existing resource",
			"02 SA dowload existing resource",
			"03 SA lock&dowload existing resource",
			"04 SA PROPFIND the lock token",
			"05 SA UNLOCK",
			"06 SA download existing resource with interesting name",
			"07 SA HEAD on download URI",
			"08 SA content-language detection",
			"09 SA action=PROPFIND"};
	/**
	 * Derived from desc, so it is 10 here and matches the number of described cases.
	 */
	public static int NrOfTests = desc.length;

	public ServletActionsTest(Integer nr)
	{
		// A number outside 0..9 throws ArrayIndexOutOfBoundsException while the argument is being
		// evaluated.
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * Locates the lock token's href inside a 207 multistatus answer to a lockdiscovery PROPFIND.
	 * The D: prefix resolves through the default namespace bindings.
	 */
	private static final DomPath DP_locktoken_href =
		new DomPath(
			"/D:multistatus/D:response/D:propstat/D:prop/D:lockdiscovery/D:activelock/D:locktoken/D:href",
			DomPath.DEFAULT_NAMESPACE_BINDINGS);

	/**
	 * Static, so the value written by case 4 is still there for case 5, which runs in a separate
	 * instance. It stays null until case 4 has succeeded.
	 */
	private static String locktoken = null;
	/**
	 * Set only when case 3 passes both of its checks. While it is false, cases 4 and 5 do nothing
	 * and so pass.
	 */
	private static boolean waslocked = false;

	protected void runTest()
	{

		// Only case 0 logs the identifier, so the log names this group once.
		if (super.nr == 0)
		{
			super.logIdentifier("SA");
		}

		IResponse response;
		try
		{
			switch (super.nr)
			{
				// -----------------------------------------------------------------------------------------------
				case 0:
					{
						// super.request is reused by every case, so it is cleared first to drop
						// the headers and body left by earlier cases.
						clear(super.request);
						super.request.setMethod("GET");
						super.request.setURI(super.servletPath + "?action=foobar");
						response = super.requester.perform(super.request);
						// An unknown action value must be rejected with 400 Bad Request rather
						// than ignored.
						checkResponseCode(response, 400);
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 1:
					{
						clear(super.request);
						super.request.setMethod("GET");
						super.request.setURI(
							super.servletPath + "?action=download&URI=xyz");
						response = super.requester.perform(super.request);
						// "xyz" names no existing resource, so the download action must answer
						// 404.
						checkResponseCode(response, 404);
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 2:
					{
						clear(super.request);
						super.request.setMethod("GET");
						super.request.setURI(
							super.servletPath
								+ "?action=download&URI="
								+ getLocalpart()
								+ "/ANSI.TXT");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
						String cd = response.getHeader("content-disposition");
						// This is an exact, case-sensitive comparison, so even a change in spacing
						// or quoting of the header fails the case.
						Assert.assertTrue(
							"expected: 'attachment; filename=ANSI.TXT', got:'" + cd + "'",
							"attachment; filename=ANSI.TXT".equals(cd));
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 3:
					{
						clear(super.request);
						super.request.setMethod("POST");
						super.request.setContentType("application/x-www-form-urlencoded");
						// The POST goes to the resource URI itself with a form-encoded body, not
						// to servletPath.
						super.request.setURI(getLocalpart() + "/ANSI.TXT");
						super.request.setBody("action=lockeddownload");
						response = super.requester.perform(super.request);
						// Expects a 303 redirect whose location is exactly the download URI that
						// case 2 uses.
						checkResponseCode(response, 303);
						Assert.assertTrue(
							(super.servletPath
								+ "?action=download&URI="
								+ getLocalpart()
								+ "/ANSI.TXT")
								.equals(response.getHeader("location")));
						waslocked = true;
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 4:
					{
						if (waslocked)
						{
							clear(super.request);
							super.request.setURI(getLocalpart() + "/ANSI.TXT");
							super.request.setMethod("PROPFIND");
							super.request.setHeader("Depth", "0");
							super.request.setBody(
								"<propfind xmlns='DAV:'><prop><lockdiscovery/></prop></propfind>");
							response = super.requester.perform(super.request);
							checkResponseCode(response, 207);
							// matchFirst yields null when no href is present; the assertion
							// message then includes the serialized response for diagnosis.
							Node n = DP_locktoken_href.matchFirst(response.getDocument());
							Assert.assertTrue(
								"locktoken not present in PROPFIND response: "
									+ SimpleSerializer.toString(response.getDocument(), true),
								n != null);
							// Only the href text is kept; case 5 adds the angle brackets that the
							// Lock-Token header requires.
							locktoken = DomElement.getText(n);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 5:
					{
						if (waslocked)
						{
							clear(super.request);
							super.request.setURI(getLocalpart() + "/ANSI.TXT");
							super.request.setMethod("UNLOCK");
							super.request.setHeader("lock-token", "<" + locktoken + ">");
							response = super.requester.perform(super.request);
							// A successful UNLOCK must answer 204 No Content.
							checkResponseCode(response, 204);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 6:
					{
						clear(super.request);
						super.request.setMethod("GET");
						super.request.setURI(
							super.servletPath
								+ "?action=download&URI="
								+ getLocalpart()
								+ URICodec.Encode("/Euro" + '\u20ac' + ".txt"));
						// With this old MSIE User-Agent, the expected header is the plain
						// filename= form carrying the percent-encoded name.
						super.request.setHeader(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
						String cd = response.getHeader("content-disposition");
						Assert.assertTrue(
							"unexpected content-disposition header value: '" + cd + "'",
							"attachment; filename=Euro%e2%82%ac.txt".equals(cd));
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 7:
					{
						clear(super.request);
						// HEAD on the same URI sends no User-Agent. The expected header then uses
						// the filename*=utf-8'' extended form, so the header format depends on the
						// client string.
						super.request.setMethod("HEAD");
						super.request.setURI(
							super.servletPath
								+ "?action=download&URI="
								+ getLocalpart()
								+ URICodec.Encode("/Euro" + '\u20ac' + ".txt"));
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
						String cd = response.getHeader("content-disposition");
						Assert.assertTrue(
							"unexpected content-disposition header value: '" + cd + "'",
							"attachment; filename*=utf-8''Euro%e2%82%ac.txt"
								.equals(response.getHeader("content-disposition")));
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 8:
					{
						clear(super.request);
						super.request.setMethod("GET");
						// Requests the local part itself, not a file below it. The
						// Content-Language check ignores case, so "DE" also passes.
						super.request.setURI(getLocalpart());
						super.request.setHeader("Accept-Language", "de");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
						Assert.assertTrue(
							"response content language should be 'de', but was: '"
								+ response.getHeader("Content-Language")
								+ "'",
							"de".equalsIgnoreCase(
								response.getHeader("Content-Language")));
						break;
					}
				// ------------------------------------------------------------------------------------------------
				case 9:
					{
						clear(super.request);
						super.request.setMethod("GET");
						super.request.setURI(
							super.servletPath
								+ "?action=PROPFIND&URI="
								+ getLocalpart()
								+ "/ANSI.TXT");
						response = super.requester.perform(super.request);
						// Only the status is checked: the PROPFIND action reached through GET must
						// answer 200, not 207.
						checkResponseCode(response, 200);
						break;
					}
			}
		}
		catch (Exception ex)
		{
			// The stack trace is captured as text so that it becomes the failure message.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}

	}

}
