/*
 * Checks WebDAV shared write locks on one resource, using two clients: super.requester, and a
 * second client from getSecondRequester that sends through request2. Case 0 creates a collection
 * and an empty resource. Case 1 tries a shared lock; only a 200 answer sets token1, and token1
 * then decides whether later cases assert anything, so a server without shared locks skips most
 * checks. The tokens live in static fields and carry over between instances. The default case
 * releases every token that was obtained, each through the client that took it, and deletes the
 * collection. The cases therefore have to run in order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;

import junit.framework.Assert;

public class SharedLockTest extends TestMember
{

	/**
	 * Pads the case number to three digits, e.g. 1 gives "001" and so respfile
	 * "SHAREDLOCK-001.txt".
	 */
	private static DecimalFormat m_threeDigits = new DecimalFormat("000");

	/**
	 * Index 7 has no number and is served by the default branch as cleanup.
	 */
	private static final String[] desc =
		{
			"00 SL Set up directory and test resource",
			"01 SL take out a shared lock",
			"02 SL take out another shared lock",
			"03 SL make sure no exclusive lock allowed",
			"04 SL let user2 take out a shared lock",
			"05 SL try modification without lock token",
			"06 SL make sure that file can be modified with any of the lock tokens",
			"   SL cleanup" };

	public static int NrOfTests = desc.length;

	public SharedLockTest(Integer nr)
	{
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * Created on first use in runTest and then shared by all later instances, so every case uses
	 * the same second client.
	 */
	private static IRequester requester2 = null;
	/**
	 * A separate request object, so that the second client's headers and body never mix with those
	 * of super.request.
	 */
	private static HttpRequest request2 = new HttpRequest();

	/**
	 * Builds a lockinfo body; a null owner omits the owner element, and the lock type is always
	 * write. Example: makeLockInfo(null, true) gives "<lockinfo
	 * xmlns='DAV:'><lockscope><shared/></lockscope><locktype><write /></locktype></lockinfo>".
	 */
	private String makeLockInfo(String owner, boolean shared)
	{
		String res = "<lockinfo xmlns='DAV:'>";
		if (owner != null)
		{
			res += ("<owner>" + owner + "</owner>");
		}
		res += (
			"<lockscope>"
				+ (shared ? "<shared/>" : "<exclusive/>")
				+ "</lockscope>");
		res += ("<locktype><write /></locktype></lockinfo>");
		return res;
	}

	/**
	 * Non-null only if case 1 was granted a shared lock. Cases 3, 5 and 6 run only in that
	 * situation.
	 */
	static String token1 = null;
	/**
	 * Taken by super.requester in case 2; used again in case 6 and in cleanup.
	 */
	static String token2 = null;
	/**
	 * Taken by the second client in case 4; only requester2 sends it afterwards.
	 */
	static String token3 = null;

	protected void runTest()
	{

		if (super.nr == 0)
		{
			super.logIdentifier("SL");
		}

		// expected response file
		String respfile = "SHAREDLOCK-" + m_threeDigits.format(super.nr) + ".txt";
		String container = "/shared-locks";
		String member = "/shared-locked-resource";
		// Becomes "/shared-locks/shared-locked-resource"; all URIs are built under getLocalpart().
		String target = container + member;

		clear(super.request);

		IResponse response;
		try
		{

			// Lazy creation, so only the first instance that runs asks for the second requester.
			if (requester2 == null)
				requester2 = getSecondRequester();

			clear(super.request);

			switch (super.nr)
			{

				// -----------------------------------------------------------------------------------------------
				case 0 :
					{
						// mkcol /shared-locks
						clear(super.request);
						super.request.setMethod("MKCOL");
						super.request.setURI(getLocalpart() + container);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 201);
						// PUT /shared-locks/resource
						clear(super.request);
						super.request.setMethod("PUT");
						super.request.setURI(getLocalpart() + target);
						// The PUT has no body; it only has to create the resource (201).
						response = super.requester.perform(super.request);
						checkResponseCode(response, 201);
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 1 :
					{
						// LOCK /shared-locks/resource  (shared, user1)
						clear(super.request);
						super.request.setMethod("LOCK");
						// Every LOCK in this test asks for a 60-second timeout and Depth 0.
						super.request.setHeader("Timeout", "Second-60");
						super.request.setHeader("Depth", "0");
						super.request.setURI(getLocalpart() + target);
						super.request.setHeader("Content-Type", "text/xml");
						super.request.setBody(makeLockInfo(null, true));
						super.request.expectsResponseDocument(true);
						response = super.requester.perform(super.request);
						// may succeed or fail, depending on server support of shared locks
						if (response.getStatus() == 200)
						{
							// Only status 200 counts as a granted lock. Any other status leaves
							// token1 null and turns off the dependent checks.
							token1 = TestMember.getLockToken(response);
							Assert.assertTrue("locktoken null", token1 != null);
							super.logComment("shared-lock:yes");
							// PROPFIND /shared-locks/resource with LOCKDISCOVERY (need to match response exactly!)
							clear(super.request);
							super.request.setMethod("PROPFIND");
							super.request.setHeader("Depth", "1");
							super.request.setURI(getLocalpart() + target);
							super.request.setHeader("Content-Type", "text/xml");
							// Sends the lockdiscovery PROPFIND with Depth 1 and compares the
							// result against respfile under status 207.
							super.checkStatusAndBody(
								207,
								"<propfind xmlns='DAV:'><prop><lockdiscovery/></prop></propfind>",
								respfile);
						}
						else
						{
							super.logComment("shared-lock:no");
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 2 :
					{
						// LOCK /shared-locks/resource  (shared, user1) again
						clear(super.request);
						super.request.setMethod("LOCK");
						super.request.setHeader("Timeout", "Second-60");
						super.request.setHeader("Depth", "0");
						super.request.setURI(getLocalpart() + target);
						super.request.setHeader("Content-Type", "text/xml");
						super.request.setBody(makeLockInfo(null, true));
						super.request.expectsResponseDocument(true);
						response = super.requester.perform(super.request);
						// Once token1 proves that shared locks are supported, a second shared lock
						// by the same client must also be granted.
						if (token1 != null)
							Assert.assertTrue(
								"couldn't get second shared lock",
								response.getStatus() == 200);
						// may succeed or fail, depending on server support of shared locks
						if (response.getStatus() == 200)
						{
							token2 = TestMember.getLockToken(response);
							Assert.assertTrue("locktoken null", token2 != null);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 3 :
					{

						// LOCK /shared-locks/resource  (exclusive, user1) again
						if (token1 != null)
						{
							clear(super.request);
							super.request.setMethod("LOCK");
							super.request.setHeader("Depth", "0");
							super.request.setHeader("Timeout", "Second-60");
							super.request.setURI(getLocalpart() + target);
							super.request.setHeader("Content-Type", "text/xml");
							super.request.setBody(makeLockInfo(null, false));
							super.request.expectsResponseDocument(true);
							response = super.requester.perform(super.request);
							// An exclusive lock requested over existing shared locks must be
							// refused with 423 Locked.
							checkResponseCode(response, 423);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 4 :
					{
						// LOCK /shared-locks/resource  (shared, user2) again
						clear(request2);
						// Sent through the second client, so the third shared lock belongs to a
						// different requester.
						request2.setMethod("LOCK");
						request2.setHeader("Depth", "0");
						request2.setHeader("Timeout", "Second-60");
						request2.setURI(getLocalpart() + target);
						request2.setHeader("Content-Type", "text/xml");
						request2.setBody(makeLockInfo(null, true));
						request2.expectsResponseDocument(true);
						response = requester2.perform(request2);
						// As in case 2, support shown by token1 makes refusal a failure.
						if (token1 != null)
							Assert.assertTrue(
								"couldn't get third shared lock",
								response.getStatus() == 200);
						// may succeed or fail, depending on server support of shared locks
						if (response.getStatus() == 200)
						{
							token3 = TestMember.getLockToken(response);
							Assert.assertTrue("locktoken null", token3 != null);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 5 :
					{
						// PUT /shared-locks/resource with no tokens
						if (token1 != null)
						{
							clear(super.request);
							super.request.setMethod("PUT");
							super.request.setURI(getLocalpart() + target);
							super.request.setBody("first mod (should fail)");
							response = super.requester.perform(super.request);
							// A PUT that sends no token is rejected; either 412 or 423 is
							// accepted.
							checkResponseCode(response, 412, 423);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				case 6 :
					{
						// PUT /shared-locks/resource with token1
						if (token1 != null)
						{
							clear(super.request);
							super.request.setMethod("PUT");
							super.request.setURI(getLocalpart() + target);
							// An untagged If list of the form "(<token>)" submits token1 for this
							// resource.
							super.request.setHeader("If", "(<" + token1 + ">)");
							super.request.setBody("second mod (should succeed)");
							response = super.requester.perform(super.request);
							// The resource already exists, so a successful overwrite must answer
							// 200, not 201.
							checkResponseCode(response, 200);
						}

						// PUT /shared-locks/resource with token2
						if (token2 != null)
						{
							clear(super.request);
							super.request.setMethod("PUT");
							super.request.setURI(getLocalpart() + target);
							super.request.setHeader("If", "(<" + token2 + ">)");
							super.request.setBody("third mod (should succeed)");
							response = super.requester.perform(super.request);
							checkResponseCode(response, 200);
						}

						// PUT /shared-locks/resource with token3
						if (token3 != null)
						{
							clear(request2);
							request2.setMethod("PUT");
							request2.setURI(getLocalpart() + target);
							request2.setHeader("If", "(<" + token3 + ">)");
							request2.setBody("4th mod (should succeed)");
							// token3 is submitted by requester2, the client that obtained it.
							response = requester2.perform(request2);
							checkResponseCode(response, 200);
						}
						break;
					}
				// -----------------------------------------------------------------------------------------------
				default :
					{
						// UNLOCK with token 3
						if (token3 != null)
						{
							// Unlocks in reverse order of acquisition, each through the client
							// that took the token. Tokens that were never obtained are skipped.
							clear(request2);
							request2.setMethod("UNLOCK");
							request2.setURI(getLocalpart() + target);
							request2.setHeader("Lock-Token", "<" + token3 + ">");
							response = requester2.perform(request2);
							checkResponseCode(response, 204);
						}
						// UNLOCK with token 2
						if (token2 != null)
						{
							clear(super.request);
							super.request.setMethod("UNLOCK");
							super.request.setURI(getLocalpart() + target);
							super.request.setHeader("Lock-Token", "<" + token2 + ">");
							response = super.requester.perform(super.request);
							checkResponseCode(response, 204);
						}
						// UNLOCK with token 1
						if (token1 != null)
						{
							clear(super.request);
							super.request.setMethod("UNLOCK");
							super.request.setURI(getLocalpart() + target);
							super.request.setHeader("Lock-Token", "<" + token1 + ">");
							response = super.requester.perform(super.request);
							checkResponseCode(response, 204);
						}
						// DELETE /shared-locks
						clear(super.request);
						super.request.setMethod("DELETE");
						super.request.setURI(getLocalpart() + container);
						response = super.requester.perform(super.request);
						checkResponseCode(response, 204);
						break;
					}
			}
		}
		catch (Exception ex)
		{
			// The stack trace goes to stderr as well as into the failure message.
			ex.printStackTrace(System.err);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}
}
