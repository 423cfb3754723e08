/*
 * Runs numbered checks of a WebDAV server's HEAD handling, one per instance selected by nr,
 * against the same fixture paths the GET checks use. The method is set to HEAD once before the
 * switch, so each case only sets the URI and any headers, sends the request through
 * requester.perform and checks the status. Exceptions other than assertion failures become a
 * failure that carries the stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;

public class HeadTest extends TestMember {
	private static final String[] desc = {
		"00 HEAD with improper URI",
		"01 HEAD with collection",
		"02 HEAD with unknown file",
		"03 HEAD for Worddatei.doc",
		"04 HEAD for Worddatei.doc with trailing blanks",
		"05 HEAD for Worddatei.doc, check Content-Length"
	};
	/**
	 * Six descriptions, so test numbers run from 0 to 5, and a larger number makes the constructor
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static int NrOfTests = desc.length;

	public HeadTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest() {
		// Unlike the GET tests, test 0 both logs the identifier and runs a check.
		if(nr == 0) {
			logIdentifier("HEAD");
		}
		try {
			request.setMethod("HEAD");
			
			IResponse response;
			
			switch(nr) {
				case 0:
					/* Improper URI */
					request.setURI(getLocalpart());
					
					response = requester.perform(request);
					
					// The bare local part as URI may be refused with 403 or served with 200, and
					// both pass.
					checkResponseCode(response, HttpServletResponse.SC_FORBIDDEN, HttpServletResponse.SC_OK);					
					break;
					
				case 1:
					/* Collection */
					request.setURI(getLocalpart() + "/voll");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_FORBIDDEN, HttpServletResponse.SC_OK);
					break;
					
				case 2:
					/* File does not exist */
					request.setURI(getLocalpart() + "/abc.xyz");
					
					response = requester.perform(request);
					
					// Only Not Found is accepted for a missing file.
					checkResponseCode(response, HttpServletResponse.SC_NOT_FOUND);
					break;
					
				case 3:
					/* HEAD response for Worddatei.doc */
					request.setURI(getLocalpart() + "/Worddatei.doc");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);
					break;

				case 4:
					String uri = getLocalpart() + "/Worddatei.doc";
					
					/* HEAD request with filename with trailing blanks */
					request.setURI(uri + "%20");
					
					response = requester.perform(request);
					
					// An encoded trailing blank may give 404. If 200 comes back, Content-Location
					// must equal getBase() plus the name without the blank.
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

				case 5:
					request.setURI(getLocalpart() + "/Worddatei.doc");
					request.setHeader("Translate", "F");
					
					response = requester.perform(request);
					
					checkResponseCode(response, HttpServletResponse.SC_OK);

					String cl = response.getHeader("Content-Length");
					Assert.assertTrue("Content-Length header is missing", cl != null);
					
					// Content-Length must be present and parse to a number above zero. A
					// non-numeric value throws NumberFormatException, which the catch block
					// reports as a failure.
					long len = Long.parseLong(cl);
					Assert.assertTrue("expected positive length, got: " + cl, len > 0);
					break;
			}
		}
		catch(Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			
			Assert.fail(sw.getBuffer().toString());
		}		
	}

}
