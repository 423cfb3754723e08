/*
 * Runs a numbered sequence of WebDAV MKCOL checks against the server below getLocalpart(), one
 * case per instance, chosen by the index passed to the constructor. The cases build on each other.
 * Case 1 creates /test, which case 2 needs as a parent and which makes case 4 fail with 405. Case
 * 3 creates /anothertest, the parent for cases 5 to 8. The last index falls into the default
 * branch, which deletes both trees, so the cases must run in ascending order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.URICodec;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class MkColTest extends TestMember {
	/**
	 * One description per case; its length sets NrOfTests. Any index without its own case runs the
	 * cleanup, so the cleanup entry must stay last and new cases go before it.
	 */
	private static final String[] desc = {
		"00 MC MKCOL with improper URI",
		"01 MC MKCOL test",
		"02 MC MKCOL test/two",
		"03 MC MKCOL anothertest",
		"04 MC MKCOL test 2",
		"05 MC MKCOL with umlaute",
		"06 MC MKCOL with Euro sign",
		"07 MC MKCOL with single quote",
		"08 MC MKCOL with character that is not supported by some versions of java.io.File",
		"   MC MKCOL cleanup" };

	public static int NrOfTests = desc.length;

	public MkColTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	protected void runTest() {
		// The identifier is logged only once, with the first case.
		if (super.nr == 0) {
			super.logIdentifier("MC");
		}
		try {
			clear(super.request);
			IResponse response;

			switch (super.nr) {
				case 0 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					// MKCOL on the base path itself must be refused with 405.
					super.request.setURI(getLocalpart() + "");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 405);
					break;

				case 1 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart() + "/test");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 201);
					break;

				case 2 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					// Works only because case 1 already created /test as the parent.
					super.request.setURI(getLocalpart() + "/test/two");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 201);
					break;

				case 3 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart() + "/anothertest");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 201);
					break;

				case 4 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					// Same path as case 1, so the collection already exists and MKCOL must answer
					// 405.
					super.request.setURI(getLocalpart() + "/test");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 405);
					break;

				case 5 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					// URICodec.Encode percent-encodes the name before it is appended. The DELETE
					// below uses the same encoding, so its 204 shows that the server maps both
					// requests to the one stored folder.
					super.request.setURI(getLocalpart() + URICodec.Encode("/anothertest/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc-\u00df-folder"));
					response = super.requester.perform(super.request);
					checkResponseCode(response, 201);

					// delete the folder
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + URICodec.Encode("/anothertest/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc-\u00df-folder"));
					response = super.requester.perform(super.request);
					checkResponseCode(response, 204);
					break;

				case 6 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart() + URICodec.Encode("/anothertest/Euro-\u20ac-folder"));
					response = super.requester.perform(super.request);
					checkResponseCode(response, 201);

					// delete the folder
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + URICodec.Encode("/anothertest/Euro-\u20ac-folder"));
					response = super.requester.perform(super.request);
					checkResponseCode(response, 204);

					break;

				case 7 :
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart() + URICodec.Encode("/anothertest/Ann's folder"));
					response = super.requester.perform(super.request);
					checkResponseCode(response, 201);

					// delete the folder
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + URICodec.Encode("/anothertest/Ann's folder"));
					response = super.requester.perform(super.request);
					checkResponseCode(response, 204);
					break;

				case 8 :
					// Test a folder with a character that is not supported by some versions of java.io.File: U+FB30
					String filename_utf16 = URICodec.Encode("/anothertest/aleph-\ufb30");
					clear(super.request);
					super.request.setMethod("MKCOL");
					super.request.setURI(getLocalpart() + filename_utf16);
					response = super.requester.perform(super.request);
					// A backend that cannot store the name may refuse with 403. That is accepted
					// only if the response carries the name-allowed error condition.
					checkResponseCode(response, 201, 403);
					if (response.getStatus() == 403) {
						// name not allowed by backend
						checkErrorElement(response, DavConditions.N_name_allowed);
					}
					else {
						// folder was created -> perform some tests and remove it
						clear(super.request);
						// A HEAD returning 200 confirms the folder can be reached again under the
						// same encoded name.
						super.request.setMethod("HEAD");
						super.request.setURI(getLocalpart() + filename_utf16);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);

						// delete the folder
						clear(super.request);
						super.request.setMethod("DELETE");
						super.request.setURI(getLocalpart() + filename_utf16);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 204);
					}

					break;

				default :
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + "/test");
					// Depth Infinity also removes /test/two, created by case 2; 200 and 204 both
					// count as success.
					super.request.setHeader("Depth", "Infinity");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 200, 204);

					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + "/anothertest");
					super.request.setHeader("Depth", "Infinity");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 200, 204);

			}
		}
		catch (Exception ex) {
			// Any exception becomes a test failure whose message is the full stack trace.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}
}
