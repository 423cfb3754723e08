/*
 * Replays the WebDAV requests an office client sends when saving a document: it locks a URL that
 * does not exist yet to create it, writes under the lock, refreshes the lock and releases it, then
 * repeats the flow with version control. Each instance runs one case selected by its index. The
 * static fields carry the lock token, the versioning flags and the version history URLs from case
 * to case, so the cases must run in ascending order in one run. Case 5 decides which later blocks
 * run: cases 6 to 11 run only for an auto-versioned document, and cases 12 to 18 only when a
 * checked-in property was found. The last index always runs cleanup, whichever cases were skipped.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class MsOfficeLockTest extends TestMember {

	private static DecimalFormat m_threeDigits = new DecimalFormat("000");

	/**
	 * Any index past 18 reaches the default branch, so the cleanup entry must stay last.
	 */
	private static final String[] desc = {
		"00 OL create null-lock (save as)",
		"01 OL PROPFIND on null-lock",
		"02 OL put content",
		"03 OL LOCK refresh",
		"04 OL UNLOCK",
		"05 OL switch on version control",
		"06 OL LOCK it",
		"07 OL update content",
		"08 OL update properties",
		"09 OL UNLOCK",
		"10 OL version history incl. comments",
		"11 OL delete testdoc",
		"12 OL create null-lock (save as)",
		"13 OL CHECKOUT null-lock",
		"14 OL PUT on checked-out null-lock",
		"15 OL PROPPATCH on checked-out",
		"16 OL CHECKIN",
		"17 OL UNLOCK",
		"18 OL version history incl. comments",
		"   OL cleanup" };

	public static int NrOfTests = desc.length;

	public MsOfficeLockTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * Matches when the auto-version property holds checkout-unlocked-checkin; a non-empty match in
	 * case 5 enables cases 6 to 11.
	 */
	private static final DomPath DP_auto_version = new DomPath("/D:multistatus/D:response/D:propstat/D:prop/D:auto-version/D:checkout-unlocked-checkin", DomPath
		.DEFAULT_NAMESPACE_BINDINGS);
	/**
	 * Any match of a checked-in property in case 5 enables cases 12 to 18.
	 */
	private static final DomPath DP_versioned = new DomPath("/D:multistatus/D:response/D:propstat/D:prop/D:checked-in", DomPath.DEFAULT_NAMESPACE_BINDINGS);

	/**
	 * Token of the lock currently held. Each successful LOCK sets it and each UNLOCK resets it to
	 * null, so a non-null value at cleanup means a run stopped while still holding the lock.
	 */
	private static String locktoken = null;
	private static boolean isautoversioned = false;
	private static boolean isversioned = false;
	/**
	 * Version history URLs of the two documents, set only if case 5 or case 13 could read them;
	 * cleanup deletes a history only when its URL is set.
	 */
	private static String testdocvhr = null;
	private static String testdocvhr2 = null;

	protected void runTest() {
		if (super.nr == 0) {
			super.logIdentifier("OL");
		}

		IResponse response;
		// The case number is padded to three digits, e.g. case 3 gives MSOFFICELOCK-003.txt.
		String respfile = "MSOFFICELOCK-" + m_threeDigits.format(super.nr) + ".txt";
		String testdoc = "/officetest.doc";
		String testdoc2 = "/officetest2.doc";

		try {
			// Reset before each case so that headers and body from an earlier request don't leak
			// into this one.
			clear(super.request);

			switch (super.nr) {

				case 0 :
					super.request.setMethod("LOCK");
					setRelativeURI(testdoc);
					super.request.setHeader("Depth", "0");
					// A 180-second lock: the later cases reuse its token, so they must run before
					// it expires.
					super.request.setHeader("Timeout", "Second-180");
					super.request.setHeader("Content-Type", "text/xml");
					super.request
						.setBody("<lockinfo xmlns='DAV:'><lockscope><exclusive/></lockscope><locktype><write/></locktype><owner>whatever-office-likes-here</owner></lockinfo>");
					super.request.expectsResponseDocument(true);
					response = super.requester.perform(super.request);
					checkResponseCode(response, 200, 201); // 201 for
															// "create on lock"
					checkResponseDocument(response, respfile, null);
					// Kept in the static field for the If and Lock-Token headers of cases 2 to 4.
					locktoken = getLockToken(response);
					break;

				case 1 :
					super.request.setMethod("PROPFIND");
					super.request.setHeader("Depth", "0");
					setRelativeURI(testdoc);
					response = super.requester.perform(super.request);
					response = checkStatusAndBody(207, "<propfind xmlns='DAV:'><prop><lockdiscovery/></prop></propfind>", respfile);
					break;

				case 2 :
					super.request.setMethod("PUT");
					setRelativeURI(testdoc);
					// The If header presents the lock token; without it the write on the locked
					// resource would be refused.
					super.request.setHeader("If", "(<" + locktoken + ">)");
					super.request.setBody("Do not read this");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 200);
					break;

				case 3 :
					super.request.setMethod("LOCK");
					setRelativeURI(testdoc);
					// A LOCK without a body, naming the current token in If, refreshes that lock
					// instead of asking for a new one.
					super.request.setHeader("If", "(<" + locktoken + ">)");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 200);
					break;

				case 4 :
					super.request.setMethod("UNLOCK");
					setRelativeURI(testdoc);
					super.request.setHeader("Lock-Token", "<" + locktoken + ">");
					response = super.requester.perform(super.request);
					checkResponseCode(response, 204);
					// Cleared so that cleanup sends no stale token.
					locktoken = null;
					break;

				case 5 : // versioning (otherwise we have no VHR to cleanup)
					super.request.setMethod("VERSION-CONTROL");
					setRelativeURI(testdoc);
					response = super.requester.perform(super.request);
					// Servers without versioning answer with another status. The flags then stay
					// false and cases 6 to 18 do nothing.
					if (response.getStatus() == 201 || response.getStatus() == 200) {
						// check if document is autoversioned
						clear(super.request);
						super.request.setMethod("PROPFIND");
						super.request.setHeader("Depth", "0");
						setRelativeURI(testdoc);
						super.request.setBody("<propfind xmlns='DAV:'><prop><auto-version/><checked-in/><checked-out/></prop></propfind>");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 207);
						// Both flags come from the same PROPFIND, and both may be true.
						isautoversioned = DP_auto_version.matchNodes(response.getDocument()).length > 0;
						isversioned = DP_versioned.matchNodes(response.getDocument()).length > 0;

						// get vhr
						Element vhr = getProperty(getLocalpart() + testdoc, Consts.N_version_history);
						if (vhr != null) {
							// Stored as a relative URI, which cleanup passes to setURI directly.
							testdocvhr = getRelativeUriFromPropertyHrefs(vhr);
						}
					}
					break;

				case 6 :
					if (isautoversioned) {
						super.request.setMethod("LOCK");
						setRelativeURI(testdoc);
						super.request.setHeader("Depth", "0");
						super.request.setHeader("Timeout", "Second-180");
						// Unlike case 0 the document already exists, so only 200 is accepted.
						response = checkStatusAndBody(
							200,
							"<lockinfo xmlns='DAV:'><lockscope><exclusive/></lockscope><locktype><write/></locktype><owner>whatever-office-likes-here</owner></lockinfo>",
							respfile);
						locktoken = getLockToken(response);
					}
					break;

				case 7 :
					if (isautoversioned) {
						super.request.setMethod("PUT");
						setRelativeURI(testdoc);
						// This language value is read back later by the version-tree report of
						// case 10 through getcontentlanguage.
						super.request.setHeader("Content-Language", "en-setintestcase7");
						super.request.setHeader("If", "(<" + locktoken + ">)");
						super.request.setBody("Do not read this (but this is longer)");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
					}
					break;

				case 8 :
					if (isautoversioned) {
						super.request.setMethod("PROPPATCH");
						setRelativeURI(testdoc);
						super.request.setHeader("If", "(<" + locktoken + ">)");
						response = checkStatusAndBody(207, "<propertyupdate xmlns='DAV:'><set><prop><comment>set during test case 8 (should not be overwritten by automatically generated comment)</comment></prop></set></propertyupdate>", respfile);
					}
					break;

				case 9 :
					if (isautoversioned) {
						super.request.setMethod("UNLOCK");
						setRelativeURI(testdoc);
						super.request.setHeader("Lock-Token", "<" + locktoken + ">");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 204);
						locktoken = null;
					}
					break;

				case 10 :
					if (isautoversioned) {
						super.request.setMethod("REPORT");
						setRelativeURI(testdoc);
						// The report lists, per version, the comment set in case 8 and the
						// language set in case 7, so it depends on both earlier cases.
						checkMultistatus("<version-tree xmlns='DAV:'><prop><comment/><version-name/><getcontentlanguage/><predecessor-set/><successor-set/><checkout-set/></prop></version-tree>", respfile);
					}
					break;

				case 11 :
					if (isautoversioned) {
						super.request.setMethod("DELETE");
						setRelativeURI(testdoc);
						response = super.requester.perform(super.request);
						// After this the cleanup DELETE of testdoc gets 404, which it accepts.
						checkResponseCode(response, 204);
					}
					break;

				case 12 :
					if (isversioned) {
						super.request.setMethod("LOCK");
						// A second document, so the versioned flow starts from a fresh URL and is
						// independent of what cases 0 to 11 left behind.
						setRelativeURI(testdoc2);
						super.request.setHeader("Depth", "0");
						super.request.setHeader("Timeout", "Second-180");
						super.request.setHeader("Content-Type", "text/xml");
						super.request
							.setBody("<lockinfo xmlns='DAV:'><lockscope><exclusive/></lockscope><locktype><write/></locktype><owner>whatever-office-likes-here</owner></lockinfo>");
						super.request.expectsResponseDocument(true);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200, 201); // 201 for
																// "create on lock"
						checkResponseDocument(response, respfile, null);
						locktoken = getLockToken(response);
					}
					break;

				case 13 :
					if (isversioned) {
						super.request.setMethod("VERSION-CONTROL");
						setRelativeURI(testdoc2);
						// VERSION-CONTROL, CHECKOUT, PUT, PROPPATCH and CHECKIN all carry the
						// token, because the resource stays locked until case 17.
						super.request.setHeader("If", "(<" + locktoken + ">)");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200, 201);

						// get vhr
						Element vhr = getProperty(getLocalpart() + testdoc2, Consts.N_version_history);
						if (vhr != null) {
							testdocvhr2 = getRelativeUriFromPropertyHrefs(vhr);
						}

						clear(super.request);
						super.request.setMethod("CHECKOUT");
						setRelativeURI(testdoc2);
						super.request.setHeader("If", "(<" + locktoken + ">)");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
					}
					break;

				case 14 :
					if (isversioned) {
						super.request.setMethod("PUT");
						setRelativeURI(testdoc2);
						super.request.setHeader("If", "(<" + locktoken + ">)");
						super.request.setBody("Do not read this (but this is longer)");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 200);
					}
					break;

				case 15 :
					if (isversioned) {
						super.request.setMethod("PROPPATCH");
						setRelativeURI(testdoc2);
						super.request.setHeader("If", "(<" + locktoken + ">)");
						response = checkStatusAndBody(207, "<propertyupdate xmlns='DAV:'><set><prop><comment>set during test case 15</comment></prop></set></propertyupdate>", respfile);
					}
					break;

				case 16 :
					if (isversioned) {
						super.request.setMethod("CHECKIN");
						setRelativeURI(testdoc2);
						super.request.setHeader("If", "(<" + locktoken + ">)");
						response = super.requester.perform(super.request);
						// CHECKIN creates a new version and must answer 201.
						checkResponseCode(response, 201);
					}
					break;

				case 17 :
					if (isversioned) {
						super.request.setMethod("UNLOCK");
						setRelativeURI(testdoc2);
						super.request.setHeader("Lock-Token", "<" + locktoken + ">");
						response = super.requester.perform(super.request);
						checkResponseCode(response, 204);
						locktoken = null;
					}
					break;

				case 18 :
					if (isversioned) {
						super.request.setMethod("REPORT");
						setRelativeURI(testdoc2);
						checkMultistatus("<version-tree xmlns='DAV:'><prop><comment/><version-name/><predecessor-set/><successor-set/></prop></version-tree>", respfile);
					}
					break;

				default :
					// cleanup in any case, also when test cases were skipped
					// return should be 204 or 404 (probably 404 if backend does
					// not implement locking)
					clear(super.request);
					super.request.setMethod("DELETE");
					super.request.setURI(getLocalpart() + testdoc);
					// Set only when a run stopped between a LOCK and its UNLOCK; the lock would
					// otherwise block the DELETE.
					if (locktoken != null) {
						super.request.setHeader("If", "(<" + locktoken + ">)");
					}
					response = super.requester.perform(super.request);
					// 204 when the document still exists, 404 when case 11 already deleted it or
					// it was never created.
					checkResponseCode(response, 204, 404);

					// The history is deleted only when vhrPreserved() returns true; the HEAD that
					// follows must then give 404 to show it is gone.
					if (testdocvhr != null && vhrPreserved()) {
						clear(super.request);
						super.request.setMethod("DELETE");
						super.request.setURI(testdocvhr);
						// no If header as we have no lock
						response = super.requester.perform(super.request);
						checkResponseCode(response, 204);

						// test if deletion really worked
						clear(super.request);
						super.request.setMethod("HEAD");
						super.request.setURI(testdocvhr);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 404);
					}

					// testdoc2 exists only if case 12 ran, which also required isversioned, so its
					// DELETE must succeed with 204.
					if (isversioned) { // cleanup secondary test documents, too
						clear(super.request);
						super.request.setMethod("DELETE");
						super.request.setURI(getLocalpart() + testdoc2);
						if (locktoken != null) {
							super.request.setHeader("If", "(<" + locktoken + ">)");
						}
						response = super.requester.perform(super.request);
						checkResponseCode(response, 204);

						if (testdocvhr2 != null && vhrPreserved()) {
							clear(super.request);
							super.request.setMethod("DELETE");
							super.request.setURI(testdocvhr2);
							// no If header as we have no lock
							response = super.requester.perform(super.request);
							checkResponseCode(response, 204);
						}
					}
					break;
			}
		}
		catch (Exception ex) {
			// The trace goes both to standard error and into the failure message.
			ex.printStackTrace(System.err);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}
}
