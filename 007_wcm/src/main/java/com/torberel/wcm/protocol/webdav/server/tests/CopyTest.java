/*
 * Runs numbered WebDAV COPY checks against a server, one case per instance, each sending requests
 * through the inherited request and requester and checking status codes, error elements or a
 * multistatus body. The cases depend on running in order: case 6 creates /leer/zzz.yyy, which
 * cases 7 to 9 overwrite and case 11 deletes, and case 10 creates /abcd.zzzz, which case 12
 * deletes. From case 15 on, setup2testcollections and delete2testcollections rebuild the source
 * and destination collections, and the unnumbered last entry falls to the default branch, which
 * removes them.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class CopyTest extends TestMember {
	/**
	 * Each entry's index is its test number, and NrOfTests is taken from the array length, so
	 * appending an entry adds a test; the last entry has no case label and reaches the default
	 * cleanup branch.
	 */
	static private final String[] desc = {
		"00 COPY with improper URI no dest", 
		"01 COPY with unknown file no dest", 
		"02 COPY with known file no dest", 
		"03 COPY with improper URI",
		"04 COPY with unknown file", 
		"05 COPY with unknown collection", 
		"06 COPY with known file", 
		"07 COPY with known file 2",
		"08 COPY with known file overwrite=F", 
		"09 COPY with known file overwrite=T and absent overwrite header",
		"10 COPY with known file 3", 
		"11 COPY removing copied file 1", 
		"12 COPY removing copied file 2",
		"13 COPY with wrong destination host",
		"14 COPY with wrong destination port",
		"15 COPY Overwrite=T on collection",
		"16 COPY Overwrite=F on collection",
		"17 COPY Overwrite=T of non-collection on collection",
		"18 COPY source -> source/a (namespace violation)",
		"19 COPY source/a -> source",
		"20 COPY to destination with trailing blanks",
		"21 COPY to target in non-existing parent",
		"   COPY cleanup" };
	/**
	 * With 23 entries the constructor accepts numbers 0 to 22; any larger number fails on the desc
	 * lookup.
	 */
	static public int NrOfTests = desc.length;
	public CopyTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}
	protected void runTest() {
		// Only the first test logs the identifier, so it appears once per run.
		if (nr == 0) {
			logIdentifier("COPY");
		}
		// The file name is built from the test number and is read only by cases 15 and 17 as the
		// expected multistatus reference.
		String respfile = "COPY-" + THREEDIGITS.format(nr) + ".txt";
		try {
			request.setMethod("COPY");
			// Only Overwrite is removed here, not Destination, so cases that omit Overwrite
			// exercise the server's default, while Destination stays as last set on this request.
			request.removeHeader("Overwrite");
			IResponse response;
			switch (nr) {
			// either 409 or 400 is accepted
			case 0:
				request.setURI(getLocalpart());
				response = requester.perform(request);
				checkResponseCode(response, 409, 400);
				break;
			case 1:
				request.setURI(getLocalpart() + "/abc");
				response = requester.perform(request);
				checkResponseCode(response, 404);
				break;
			case 2:
				request.setURI(getLocalpart() + "/Worddatei.doc");
				response = requester.perform(request);
				checkResponseCode(response, 409, 400);
				break;
			case 3:
				// Copying the collection URI itself onto a file inside /leer must be refused with
				// 403.
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart());
				response = requester.perform(request);
				checkResponseCode(response, 403);
				break;
			case 4:
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart() + "/abc");
				response = requester.perform(request);
				checkResponseCode(response, 404);
				break;
			case 5:
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart() + "/a/b/c.xyz");
				response = requester.perform(request);
				checkResponseCode(response, 404);
				break;
			case 6:
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart() + "/Worddatei.doc");
				response = requester.perform(request);
				// 201 means a new resource was created; cases 7 to 9 and 11 rely on this file
				// existing.
				checkResponseCode(response, 201);
				break;
			case 7:
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setHeader("Overwrite", "T");
				request.setURI(getLocalpart() + "/Worddatei.doc");
				response = requester.perform(request);
				// The target already exists from case 6, so overwriting it yields 204 rather than
				// 201.
				checkResponseCode(response, 204);
				break;
			case 8:
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart() + "/Worddatei.doc");
				request.setHeader("Overwrite", "F");
				response = requester.perform(request);
				// The target exists and Overwrite is F, so the server must refuse with 412.
				checkResponseCode(response, 412);
				break;
			case 9:
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart() + "/Worddatei.doc");
				request.setHeader("Overwrite", "T");
				response = requester.perform(request);
				checkResponseCode(response, 204);
				// After clear the method must be set again; the second COPY sends no Overwrite
				// header and must behave like T, giving 204 again.
				request.clear();
				request.setMethod("COPY");
				request.setHeader("Destination", getBaseAndLocalpart() + "/leer/zzz.yyy");
				request.setURI(getLocalpart() + "/Worddatei.doc");
				response = requester.perform(request);
				checkResponseCode(response, 204);
				break;
			case 10:
				request.setURI(getLocalpart() + "/Worddatei.doc");
				request.setHeader("Destination", getBaseAndLocalpart() + "/abcd.zzzz");
				response = requester.perform(request);
				checkResponseCode(response, 201);
				break;
			case 11:
				// Removes the file created by case 6, so a later run can create it again with 201.
				request.setMethod("DELETE");
				request.setURI(getLocalpart() + "/leer/zzz.yyy");
				response = requester.perform(request);
				checkResponseCode(response, 204);
				break;
			case 12:
				request.setMethod("DELETE");
				// Removes the file created by case 10.
				request.setURI(getLocalpart() + "/abcd.zzzz");
				response = requester.perform(request);
				checkResponseCode(response, 204);
				break;
			case 13:
				request.setMethod("COPY");
				request.setURI(getLocalpart() + "/ANSI.TXT");
				// wrong host
				request.setHeader("Destination", "http://wronghost.example:81/leer/zzz.yyy");
				response = requester.perform(request);
				// A Destination on another host must be rejected with 502.
				checkResponseCode(response, 502);
				break;
			case 14:
				// replace port component of base
				String wrongBase; 
				int colonPos = getBaseAndLocalpart().lastIndexOf(':');
				if ((colonPos > 0) && (colonPos+1 < getBase().length()) && Character.isDigit( getBase().charAt(colonPos+1)) ) {
					wrongBase = getBase().substring(0,colonPos) + ":4711";
				} else {
					wrongBase = getBase() + ":4711";
				}
				request.setMethod("COPY");
				request.setURI(getLocalpart() + "/ANSI.TXT");
				// wrong port
				request.setHeader("Destination", wrongBase + "/leer/zzz.yyy");
				response = requester.perform(request);
				checkResponseCode(response, 502);
				break;
			case 15:
				// setup2testcollections expects 201 throughout, so source and destination must not
				// exist yet; earlier cases never create them.
				setup2testcollections();
				clear(request);
				request.setMethod("COPY");
				request.setHeader("Overwrite", "T");
				request.setURI(getLocalpart() + "/source");
				request.setHeader("Destination", getBaseAndLocalpart() + "/destination");
				response = requester.perform(request);
				// Destination existed, so overwriting it yields 204; the Depth 1 PROPFIND then
				// compares its contents with respfile.
				checkResponseCode(response, 204);
				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/destination");
				request.setHeader("Depth", "1");
				checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/>"
					+ "</prop></propfind>" ,
					respfile);
				break;
			case 16:
				// The collections are deleted first because the previous case leaves them in
				// place; the delete tolerates 404 when they are already gone.
				delete2testcollections();
				setup2testcollections();
				clear(request);
				request.setMethod("COPY");
				request.setHeader("Overwrite", "F");
				request.setURI(getLocalpart() + "/source");
				request.setHeader("Destination", getBaseAndLocalpart() + "/destination");
				response = requester.perform(request);
				checkResponseCode(response, 412);
				break;
			case 17:
				delete2testcollections();
				setup2testcollections();
				clear(request);
				request.setMethod("COPY");
				request.setHeader("Overwrite", "T");
				request.setURI(getLocalpart() + "/source/a");
				request.setHeader("Destination", getBaseAndLocalpart() + "/destination");
				response = requester.perform(request);
				// A non-collection replaces the destination collection, so the PROPFIND and HEAD
				// below check that the old member b no longer exists.
				checkResponseCode(response, 204);
				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + "/destination");
				request.setHeader("Depth", "1");
				checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/>"
					+ "</prop></propfind>" ,
					respfile);
				clear(request);
				request.setMethod("HEAD");
				request.setURI(getLocalpart() + "/destination/b");
				response = requester.perform(request);
				checkResponseCode(response, 404);
				delete2testcollections();
				break;
			case 18:
				delete2testcollections();
				setup2testcollections();
				clear(request);
				request.setMethod("COPY");
				request.setHeader("Overwrite", "T");
				request.setURI(getLocalpart() + "/source");
				request.setHeader("Destination", getBaseAndLocalpart() + "/source/a");
				response = requester.perform(request);
				checkResponseCode(response, 403);
				// Beyond the 403 status, the response body must carry this specific error
				// condition.
				checkErrorElement(response, DavConditions.N_SAP_destination_may_not_be_ancestor_of_source);
				delete2testcollections();
				break;
			case 19:
				delete2testcollections();
				setup2testcollections();
				clear(request);
				request.setMethod("COPY");
				request.setHeader("Overwrite", "T");
				request.setURI(getLocalpart() + "/source/a");
				request.setHeader("Destination", getBaseAndLocalpart() + "/source");
				response = requester.perform(request);
				checkResponseCode(response, 403);
				checkErrorElement(response, DavConditions.N_SAP_source_may_not_be_ancestor_of_destination);
				delete2testcollections();
				break;
			case 20:
				delete2testcollections();
				setup2testcollections();
				clear(request);
				request.setMethod("COPY");
				request.setURI(getLocalpart() + "/source/a");
				// The destination ends in an encoded blank (%20), which the server is expected to
				// reject with 403.
				request.setHeader("Destination", getBaseAndLocalpart() + "/source/b%20");
				response = requester.perform(request);
				checkResponseCode(response, 403);
				delete2testcollections();
				break;
			case 21:
				request.setURI(getLocalpart() + "/Worddatei.doc");
				// The parent collection xyz does not exist, so the copy must fail with 409 and
				// this condition element.
				request.setHeader("Destination", getBaseAndLocalpart() + "/xyz/destination");
				response = requester.perform(request);
				checkResponseCode(response, 409);
				checkErrorElement(response, DavConditions.N_SAP_destination_must_be_in_collection);
				break;
			//cleanup
			default:
				// Cleanup for the unnumbered final entry, and for any number without its own case.
				delete2testcollections();
				break;
			}
		} catch (Exception ex) {
			// Any exception, including failures raised by the check helpers, becomes a test
			// failure carrying the full stack trace text.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}
	/**
	 * Builds source containing file a and destination containing file b, clearing the request
	 * before each step; every step must return 201.
	 */
	private void setup2testcollections() throws WcmException {
		clear(request);
		request.setMethod("MKCOL");
		request.setURI(getLocalpart() + "/source");
		IResponse response = requester.perform(request);
		checkResponseCode(response, 201);
		clear(request);
		request.setMethod("PUT");
		request.setURI(getLocalpart() + "/source/a");
		response = requester.perform(request);
		checkResponseCode(response, 201);
		clear(request);
		request.setMethod("MKCOL");
		request.setURI(getLocalpart() + "/destination");
		response = requester.perform(request);
		checkResponseCode(response, 201);
		clear(request);
		request.setMethod("PUT");
		request.setURI(getLocalpart() + "/destination/b");
		response = requester.perform(request);
		checkResponseCode(response, 201);
	}
	/**
	 * Accepts 204 or 404 for each delete, so it works whether or not the collections currently
	 * exist.
	 */
	private void delete2testcollections() throws WcmException {
		clear(request);
		request.setMethod("DELETE");
		request.setURI(getLocalpart() + "/source");
		IResponse response = requester.perform(request);
		checkResponseCode(response, 204, 404);
		clear(request);
		request.setMethod("DELETE");
		request.setURI(getLocalpart() + "/destination");
		response = requester.perform(request);
		checkResponseCode(response, 204, 404);
	}
}
