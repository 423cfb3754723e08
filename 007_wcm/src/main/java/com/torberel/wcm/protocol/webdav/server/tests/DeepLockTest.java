/*
 * Runs a WebDAV server through a sequence of depth-infinity locking checks, one numbered case per
 * instance, with nr choosing the branch of the switch in runTest. The static fields carry lock
 * tokens and capability flags from one instance to the next, so the cases depend on running in
 * order. Case 0 creates the collection and file that the later cases use. Case 1 probes for
 * deep-lock support, and cases 2 to 10 do nothing when it is missing. Case 8 may leave a shared
 * lock in lockTokenColl that cases 9 and 10 need, and the final case releases any stored tokens
 * and deletes every resource the cases create.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class DeepLockTest extends TestMember {

  /**
   * The index in this array is the test number passed to the constructor. The last entry has no
   * matching case, so its instance falls through to the default cleanup branch. Adding a case
   * means adding an entry here before the cleanup line.
   */
  private final static String[] desc = {
        "00 DL Set up directory and test resource", 
        "01 DL make sure deep locks on collections are supported",
        "02 DL attempt a deep lock on a collection with locked member",
        "03 DL add newly created resource to lock and use it for unlock",
        "04 DL move child out of lock scope",
        "05 DL move child within lock scope",
        "06 DL attempt lock on child in deep-locked collection",
        "07 DL move collection",
        "08 DL create shared lock",
        "09 DL try to create exclusive locks",
        "10 DL create additional shared locks",
        "   DL cleanup",
        };

	/**
	 * This equals desc.length, 12 here, which is the number of instances a runner needs to cover
	 * cases 0 to 10 plus cleanup.
	 */
	public static int NrOfTests = desc.length;

	/**
	 * nr both picks the description and, through the inherited field, the switch branch. A value
	 * outside 0 to 11 throws ArrayIndexOutOfBoundsException here.
	 */
	public DeepLockTest(Integer nr)
	{
		super(nr, desc[nr.intValue()]);
	}

	// state shared across the test cases:
	private static String lockTokenColl = null;
	/**
	 * Set only in case 10, by a second shared lock on the collection, and released only by the
	 * cleanup branch.
	 */
	private static String lockTokenColl2 = null;
	/**
	 * Set in case 2, which also releases it, and in case 10, which leaves it held. Cleanup unlocks
	 * it and accepts either 204 or 404.
	 */
	private static String lockTokenFile = null;
	/**
	 * Starts true, so a case run on its own assumes support. Case 1 sets it to false on any status
	 * of 400 or above, after which cases 2 to 10 are skipped.
	 */
	private static boolean deepLockSupported = true;
	/**
	 * Set only by case 1 when the lock response contains a lockroot, and used only for the log
	 * comment.
	 */
	private static boolean returnsLockRoot = false;
	
	protected void runTest()
	{
		if (nr==0) logIdentifier("DL");
		// This response file name is used only by the cases that compare a response document or
		// body (1, 2 and 8).
		final String respfile = "DEEPLOCK-"+TestMember.THREEDIGITS.format(nr)+".txt";

		String container = "/deep-locks";
		String container2 = "/deep-locks2";
		// The paths are relative to getLocalpart(). testfile2 is where testfile ends up after case
		// 7 moves the collection to container2. It is not the same as testfile+"2", which is a
		// second member of the first collection.
		String testfile = container+"/testfile";
		String testfile2 = container2+"/testfile";
		
		try {
			// Every request below starts with clear(request) before its method, URI, headers and
			// body are set, because the same request object is reused for each call.
			clear(request);
			IResponse response;
			switch (nr) {
				case 0:
					clear(request);
					request.setMethod("MKCOL");
					request.setURI(getLocalpart()+container);
					response = requester.perform(request);
					// Both steps require 201, so a collection or file left from an earlier failed
					// run makes this case fail. The default branch deletes them for that reason.
					checkResponseCode(response, 201);
					clear(request);
					request.setMethod("PUT");
					request.setURI(getLocalpart()+testfile);
					request.setBody("foo");
					response = requester.perform(request);
					checkResponseCode(response, 201);
				break;
				case 1:
					// make sure deep locks are (not) supported
					// LOCK container with depth infinity
					clear(request);
					request.setMethod("LOCK");
					request.setURI(getLocalpart()+container);
					request.setHeader("Depth", "infinity");
					// makeLockInfo(null, false) asks for an exclusive write lock with no owner
					// element. Every exclusive LOCK in this class uses this body.
					request.setBody(makeLockInfo(null, false));
					request.expectsResponseDocument(true);
					response = requester.perform(request);

					// Any status of 400 or above counts as no support. Any other non-200 status
					// goes on to checkResponseCode and fails there.
					if (response.getStatus() >= 400) {
						// not supported
						deepLockSupported = false;
					}
					else {
						checkResponseCode(response, 200);
						checkResponseDocument(response, respfile, null);
						
						// The Lock-Token header is a Coded-URL in angle brackets. That is why the
						// value can be sent unchanged as a lock-token header and placed inside the
						// parentheses of If headers below.
						lockTokenColl = response.getHeader("lock-token");
						Assert.assertTrue( lockTokenColl!=null );
						
						DomPath dp = new DomPath("/D:prop/D:lockdiscovery/D:activelock/D:lockroot", DomPath.DEFAULT_NAMESPACE_BINDINGS);
						// The bounds 0 and 1 accept a response with no lockroot. Only more than
						// one lockroot fails.
						List lrs = dp.matchOrDie(response.getDocument(), 0, 1, "must have at most one D:lockroot element");

						if (lrs.size()==1) {
							Element lr = (Element)lrs.get(0);
							Set hrefs = DomElement.getHrefs(lr);
							Assert.assertTrue( hrefs.size()==1 );
							String s = (String)hrefs.iterator().next();
							// For example, an href ending in "/deep-locks/" becomes
							// ".../deep-locks", which then passes the endsWith check.
							if (s.endsWith("/")) { s = s.substring(0, s.length()-1); } // ignore a trailing slash
							Assert.assertTrue( s.endsWith(container) );
							returnsLockRoot = true;
						}
						
						// unlock
						clear(request);
						// The probe lock is released so that case 2 starts with an unlocked
						// collection.
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("lock-token", lockTokenColl);
						response = requester.perform(request);
						checkResponseCode(response, 204);
						lockTokenColl = null;
					}
					logComment(deepLockSupported ? "deep-lock:yes" : "deep-lock:no");
					if (deepLockSupported) {
						logComment(returnsLockRoot ? "lr:yes" : "lr:no");
					}
				break;
				case 2:
					// attempt a deep lock on a collection with locked member
					if (deepLockSupported) {
						// lock member
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+testfile);
						// Depth 0 locks only the file, which makes the following deep lock on its
						// parent conflict.
						request.setHeader("Depth", "0");
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						checkResponseCode(response, 200);
						
						lockTokenFile = response.getHeader("lock-token");
						Assert.assertTrue( lockTokenFile!=null );
						
						// deep lock on collection must fail with 207, as a member is locked
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("Depth", "infinity");
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						// The conflict must be reported as a 207 multistatus. Its body is compared
						// with the response file for this case.
						checkResponseCode(response, 207);
						checkResponseDocument(response, respfile, null);
						
						// cleanup
						clear(request);
						// Releasing the member lock lets case 3 take a fresh deep lock on the
						// collection.
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+testfile);
						request.setHeader("lock-token", lockTokenFile);
						response = requester.perform(request);
						checkResponseCode(response, 204);
						lockTokenFile = null;						
					}
				break;
				case 3:
					// add newly created resource to lock and use it for unlock
					if (deepLockSupported) {
						// deep-lock container, add child, unlock via child
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("Depth", "infinity");
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						checkResponseCode(response, 200);
						
						lockTokenColl = response.getHeader("lock-token");
						Assert.assertTrue( lockTokenColl!=null );				
						
						// create resource in locked collection
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+testfile+"2");
						request.setBody("foobar2");
						response = requester.perform(request);
						// should fail, as we don't have that locktoken
						Assert.assertTrue( response.getStatus()!=201 );
						
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+testfile+"2");
						// An untagged If list applies to the request URI. The collection's token
						// is enough because the new member falls inside the deep lock's scope.
						request.setHeader("If", "("+lockTokenColl+")");
						request.setBody("foobar2");
						response = requester.perform(request);
						checkResponseCode(response, 201);
						
						// make sure resource is NOT locked itself
						Element activelock = getProperty(getLocalpart()+testfile+"2", Consts.N_activelock);
						// The member is covered by the collection's lock but must not report a
						// lock of its own. A missing property and an empty activelock element both
						// pass.
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );

						// unlock via the new child
						clear(request);
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+testfile+"2");
						request.setHeader("lock-token", lockTokenColl);
						response = requester.perform(request);
						checkResponseCode(response, 204);
						lockTokenColl = null;						
						
						// make sure collection is not locked any more
						activelock = getProperty(getLocalpart()+container, Consts.N_activelock);
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );
						
					}
				break;
				case 4:
					// move child out of lock scope
					if (deepLockSupported) {
						// deep-lock collection
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("Depth", "infinity");
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						checkResponseCode(response, 200);
						
						lockTokenColl = response.getHeader("lock-token");
						Assert.assertTrue( lockTokenColl!=null );				
						
						// move child out of scope (must fail without lock token)
						clear(request);
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+testfile);
						// The destination is directly under the local part, so the moved file
						// leaves the locked collection. After this case testfile no longer exists,
						// and case 5 recreates it.
						request.setHeader("destination", getLocalpart()+"/dlfile");
						response = requester.perform(request);

						Assert.assertTrue( response.getStatus()>=400 );
						
						clear(request);
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+testfile);
						request.setHeader("destination", getLocalpart()+"/dlfile");
						// Tagged lists submit the token for both the source member and the
						// collection. A MOVE changes the collection's membership, so the
						// collection's lock must also be shown.
						request.setHeader("If", 
							"<"+getBase()+getLocalpart()+testfile+">"+"("+lockTokenColl+")"+
							" <"+getBase()+getLocalpart()+container+">"+"("+lockTokenColl+")"
							);
						response = requester.perform(request);
						checkResponseCode(response, 201);
						
						// make sure new dl-file is NOT locked
						Element activelock = getProperty(getLocalpart()+"/dlfile", Consts.N_activelock);
						// A resource moved out of the lock scope must not keep the lock.
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );
						
						// unlock collection
						clear(request);
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("lock-token", lockTokenColl);
						response = requester.perform(request);
						checkResponseCode(response, 204);
						// Cases 4, 5 and 6 each clear lockTokenColl at the end. Because of that,
						// the next case's null check always takes a new lock when the cases run in
						// sequence.
						lockTokenColl = null;
						
						// make sure collection is not locked any more
						activelock = getProperty(getLocalpart()+container, Consts.N_activelock);
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );
					}
				break;
				case 5:
					// move child within lock scope
					if (deepLockSupported) {
						// deep-lock collection
						if (lockTokenColl==null) {
							// if we were executed individually
							clear(request);
							request.setMethod("LOCK");
							request.setURI(getLocalpart()+container);
							request.setHeader("Depth", "infinity");
							request.setBody(makeLockInfo(null, false));
							response = requester.perform(request);
							checkResponseCode(response, 200);
						
							lockTokenColl = response.getHeader("lock-token");
							Assert.assertTrue( lockTokenColl!=null );				
						}
						
						// make sure the child exists
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+testfile);
						request.setHeader("If", "("+lockTokenColl+")");
						request.setBody("foobar2");
						response = requester.perform(request);
						// Either 200 or 201 is accepted, since testfile exists only if case 4 did
						// not move it away.
						checkResponseCode(response, 200, 201);							
						
						// move without lock token (must fail)
						clear(request);
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+testfile);
						// A MOVE without the token must be rejected with a status of 400 or above.
						request.setHeader("destination", getLocalpart()+testfile+"2");
						response = requester.perform(request);
						Assert.assertTrue( response.getStatus()>=400 );
						
						clear(request);
						// The result of this DELETE is ignored. It removes a leftover testfile+"2"
						// from case 3 so that the MOVE below creates the target and can be
						// required to return 201.
						request.setMethod("DELETE");
						request.setURI(getLocalpart()+testfile+"2");
						request.setHeader("If", "("+lockTokenColl+")");
						response = requester.perform(request);
						// might be in lock-scope, or not...
						
						// move within collection
						clear(request);
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+testfile);
						request.setHeader("destination", getLocalpart()+testfile+"2");
						// The same pair of tagged lists as in case 4, for a move that stays inside
						// the collection.
						request.setHeader("If", 
							"<"+getBase()+getLocalpart()+testfile+">"+"("+lockTokenColl+")"+
							" <"+getBase()+getLocalpart()+container+">"+"("+lockTokenColl+")"
							);
						response = requester.perform(request);
						checkResponseCode(response, 201);
						
						clear(request);
						// Moving back restores testfile so that cases 6 and 7 find it at its usual
						// path.
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+testfile+"2");
						request.setHeader("destination", getLocalpart()+testfile);
						request.setHeader("If", 
							"<"+getBase()+getLocalpart()+testfile+"2"+">"+"("+lockTokenColl+")"+
							" <"+getBase()+getLocalpart()+container+">"+"("+lockTokenColl+")"
							);
						response = requester.perform(request);
						checkResponseCode(response, 201);
						
						// unlock collection
						clear(request);
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("lock-token", lockTokenColl);
						response = requester.perform(request);
						checkResponseCode(response, 204);
						lockTokenColl = null;
						
						// make sure collection is not locked any more
						Element activelock = getProperty(getLocalpart()+container, Consts.N_activelock);
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );
					}
				break;
				case 6:
					// attempt lock on child in deep-locked collection (must fail, as it is already in scope)
					if (deepLockSupported) {
						// deep-lock collection
						if (lockTokenColl==null) {
							// if we were executed individually
							clear(request);
							request.setMethod("LOCK");
							request.setURI(getLocalpart()+container);
							request.setHeader("Depth", "infinity");
							request.setBody(makeLockInfo(null, false));
							response = requester.perform(request);
							checkResponseCode(response, 200);
						
							lockTokenColl = response.getHeader("lock-token");
							Assert.assertTrue( lockTokenColl!=null );				
						}
						
						// lock testfile (must fail, as we already have that lock in the colleciton)
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+testfile);
						// No Depth header is set here. Any status other than 200 passes, because
						// the file is already inside the deep lock's scope.
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						Assert.assertTrue( response.getStatus()!=200 );
						
						// unlock collection
						clear(request);
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("lock-token", lockTokenColl);
						response = requester.perform(request);
						checkResponseCode(response, 204);
						lockTokenColl = null;
						
						// make sure collection is not locked any more
						Element activelock = getProperty(getLocalpart()+container, Consts.N_activelock);
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );
					}
				break;
				case 7:
					// move a complete locked collection
					if (deepLockSupported) {
						if (lockTokenColl==null) {
							// if we were executed individually
							clear(request);
							request.setMethod("LOCK");
							request.setURI(getLocalpart()+container);
							request.setHeader("Depth", "infinity");
							request.setBody(makeLockInfo(null, false));
							response = requester.perform(request);
							checkResponseCode(response, 200);
						
							lockTokenColl = response.getHeader("lock-token");
							Assert.assertTrue( lockTokenColl!=null );				
						}
						
						clear(request);
						request.setMethod("PUT");
						// This writes to container2, which the collection will be moved to below.
						// Any status except 201 passes.
						request.setURI(getLocalpart()+testfile2);
						request.setBody("foobar2");
						response = requester.perform(request);
						// must fail, as we dind't supply the lock-token of the future parent
						Assert.assertTrue( response.getStatus()!=201 );
						
						// delete the container2
						clear(request);
						// The result is ignored. Removing container2 lets the MOVE below create it
						// and return 201.
						request.setMethod("DELETE");
						request.setURI(getLocalpart()+container2);
						response = requester.perform(request);
						// result is not checked here
						
						// now move container, with complete lock scope
						clear(request);
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+container);
						request.setHeader("destination", getLocalpart()+container2);
						// The collection's token is tagged for both the collection and its member.
						// The two tagged lists are joined with no space between them.
						request.setHeader("If", 
							"<"+getBase()+getLocalpart()+container+">"+"("+lockTokenColl+")"+
							"<"+getBase()+getLocalpart()+testfile+">"+"("+lockTokenColl+")"
							);
						response = requester.perform(request);
						checkResponseCode(response, 201);
					
						// recreate the original container for subsequent tests (without locking!)
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+testfile2);
						request.setBody("foobar2");
						response = requester.perform(request);
						// testfile2 is the moved file. The code requires 200 for this PUT without
						// any If header, so the destination copy must not carry the lock.
						checkResponseCode(response, 200);
					
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+testfile2+".new");
						request.setBody("foobar2");
						response = requester.perform(request);
						// A new member in container2 must also be accepted without a token, with
						// 201.
						checkResponseCode(response, 201);

						clear(request);
						request.setMethod("MOVE");
						request.setURI(getLocalpart()+container2);
						request.setHeader("destination", getLocalpart()+container);
						response = requester.perform(request);
						// The move back can give 201 only because the original collection no
						// longer exists after the first move.
						checkResponseCode(response, 201);
						
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+testfile);
						request.setBody("foobar2");
						response = requester.perform(request);
						// must fail, as it's locked
						Assert.assertTrue( response.getStatus()!=201 );

						// finally unlock and cleanup
						clear(request);
						request.setMethod("UNLOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("lock-token", lockTokenColl);
						response = requester.perform(request);
						// this must fail, as we don't have that lock-token for that collection
						checkResponseCode(response, 403);
						checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
						// The token is dropped so that cleanup does not try to unlock with it.
						lockTokenColl = null;

						// make sure collection is not locked any more
						Element activelock = getProperty(getLocalpart()+container, Consts.N_activelock);
						Assert.assertTrue( activelock==null || !activelock.hasChildNodes() );
					}
				break;
				case 8:
					// create shared lock
					if (deepLockSupported) {
						clear(request);
						request.setMethod("LOCK");
						// A 60-second timeout keeps the shared lock short-lived, so it ends even
						// if cleanup never runs.
						request.setHeader("Timeout", "Second-60");
						request.setHeader("Depth", "infinity");
						request.setURI(getLocalpart()+container);
						request.setHeader("Content-Type", "text/xml");
						request.setBody(makeLockInfo(null, true));
						request.expectsResponseDocument(true);
						response = requester.perform(request);
						// On 200, the shared lock is deliberately left held in lockTokenColl for
						// cases 9 and 10. On any other status, lockTokenColl stays as case 7 left
						// it (null), so those cases skip.
						if (response.getStatus()==200) {
							lockTokenColl = response.getHeader("lock-token");
							Assert.assertTrue( "locktoken null", lockTokenColl!=null );
							logComment("deep-shared-lock:yes");
			
							// make sure shared locks work with propfind as well
							clear(request);
							request.setMethod("PROPFIND");
							request.setHeader("Depth", "1");
							request.setURI(getLocalpart()+container);
							request.setHeader("Content-Type", "text/xml");
							// A Depth 1 PROPFIND of lockdiscovery must return 207, and its body is
							// compared with this case's response file.
							checkStatusAndBody(207, "<propfind xmlns='DAV:'><prop><lockdiscovery/></prop></propfind>", respfile);
						}
						else {
							logComment("deep-shared-lock:no");
						}
					}
				break;
				case 9:
					// try to create exclusive locks (must fail)
					if (deepLockSupported && lockTokenColl!=null) {
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+container);
						request.setHeader("Depth", "infinity");
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						Assert.assertTrue( "exclusive lock on collection not allowed", response.getStatus()>=400 );
						
						clear(request);
						request.setMethod("LOCK");
						request.setURI(getLocalpart()+testfile);
						request.setHeader("Depth", "0");
						request.setBody(makeLockInfo(null, false));
						response = requester.perform(request);
						Assert.assertTrue( "exclusive lock on resource not allowed", response.getStatus()>=400 );
					}
				break;
				case 10:
					// create additional shared locks
					if (deepLockSupported && lockTokenColl!=null) {
						clear(request);
						request.setMethod("LOCK");
						request.setHeader("Timeout", "Second-60");
						request.setHeader("Depth", "infinity");
						request.setURI(getLocalpart()+container);
						request.setHeader("Content-Type", "text/xml");
						request.setBody(makeLockInfo(null, true));
						request.expectsResponseDocument(true);
						response = requester.perform(request);
						if (response.getStatus()==200) {
							// Each token is stored before its assertion. If the file lock then
							// fails, the collection token already taken is still released by
							// cleanup.
							lockTokenColl2 = response.getHeader("lock-token");
						}
						Assert.assertTrue( "can't create another shared lock on collection", response.getStatus()==200 );
						
						clear(request);
						request.setMethod("LOCK");
						request.setHeader("Timeout", "Second-60");
						// Depth 0 requests a shared lock on the file alone, on top of the shared
						// deep lock that already covers it.
						request.setHeader("Depth", "0");
						request.setURI(getLocalpart()+testfile);
						request.setHeader("Content-Type", "text/xml");
						request.setBody(makeLockInfo(null, true));
						request.expectsResponseDocument(true);
						response = requester.perform(request);
						if (response.getStatus()==200) {
							lockTokenFile = response.getHeader("lock-token");
						}
						Assert.assertTrue( "can't create another shared lock on file", response.getStatus()==200 );
					}
				break;
				default:
					// cleanup...: release locks, then delete collections and file
					if (lockTokenFile!=null) {
    	            	clear(request);
    	            	request.setMethod("UNLOCK");
    	            	request.setURI(getLocalpart()+testfile);
						request.setHeader("lock-token", lockTokenFile);
    	            	response = requester.perform(request);
						checkResponseCode(response, 204, 404);
						lockTokenFile = null;
					}
					// Results of these unlocks are not checked. The token is sent to both
					// container and container2 because case 7 may have left the lock on either
					// path.
					if (lockTokenColl!=null) {
    	            	clear(request);
    	            	request.setMethod("UNLOCK");
						request.setHeader("lock-token", lockTokenColl);
    	            	request.setURI(getLocalpart()+container);
    	            	response = requester.perform(request);

    	            	clear(request);
    	            	request.setMethod("UNLOCK");
						request.setHeader("lock-token", lockTokenColl);
    	            	request.setURI(getLocalpart()+container2);
    	            	response = requester.perform(request);
					}
					if (lockTokenColl2!=null) {
    	            	clear(request);
    	            	request.setMethod("UNLOCK");
						request.setHeader("lock-token", lockTokenColl2);
    	            	request.setURI(getLocalpart()+container);
    	            	response = requester.perform(request);
					}
					// Each DELETE accepts 204 or 404, so cleanup passes whether or not /dlfile and
					// container2 were created.
					clear(request);
	                request.setMethod("DELETE");
    	            request.setURI(getLocalpart()+container);
    	            response = requester.perform(request);
					checkResponseCode(response, 204, 404);
                    clear(request);
    	            request.setMethod("DELETE");
    	            request.setURI(getLocalpart()+container2);
    	            response = requester.perform(request);
					checkResponseCode(response, 204, 404);
                    clear(request);
    	            request.setMethod("DELETE");
    	            request.setURI(getLocalpart()+"/dlfile");
    	            response = requester.perform(request);
					checkResponseCode(response, 204, 404);
				break;
			}
		}
		catch (Exception ex) {
			// The stack trace is printed to stderr and also copied into the failure message, so
			// the test report shows where a request or parse failed.
			ex.printStackTrace(System.err);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Assert.fail(sw.getBuffer().toString());
		}
	}
	
	/**
	 * Builds a lockinfo body in the DAV: namespace with a write locktype. The owner text is added
	 * without escaping, and only when it is not null; every call here passes null. For example,
	 * makeLockInfo(null, true) yields "<lockinfo
	 * xmlns='DAV:'><lockscope><shared/></lockscope><locktype><write /></locktype></lockinfo>".
	 */
	private String makeLockInfo(String owner, boolean shared) {
		String res = "<lockinfo xmlns='DAV:'>";
		if (owner!=null) {
			res = res + "<owner>"+owner+"</owner>";
		}
		res = res + "<lockscope>"+(shared?"<shared/>":"<exclusive/>")+"</lockscope>";
		res = res + "<locktype><write /></locktype></lockinfo>";
		return res;
	}

}
