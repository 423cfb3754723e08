/*
 * Exercises general request handling of the servlet engine, with only as many checks as are
 * needed: MKCOL, PROPFIND and HEAD sequences, an unusual User-Agent, headers on a PUT response,
 * and a ';' inside the Request-URI. Each instance runs the one case selected by super.nr. Case 1
 * creates "childcollection", case 3 PUTs into it, and the unnumbered last entry (index 5) reaches
 * the default branch, which deletes it. The cases therefore depend on running in order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

// Principles of the ServletEngine that are typically used by various requests
public class ServletEngineTest extends TestMember
{
	/**
	 * The last entry has no number because index 5 is handled by the default branch as cleanup.
	 */
	private static final String[] desc =
		{
			"00 SE setup",
			"01 SE MKCOL/PROPFIND/HEAD/PROPFIND",
			"02 SE Weird UA string",
			"03 SE PUT result content-type",
			"04 SE ';' in Request-URI",
			"   SE cleanup" };

	public static int NrOfTests = desc.length;

	public ServletEngineTest(Integer nr)
	{
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest()
	{

		if (super.nr == 0)
		{
			super.logIdentifier("SE");
		}

		IResponse response;
		try
		{
			switch (super.nr)
			{
				// init
				case 0 :
					{
						// Case 0 only triggers the identifier logging above.
						break;
					}
				// 1. MKCOL
				case 1 :
					{
						clear(super.request);
						super.request.setMethod("MKCOL");
						super.request.setURI(getLocalpart() + "/childcollection");
						response = super.requester.perform(super.request);
						// 201 Created is required, so the collection must not already exist.
						checkResponseCode(response, 201);
						// 2. PROPFIND
						clear(super.request);
						super.request.setMethod("PROPFIND");
						super.request.setURI(getLocalpart() + "/childcollection");
						// Depth 0 limits the PROPFIND to the collection itself.
						super.request.setHeader("Depth", "0");
						super.request.setHeader("cache-control", "no-cache");
						super.request.setBody("<propfind xmlns='DAV:'><allprop/></propfind>");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 207);
						// 3. HEAD
						clear(super.request);
						super.request.setMethod("HEAD");
						super.request.setURI(getLocalpart() + "/childcollection");
						// Sends the header pair "Translate: f" with no-cache and only requires
						// that HEAD on a collection answers 200.
						super.request.setHeader("Translate", "f");
						super.request.setHeader("cache-control", "no-cache");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
						// 4. PROPFIND
						clear(super.request);
						super.request.setMethod("PROPFIND");
						super.request.setURI(getLocalpart() + "/childcollection");
						super.request.setHeader("Depth", "0");
						super.request.setHeader("cache-control", "no-cache");
						super.request.setBody("<propfind xmlns='DAV:'><allprop/></propfind>");
						response = super.requester.perform(super.request);
						// Repeats the same PROPFIND after the HEAD; it must still answer 207.
						checkResponseCode(response, 207);
						break;
					}
				// 2. PROPFIND ANSI.TXT
				case 2 :
					{
						clear(super.request);
						super.request.setMethod("PROPFIND");
						super.request.setURI(getLocalpart() + "/ANSI.TXT");
						// A bare "MSIE" User-Agent must not disturb an ordinary PROPFIND.
						super.request.setHeader("User-Agent", "MSIE");
						super.request.setHeader("Depth", "0");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 207);
						break;
					}
				// 3. PUT, the response must not carry a content type
				case 3 :
					{
						clear(super.request);
						super.request.setMethod("PUT");
						super.request.setURI(getLocalpart() + "/childcollection/puttest");
						// Declares a text/plain body so that a Content-Type is present on the
						// request.
						super.request.setHeader("Content-Type", "text/plain; charset=UTF8");
						super.request.setBody("ServletEngineTest " + super.nr);
						response = super.requester.perform(super.request);
						// Only the absence of a response Content-Type is asserted; the PUT status
						// is not checked.
						Assert.assertTrue(
							"content type header must not be present on response",
							null == response.getHeader("content-type"));
						break;
					}
				// 4. Request-URI with ";"
				case 4 :
					{
						clear(super.request);
						super.request.setMethod("HEAD");
						// Puts ";x" inside the path before /ANSI.TXT. The expected 404 means the
						// URI must not resolve to the existing ANSI.TXT.
						super.request.setURI(getLocalpart() + ";x/ANSI.TXT");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 404);
						break;
					}
				default :
					{
						// cleanup
						super.request.setMethod("DELETE");
						super.request.setURI(getLocalpart() + "/childcollection");
						response = super.requester.perform(super.request);
						// Deleting the collection also covers the puttest resource created in case
						// 3, and must answer 204.
						checkResponseCode(response, 204);
						break;
					}
			}
		}
		catch (Exception ex)
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}

	}

}
