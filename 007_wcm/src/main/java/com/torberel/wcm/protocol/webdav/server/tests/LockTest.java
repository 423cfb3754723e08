/*
 * Runs a numbered sequence of WebDAV locking checks against a server, one step per instance, with
 * runTest choosing the step by nr in a single switch. Steps depend on each other through static
 * fields. Lock tokens obtained in earlier steps are reused by later ones, such as the lock-null
 * token from step 4, the collection lock from step 10 and the member lock from step 12. Steps must
 * therefore run in ascending order within one JVM. Every request goes through the shared request
 * object, which is cleared between uses and sent by requester, or by requester2 for the
 * different-user check. The last step restores office.zip from the copy made in step 0 and deletes
 * the resources listed in cleanupList.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.w3c.dom.Document;

public class LockTest extends TestMember {

  /**
   * Each entry's index is its step number. The final "cleanup" entry has no matching case, so it
   * runs the default branch. A new step needs a description inserted before that entry and a
   * matching case; the cleanup entry then moves to the next index.
   */
  private static final String[] desc = {
      "00 LO LOCK with empty Timeout no body",
      "01 LO LOCK with empty Timeout depth='1'",
      "02 LO LOCK with empty Timeout depth='infinity'",
      "03 LO UNLOCK deep Lock",
      "04 LO LOCK non existing resource lock.null",
      "05 LO PROPFIND null-resource lock.null",
      "06 LO PROPPATCH null resource no if lock.null",
      "07 LO PROPPATCH null resource wrong if header lock.null",
      "08 LO LOCK refresh null-resource lock.null",
      "09 LO DELETE null-resource lock.null",
      "10 LO LOCK with empty Timeout depth='0'",
      "11 LO LOCK again",
      "12 LO LOCK already locked collection-entry",
      "13 LO DELETE locked file",
      "14 LO PUT a locked file",
      "15 LO PUT a locked file with if header",
      "16 LO PUT a locked file with wrong header",
      "17 LO UNLOCK just locked file",
      "18 LO DELETE locked collection member",
      "19 LO PROPPATCH file of locked collection no if",
      "20 LO PROPPATCH locked collection with if header",
      "21 LO PROPPATCH locked collection no if",
      "22 LO PROPPATCH locked collection with wrong if header",
      "23 LO LOCK with 3 seconds Timeout copied ANSIX.TXT",
      "24 LO LOCK again on ANSIX.TXT",
      "25 LO LOCK refresh ANSIX.TXT (co content-length header)",
      "26 LO DELETE locked file ANSIX.TXT",
      "27 LO DELETE locked file ANSIX.TXT", "28 LO DELETE expired null-resource lock.null",
      "29 LO LOCK with infinite Timeout",
      "30 LO UNLOCK unlocked file no locktoken",
      "31 LO UNLOCK locked file no locktoken",
      "32 LO UNLOCK locked collection no locktoken",
      "33 LO UNLOCK unlocked file wrong token",
      "34 LO UNLOCK locked file wrong token",
      "35 LO UNLOCK locked collection wrong token",
      "36 LO UNLOCK unlocked file", "37 LO UNLOCK locked file", "38 LO UNLOCK locked file 2",
      "39 LO UNLOCK locked collection",
      "40 LO UNLOCK locked collection 2",
      "41 LO UNLOCK expired ANSIX.TXT",
      "42 LO UNLOCK expired null-resource lock.null",
      "43 LO DELETE expired null-resource with If-Header lock.null",
      "44 LO DELETE expired null-resource lock.null",
      "45 LO PUT test resource",
      "46 LO LOCK test resource",
      "47 LO DELETE locked test resource",
      "48 LO LOCK/DELETE where DAV:owner is logged in user",
      "49 LO LOCK/DELETE where DAV:owner contains arbitrary XML",
      "50 LO MOVE test resource",
      "51 LO LOCK/UNLOCK different users",
      "52 LO rename collection, lock on child should go away",
      "53 LO check lock cache invalidation",
      "   LO cleanup",
      };
  /**
   * desc holds 54 numbered entries plus the cleanup entry, so this is 55 and the cleanup step runs
   * as nr 54.
   */
  public static int NrOfTests = desc.length;

  /**
   * nr selects the description, so a value outside 0..NrOfTests-1 throws
   * ArrayIndexOutOfBoundsException here.
   */
  public LockTest(Integer nr) { super(nr, desc[nr.intValue()]); }

  /**
   * Static and created lazily on the first runTest call, so all instances share one second
   * connection. Only step 51 sends through it, to try an UNLOCK as another user.
   */
  private static IRequester requester2 = null;

  /**
   * Holds the token from step 2 only when the server granted the depth-infinity lock with 200. It
   * stays null after a 501, and step 3 then skips its UNLOCK.
   */
  private static String lockTokenFromTest2;
  /**
   * Assigned by lockNull in step 4. It is used to refresh the lock in step 8 and, once that lock
   * has expired, as a stale token in steps 42 and 43.
   */
  private static String lockNullToken;
  /**
   * Token of the depth-0 lock on the collection "ist was drin" from step 10. Steps 18, 20, 21, 33,
   * 34, 39 and 40 skip their checks when it is null. Step 16 uses it as a token that does not
   * belong to office.zip.
   */
  private static String lockTokenFromTest10;
  /**
   * Token of the lock on office.zip from step 12. Steps 13 to 17 need it set. Steps 7 and 22 use
   * it as a non-matching token. In step 7 it has not been assigned yet in a fresh run, so the If
   * header carries "<null>", which also cannot match.
   */
  private static String lockTokenFromTest12;
  /**
   * Reassigned several times. It holds the ANSIX.TXT lock from step 23, used in 25 and 41, then
   * the locks on "unwichtig" from steps 46, 48 and 49, each consumed within the next DELETE.
   */
  private static String ansixToken;
  /**
   * Lock on Unicode.TXT from step 29, requested with an infinite timeout so it survives until step
   * 37 removes it. Step 38 then reuses the dead token and expects 403.
   */
  private static String unicodeLock;
  /**
   * A two-second timeout. Step 27 sleeps 2100 ms so the ANSIX.TXT lock refreshed in step 25 has
   * expired. The lock-null lock also expires, which is why steps 28 and 41 to 44 accept several
   * status codes.
   */
  private static final String TIMEOUT = "Second-2";
  // resources (with lock tokens) to be removed by the final cleanup test
  private static List cleanupList = new ArrayList();

  /**
   * Sends a Depth 0 exclusive write LOCK with the two-second timeout to a URI that need not exist
   * yet. It accepts 200 or 201, compares the body with the expected file and stores the token in
   * the shared lockNullToken field, overwriting any earlier value.
   */
  private void lockNull(String uri, String file) throws WcmException {
    final String LOCKIT = "<lockinfo xmlns=\"DAV:\"><lockscope><exclusive /></lockscope><locktype><write /></locktype></lockinfo>";
    // The request is cleared first, so headers left over from the caller's step do not leak into
    // this LOCK.
    clear(request);
    request.setMethod("LOCK");
    request.setURI(getLocalpart() + uri);
    request.setHeader("Depth", "0");
    request.setHeader("Timeout", TIMEOUT);
    request.setHeader("Content-Type", "text/xml");
    request.setBody(LOCKIT);
    // Marks the response body as a document so checkResponseDocument and getLockToken have the
    // parsed lockdiscovery to read.
    request.expectsResponseDocument(true);
    IResponse response = requester.perform(request);
    checkResponseCode(response, 200, 201);
    checkResponseDocument(response, file, null);
    lockNullToken = getLockToken(response);
  }

  /**
   * Builds a lockinfo body for an exclusive write lock. A null owner omits the owner element. Any
   * other owner is inserted verbatim and is not escaped, so markup in it becomes child XML. For
   * example, makeLockInfo("u") yields "<lockinfo xmlns='DAV:'><owner>u</owner><lockscope>...".
   * Step 49 relies on this to send an embedded element.
   */
  public static String makeLockInfo(String owner) {
    String res = "<lockinfo xmlns='DAV:'>";
    if (owner != null) {
      res += "<owner>"+owner+"</owner>";
    }
    res += "<lockscope><exclusive /></lockscope><locktype><write /></locktype></lockinfo>";
    return res;
  }

  /**
   * Runs the step chosen by nr. Checked exceptions such as WcmException, or InterruptedException
   * from the sleep in step 27, are caught and turned into a failure carrying the stack trace.
   * Assertion failures are Errors, not Exceptions, so they pass the catch unchanged.
   */
  protected  void runTest() {
    // The identifier is logged once, on the first step of the series.
    if (nr == 0) logIdentifier("LO");
    // The expected-response file name is derived from the step number. Steps 18 and 19 instead
    // name the fixed files LOCK-014.txt and LOCK-015.txt.
    String respfile = "LOCK-" + THREEDIGITS.format(nr) + ".txt";
    // Sets a dead property in the xx: namespace. The steps only use it as a write that a lock must
    // block (423) or that a failing If header must stop (412).
    final String WRONGPROPERTYUPDATE = "<propertyupdate xmlns='DAV:'><set><prop><yy xmlns='xx:'>Not allowed!</yy></prop></set></propertyupdate>";

    try {
      // The request starts cleared and preset to LOCK, so LOCK steps only add headers. Other steps
      // call setMethod or clear again.
      clear(request);
      request.setMethod("LOCK");
      // The second requester is created on whichever step runs first and is kept in the static
      // field for later steps.
      if (requester2 == null) {
        requester2 = getSecondRequester();
      }
      IResponse response;
      switch (nr) {

          case 0:
          // Step 0 first copies office.zip to office.backup, because later steps overwrite or try
          // to delete office.zip and the cleanup step moves the backup back. It then sends a LOCK
          // with no body and no Timeout to /leer and expects 400.
          clear(request);
          request.setMethod("COPY");
          request.setURI(getLocalpart()+"/voll/ist%20was%20drin/office.zip");
          request.setHeader("Destination", getBaseAndLocalpart()+"/office.backup");
          response = requester.perform(request);
          checkResponseCode(response, 201, 200);
          clear(request); request.setMethod("LOCK");
          request.setURI(getLocalpart() + "/leer");
          response = requester.perform(request);
          checkResponseCode(response, 400);
          break;

        case 1:
          // Step 1: Depth 1 is not an allowed depth for LOCK, so 400 is expected even with a valid
          // lockinfo body.
          request.setHeader("Depth", "1");
          request.setURI(getLocalpart() + "/leer");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          response = requester.perform(request);
          checkResponseCode(response, 400);
          break;
        case 2:
          request.setHeader("Depth", "infinity");
          request.setURI(getLocalpart() + "/leer");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          // Step 2: a server may refuse depth-infinity locks with 501. The token is kept only on
          // 200, so step 3 knows whether anything needs unlocking.
          checkResponseCode(response, 501, 200);
          if (response.getStatus() == 200) {
            lockTokenFromTest2 = getLockToken(response);
          } else {
            lockTokenFromTest2 = null;
          }
          break;
        case 3:
          // Step 3 removes the deep lock from step 2 and expects 204, and does nothing when step 2
          // got 501.
          if (lockTokenFromTest2 != null) {
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart() + "/leer");
            request.setHeader("Lock-Token", "<"+lockTokenFromTest2+">");
            response = requester.perform(request);
            checkResponseCode(response, 204);
          }
          break;
        case 4:
          // Step 4: /leer/lock.null does not exist yet, so the LOCK creates a locked empty
          // resource whose token later steps need.
          lockNull("/leer/lock.null", respfile);
          Assert.assertTrue("locktoken null", lockNullToken != null);

          break;
        case 5:
          {
            // Step 5 reads resourcetype and lockdiscovery of the lock-null resource and compares
            // the multistatus with the step's expected file.
            request.setMethod("PROPFIND");
            request.setHeader("Depth", "0");
            request.setURI(getLocalpart() + "/leer/lock.null");
            checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/><lockdiscovery/></prop></propfind>", respfile);
          }
          break;
        case 6:
          // Step 6 sends a write without an If header to the locked resource, so 423 is expected.
          request.setMethod("PROPPATCH");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(WRONGPROPERTYUPDATE);
          request.setURI(getLocalpart()+"/leer/lock.null");
          response = requester.perform(request);
          checkResponseCode(response, 423);

          break;
        case 7:
          request.setMethod("PROPPATCH");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(WRONGPROPERTYUPDATE);
          // Step 7: the If header names a token that is not the lock's, so the precondition fails
          // with 412 before the lock itself is checked.
          request.setHeader("If", "("+"<"+lockTokenFromTest12+">"+")");
          request.setURI(getLocalpart()+"/leer/lock.null");
          response = requester.perform(request);
          checkResponseCode(response, 412);
          break;
        case 8:
          {
            // Step 8 first runs a PROPFIND only so that a failure message can show the resource
            // state. The same request object is then switched to LOCK with no body and an If
            // header carrying the token, which is a lock refresh that must return 200.
            request.setURI(getLocalpart() + "/leer/lock.null");
            request.setMethod("PROPFIND");
            request.expectsResponseDocument(true);
            response = requester.perform(request);
            Document doc = response.getDocument();
            request.setMethod("LOCK");
            request.setHeader("If", "(<"+lockNullToken+">)");
            request.setHeader("Timeout", TIMEOUT);
            response = requester.perform(request);
            int status = response.getStatus();
            // On any status but 200 the assertion fails with the status, the token and the
            // serialized PROPFIND result, or "null" when no document came back.
            if (status != 200) Assert.assertTrue("response code: "+status+" token "+lockNullToken+"\n PROPFIND was "+(doc != null ? DomSerializer.toString(doc,true) : "null"),false);
          }
          break;
        case 9:
          // Step 9 deletes the lock-null resource without a token, which the lock must block with
          // 423.
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/leer/lock.null");
          response = requester.perform(request);
          checkResponseCode(response, 423);
          break;

        case 10:
          // Step 10: a Depth 0 lock on the collection covers only the collection itself. The
          // assertion requires the Lock-Token header to equal the body's token wrapped in angle
          // brackets, for example "<tok>" for body token "tok".
          request.setHeader("Depth", "0");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          checkResponseCode(response, 200);
          lockTokenFromTest10 = getLockToken(response);
          Assert.assertTrue("Lock-Token header doesn't match token from response body",
                            ("<" + lockTokenFromTest10 + ">").equals(response.getHeader("Lock-Token")));
          break;
        case 11:
          // Step 11 requests a second exclusive lock on the collection locked in step 10 and
          // expects 423.
          request.setHeader("Depth", "0");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          response = requester.perform(request);
          checkResponseCode(response, 423);
          break;

        case 12:
          // Step 12: the collection lock has depth 0, so its member office.zip can still get its
          // own exclusive lock with 200.
          request.setHeader("Depth", "0");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          checkResponseCode(response, 200);
          lockTokenFromTest12 = getLockToken(response);
          break;
        case 13:
          // Steps 13 and 14 send DELETE and an empty PUT to office.zip without a token and expect
          // 423 from the step 12 lock.
          Assert.assertTrue("lock not set in previous test", lockTokenFromTest12 != null);
          request.setMethod("DELETE");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
          response = requester.perform(request);
          checkResponseCode(response, 423);
          break;
        case 14:
          Assert.assertTrue("lock not set in previous test", lockTokenFromTest12 != null);
          request.setMethod("PUT");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
          response = requester.perform(request);
          checkResponseCode(response, 423);
          break;
        case 15:
          {
            // Step 15 does a PUT with the right token and expects 200. A second PUT then combines
            // the token and the entity tag in one list, "(<token> [etag])", so both conditions
            // must hold.
            Assert.assertTrue("lock not set in previous test", lockTokenFromTest12 != null);
            request.setMethod("PUT");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
            request.setHeader("If", "("+"<"+lockTokenFromTest12+">"+")");
            response = requester.perform(request);
            checkResponseCode(response, 200);
            String etag = response.getHeader("etag");
            // If the PUT response carried no etag, a HEAD fetches it, so the second PUT always has
            // an entity tag to put in its list.
            if (etag == null) {
              clear(request);
              request.setMethod("HEAD");
              request.setHeader("Translate", "f");
              request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
              response = requester.perform(request);
              checkResponseCode(response, 200);
              etag = response.getHeader("etag");
            }
            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
            request.setHeader("If", "("+"<"+lockTokenFromTest12+"> ["+etag+"])");
            request.setHeader("Translate", "f");
            response = requester.perform(request);
            checkResponseCode(response, 200);
          }
          break;
        case 16:
          // Step 16's first PUT presents the collection's token, which is not a state token of
          // office.zip, so the If header fails with 412.
          Assert.assertTrue("lock not set in previous test", lockTokenFromTest12 != null);
          clear(request);
          request.setMethod("PUT");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
          request.setHeader("If", "("+"<"+lockTokenFromTest10+">"+")");
          response = requester.perform(request);
          checkResponseCode(response, 412);

          clear(request);
          request.setMethod("PUT");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
          // The added list "(Not <DAV:no-lock>)" is true for any resource, because no resource has
          // that state token. The If header as a whole therefore passes, but no valid token for
          // the lock was submitted, so 423 is expected instead of 412.
          request.setHeader("If", "("+"<"+lockTokenFromTest10+">"+") (Not <DAV:no-lock>)");
          response = requester.perform(request);
          checkResponseCode(response, 423);

          break;
        case 17:
          // Step 17 releases the office.zip lock with its token and expects 204. Step 22 later
          // reuses this dead token.
          Assert.assertTrue("lock not set in previous test", lockTokenFromTest12 != null);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
          request.setHeader("Lock-Token", "<"+lockTokenFromTest12+">");
          response = requester.perform(request);
          checkResponseCode(response, 204);
          break;
        case 18:
          // Step 18: office.zip is now unlocked, but its collection still holds the step 10 lock.
          // The DELETE's multistatus is compared with LOCK-014.txt.
          if (lockTokenFromTest10 != null) {
            request.setMethod("DELETE");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin/office.zip");
            checkMultistatus(null, "LOCK-014.txt");
          }
          break;
        case 19:
          {
            // Step 19 sends a PROPPATCH without an If header to the member of the locked
            // collection and compares the multistatus with LOCK-015.txt.
            request.setMethod("PROPPATCH");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/office.zip");
            checkMultistatus(WRONGPROPERTYUPDATE, "LOCK-015.txt");
          }
          break;
        case 20:
          // Step 20 sends a PROPPATCH to the locked collection with its own token, so the lock is
          // satisfied and the multistatus is compared with the step's file.
          if (lockTokenFromTest10 != null) {
            request.setMethod("PROPPATCH");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin");
            request.setHeader("If", "("+"<"+lockTokenFromTest10+">"+")");
            checkMultistatus(WRONGPROPERTYUPDATE, respfile);
          }
          break;
        case 21:
          // Step 21 sends the same PROPPATCH without a token, which the collection lock must
          // reject with 423.
          if (lockTokenFromTest10 != null) {
            request.setMethod("PROPPATCH");
            request.setHeader("Content-Type", "text/xml");
            request.setBody(WRONGPROPERTYUPDATE);
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin");
            response = requester.perform(request);
            checkResponseCode(response, 423);
          }
          break;
        case 22:
          // Step 22: the If header carries office.zip's token, released in step 17, so the
          // precondition fails with 412.
          request.setMethod("PROPPATCH");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(WRONGPROPERTYUPDATE);
          request.setHeader("If", "("+"<"+lockTokenFromTest12+">"+")");
          request.setURI(getLocalpart()+"/voll/ist%20was%20drin");
          response = requester.perform(request);
          checkResponseCode(response, 412);
          break;

        case 23:
          // Step 23: the COPY must return 201, so ANSIX.TXT must not exist beforehand. The copy is
          // then locked with the two-second timeout.
          request.setMethod("COPY");
          request.setURI(getLocalpart()+"/ANSI.TXT");
          request.setHeader("Destination", getBaseAndLocalpart()+"/ANSIX.TXT");
          response = requester.perform(request);
          checkResponseCode(response, 201);
          clear(request);
          request.setMethod("LOCK");
          request.setHeader("Timeout", TIMEOUT);
          request.setURI(getLocalpart()+"/ANSIX.TXT");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          checkResponseCode(response, 200);
          ansixToken = getLockToken(response);
          break;

        case 24:
          // Step 24 requests a second exclusive lock on ANSIX.TXT while the first is still alive
          // and expects 423.
          request.setMethod("LOCK");
          request.setHeader("Timeout", TIMEOUT);
          request.setURI(getLocalpart()+"/ANSIX.TXT");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          checkResponseCode(response, 423);
          break;

        case 25:
          // Step 25 refreshes the lock by sending an If header with the token and an empty byte
          // stream as body. The refresh restarts the two-second timeout.
          request.setMethod("LOCK");
          request.setHeader("If", "("+"<"+ansixToken+">"+")");
          request.setURI(getLocalpart()+"/ANSIX.TXT");
          request.setHeader("Timeout", TIMEOUT);
          request.setBody(new ByteArrayInputStream(new byte[0]));
          response = requester.perform(request);
          checkResponseCode(response, 200);
          break;

        case 26:
          // Step 26 deletes without a token while the refreshed lock is alive and expects 423.
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/ANSIX.TXT");
          response = requester.perform(request);
          checkResponseCode(response, 423);
          break;
        case 27:
          // Step 27 waits 2100 ms, more than the two-second timeout restarted in step 25, so the
          // lock has expired and a DELETE without a token removes the file with 204.
          Thread.sleep(2100);
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/ANSIX.TXT");
          response = requester.perform(request);
          checkResponseCode(response, 204);
          break;

        case 28:
          // Step 28: the lock-null lock was last refreshed in step 8 with the two-second timeout
          // and has expired. A 404, 204 or 423 answer is accepted.
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/leer/lock.null");
          response = requester.perform(request);
          checkResponseCode(response, 404, 204, 423);
          break;

        case 29:
          // Step 29's Timeout lists Infinite with Second-12345 as an alternative, and the server
          // picks one. Unicode.TXT is expected to be unlocked at this point so the lock returns
          // 200.
          request.setHeader("Timeout", "Infinite, Second-12345");
          request.setHeader("Depth", "0");
          request.setURI(getLocalpart() + "/Unicode.TXT");
          request.setHeader("Content-Type", "text/xml");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          checkResponseCode(response, 200);
          unicodeLock = getLockToken(response);
          break;


        case 30:
          // Steps 30 to 32 send UNLOCK without a Lock-Token header to an unlocked file, a locked
          // file and the locked collection. Each must answer 400 with the lock-token-present
          // precondition element.
          clear(request);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/Worddatei.doc");
          response = requester.perform(request);
          checkResponseCode(response, 400);
          checkErrorElement(response, DavConditions.N_SAP_lock_token_present);
          break;

        case 31:
          clear(request);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/Unicode.TXT");
          response = requester.perform(request);
          checkResponseCode(response, 400);
          checkErrorElement(response, DavConditions.N_SAP_lock_token_present);
          break;

        case 32:
          clear(request);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/voll/ist%20was%20drin");
          response = requester.perform(request);
          checkResponseCode(response, 400);
          checkErrorElement(response, DavConditions.N_SAP_lock_token_present);
          break;

        case 33:
          // Steps 33 and 34 present the collection's token to resources it does not lock and
          // expect 403 with the lock-token-matches precondition. Both are skipped when step 10
          // produced no token.
          if (lockTokenFromTest10 != null) {
            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart() + "/Worddatei.doc");
            request.setHeader("Lock-Token", "<"+lockTokenFromTest10+">");
            response = requester.perform(request);
            checkResponseCode(response, 403);
            checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
          }
          break;

        case 34:
          if (lockTokenFromTest10 != null) {
            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart() + "/Unicode.TXT");
            request.setHeader("Lock-Token", "<"+lockTokenFromTest10+">");
            response = requester.perform(request);
            checkResponseCode(response, 403);
            checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
          }
          break;

        case 35:
            // Step 35 is not guarded, because unicodeLock comes from step 29. The collection is
            // not locked by that token, so 403 is expected.
            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin");
            request.setHeader("Lock-Token", "<"+unicodeLock+">");
            response = requester.perform(request);
            checkResponseCode(response, 403);
            checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
          break;

        case 36:
          clear(request);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/Worddatei.doc");
          request.setHeader("Lock-Token", "<"+unicodeLock+">");
          response = requester.perform(request);
          checkResponseCode(response, 403);
          checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
          break;

        case 37:
          // Step 37 releases the Unicode.TXT lock with 204. Step 38 repeats the same UNLOCK, and
          // since that lock is gone it expects 403.
          clear(request);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/Unicode.TXT");
          request.setHeader("Lock-Token", "<"+unicodeLock+">");
          response = requester.perform(request);
          checkResponseCode(response, 204);
          break;

        case 38:
          clear(request);
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart() + "/Unicode.TXT");
          request.setHeader("Lock-Token", "<"+unicodeLock+">");
          response = requester.perform(request);
          checkResponseCode(response, 403);
          checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
          break;

        case 39:
          // Step 39 releases the collection lock with 204. Step 40 repeats it with Content-Length
          // 0 and expects 403, because the token no longer names a lock.
          if (lockTokenFromTest10 != null) {
            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin");
            request.setHeader("Lock-Token", "<"+lockTokenFromTest10+">");
            response = requester.perform(request);
            checkResponseCode(response, 204);
          }
          break;

        case 40:
          if (lockTokenFromTest10 != null) {
            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin");
            request.setHeader("Lock-Token", "<"+lockTokenFromTest10+">");
            request.setContentLength(0);
            response = requester.perform(request);
            checkResponseCode(response, 403);
            checkErrorElement(response, DavConditions.N_SAP_lock_token_matches);
          }
          break;

        case 41:
          // Step 41 unlocks ANSIX.TXT, which step 27 deleted, using its expired token. A 404 is
          // accepted. On a 403 the file is deleted here and must answer 204.
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart()+"/ANSIX.TXT");
          request.setHeader("Lock-Token", "<"+ansixToken+">");
          request.setContentLength(0);
          response = requester.perform(request);
          checkResponseCode(response, 404, 403);
          if (response.getStatus() == 403) {
            clear(request);
            request.setMethod("DELETE");
            request.setURI(getLocalpart()+"/ANSIX.TXT");
            response = requester.perform(request);
            checkResponseCode(response, 204);
          }
          break;

        case 42:
          // Step 42 unlocks the expired lock-null resource and accepts 404, 204 or 403.
          request.setMethod("UNLOCK");
          request.setURI(getLocalpart()+"/leer/lock.null");
          request.setHeader("Lock-Token", "<"+lockNullToken+">");
          request.setContentLength(0);
          response = requester.perform(request);
          checkResponseCode(response, 404, 204, 403);
          break;

        case 43:
          // Step 43's tagged list names lock.null by its absolute URL with the expired token.
          // Either the resource is gone (404) or the stale token makes the If header fail (412).
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/leer/lock.null");
          request.setHeader("If","<"+
                            getBaseAndLocalpart()+"/leer/lock.null"+
                            ">(<"+lockNullToken+">)");
                            response = requester.perform(request);
                            checkResponseCode(response, 404, 412);
          break;

        case 44:
          // Step 44 repeats the DELETE without any If header and accepts the same 404 or 412.
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/leer/lock.null");
          response = requester.perform(request);
          checkResponseCode(response, 404, 412);
          break;

        case 45:
          // Step 45 creates "unwichtig" with an empty PUT and requires 201, so it must not exist
          // before this step.
          request.setMethod("PUT");
          request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
          response = requester.perform(request);
          checkResponseCode(response, 201);
          break;

        case 46:
          // Step 46 locks the new resource. Its token replaces the old ANSIX.TXT token in
          // ansixToken.
          request.setMethod("LOCK");
          request.setHeader("Timeout", TIMEOUT);
          request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
          request.setHeader("Content-Type", "text/xml");
          request.setHeader("Depth", "0");
          request.setBody(makeLockInfo(null));
          request.expectsResponseDocument(true);
          response = requester.perform(request);
          checkResponseCode(response, 200);
          ansixToken = getLockToken(response);
          break;

        case 47:
          // Step 47's tagged list uses the path from getLocalpart(), without scheme or host, as
          // the resource tag. The DELETE must succeed with 204.
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
          request.setHeader("If",
                            "<"+ getLocalpart() + "/voll/ist%20was%20drin/unwichtig"+
                            ">(<"+ansixToken+">)");
                            response = requester.perform(request);
                            checkResponseCode(response, 204);
          break;

        case 48:
          {
            // Step 48 recreates the resource deleted in step 47. Its lock names the logged-in user
            // id as owner, and checkStatusAndBody compares the response body with the step's file.
            // The resource is then deleted again with its token.
            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("LOCK");
            request.setHeader("Depth", "0");
            request.setHeader("Timeout", "Second-10");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin/unwichtig");
            response = checkStatusAndBody(200, makeLockInfo(m_userid), respfile);
            ansixToken = getLockToken(response);
            clear(request);
            request.setMethod("DELETE");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
            request.setHeader("If",
                              "<"+ getLocalpart() + "/voll/ist%20was%20drin/unwichtig"+
                              ">(<"+ansixToken+">)");
                              response = requester.perform(request);
                              checkResponseCode(response, 204);
          }
          break;

        case 49:
          {
            // Step 49 does the same with an owner containing an embedded element. This is possible
            // only because makeLockInfo inserts the owner text unescaped.
            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("LOCK");
            request.setHeader("Depth", "0");
            request.setHeader("Timeout", "Second-10");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin/unwichtig");
            response = checkStatusAndBody(200, makeLockInfo("foo<embedded xmlns='xml'/>bar"), respfile);
            ansixToken = getLockToken(response);
            clear(request);
            request.setMethod("DELETE");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
            request.setHeader("If",
                              "<"+ getLocalpart() + "/voll/ist%20was%20drin/unwichtig"+
                              ">(<"+ansixToken+">)");
                              response = requester.perform(request);
                              checkResponseCode(response, 204);
          }
          break;

        case 50:
          {
            // Step 50 recreates and locks the resource, then reads the token from the lock-token
            // header rather than the body.
            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("LOCK");
            request.setHeader("Depth", "0");
            request.setHeader("Timeout", "Second-10");
            request.setURI(getLocalpart() + "/voll/ist%20was%20drin/unwichtig");
            request.setBody(makeLockInfo("foo<embedded xmlns='xml'/>bar"));
            response = requester.perform(request);
            checkResponseCode(response, 200);
            String lt = response.getHeader("lock-token");
            Assert.assertTrue("locktoken null", lt != null);

            clear(request);
            request.setMethod("MOVE");
            request.setURI(getLocalpart()+"/voll/ist%20was%20drin/unwichtig");
            request.setHeader("Destination", getBaseAndLocalpart()+"/123");
            request.setHeader("If",
                        "<"+ getLocalpart() + "/voll/ist%20was%20drin/unwichtig"+">("+lt+")"
                        );
            response = requester.perform(request);
            checkResponseCode(response, 201);

            // After the MOVE, a PUT to /123 without any token must return 200, so no lock may
            // follow the resource to its new name.
            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart()+"/123");
            response = requester.perform(request);
            checkResponseCode(response, 200);
            clear(request);
            request.setMethod("DELETE");
            request.setURI(getLocalpart()+"/123");
            response = requester.perform(request);
            checkResponseCode(response, 204);
          }
          break;

        case 51:
          {
            // Step 50 moved the resource away, so the LOCK here creates it again and must answer
            // 201.
            String res = getLocalpart() + "/voll/ist%20was%20drin/unwichtig";

            clear(request);
            request.setMethod("LOCK");
            request.setHeader("Depth", "0");
            request.setHeader("Timeout", "Second-10");
            request.setURI(res);
            request.setBody(makeLockInfo(null));
            response = requester.perform(request);
            checkResponseCode(response, 201);
            String lt = getLockToken(response);

            // The resource is registered for cleanup right after the lock succeeds. If a later
            // check fails, the final step still removes it using the token.
            cleanupList.add(new DelItem(res, lt));

            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(res);
            request.setHeader("Lock-Token", "<"+lt+">");
            // The UNLOCK goes through requester2, the second user, who does not own the lock, so
            // 403 is expected. The owner then deletes the resource with the token.
            response = requester2.perform(request);
            checkResponseCode(response, 403);

            clear(request);
            request.setMethod("DELETE");
            request.setHeader("If", "("+"<"+lt+">"+")");
            request.setURI(res);
            response = requester.perform(request);
            checkResponseCode(response, 204);
          }
          break;

        case 52:
          {
            clear(request);
            // Step 52: /lockmove/x does not exist, so the LOCK creates it with 201.
            request.setMethod("MKCOL");
            request.setURI(getLocalpart()+"/lockmove");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("LOCK");
            request.setURI(getLocalpart()+"/lockmove/x");
            request.setBody(makeLockInfo(null));
            response = requester.perform(request);
            checkResponseCode(response, 201);
            String lt = getLockToken(response);
            // Names from both before and after the MOVE are registered, because a failed check may
            // leave either set in place. Entries are added children first, so the cleanup deletes
            // members before their collections.
            cleanupList.add(new DelItem(getLocalpart()+"/lockmove/x",lt));
            cleanupList.add(new DelItem(getLocalpart()+"/lockmove",null));
            cleanupList.add(new DelItem(getLocalpart()+"/lockmovex/x",lt));
            cleanupList.add(new DelItem(getLocalpart()+"/lockmovex",null));

            clear(request);
            request.setMethod("MOVE");
            request.setURI(getLocalpart()+"/lockmove");
            request.setHeader("destination", getBaseAndLocalpart()+"/lockmovex");
            // This tag is built from getBase() and getLocalpart(), so it is an absolute URL.
            request.setHeader("If", "<"+getBase()+getLocalpart()+"/lockmove/x"+">"+"(<"+lt+">)");
            response = requester.perform(request);
            checkResponseCode(response, 201, 204);

            clear(request);
            request.setMethod("DELETE");
            // After the move, /lockmovex/x is deleted without a token and 201 or 204 is required,
            // so the lock must not have moved with the collection.
            request.setURI(getLocalpart()+"/lockmovex/x");
            response = requester.perform(request);
            checkResponseCode(response, 201, 204);
          }
          break;

        case 53:
          {
            // Step 53 builds /lock1 with member bar and locks the collection with default depth. A
            // 501 means the server refused that lock. In that case /lock1 is registered for
            // cleanup and the break leaves the switch, skipping the rest of the step.
            clear(request);
            request.setMethod("MKCOL");
            request.setURI(getLocalpart()+"/lock1");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart()+"/lock1/bar");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("LOCK");
            request.setURI(getLocalpart()+"/lock1");
            request.setBody(makeLockInfo(null));
            response = requester.perform(request);
            checkResponseCode(response, 200, 501);
            if (response.getStatus() == 501) {
              cleanupList.add(new DelItem(getLocalpart()+"/lock1",null));
              break;
            }
            String lt = getLockToken(response);

            clear(request);
            request.setMethod("MKCOL");
            // /lock12 begins with the same characters as /lock1, and its member gets its own lock.
            request.setURI(getLocalpart()+"/lock12");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("PUT");
            request.setURI(getLocalpart()+"/lock12/bar");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            clear(request);
            request.setMethod("LOCK");
            request.setURI(getLocalpart()+"/lock12/bar");
            request.setBody(makeLockInfo(null));
            response = requester.perform(request);
            checkResponseCode(response, 200);
            String lt2 = getLockToken(response);

            // Only now are the three resources registered, so that the token from each lock is
            // available for the cleanup.
            cleanupList.add(new DelItem(getLocalpart()+"/lock1",lt));
            cleanupList.add(new DelItem(getLocalpart()+"/lock12/bar", lt2));
            cleanupList.add(new DelItem(getLocalpart()+"/lock12",null));

            clear(request);
            request.setMethod("DELETE");
            request.setURI(getLocalpart()+"/lock1");
            request.setHeader("If", "("+"<"+lt+">"+")");
            response = requester.perform(request);
            checkResponseCode(response, 204);

            // /lock1 and its lock have just been deleted. The HEAD with lt2 must still return 200
            // and the UNLOCK must return 204, so the lock on /lock12/bar has to survive the
            // removal at the similarly named path.
            clear(request);
            request.setMethod("HEAD");
            request.setURI(getLocalpart()+"/lock12/bar");
            request.setHeader("If", "("+"<"+lt2+">"+")");
            response = requester.perform(request);
            checkResponseCode(response, 200);

            clear(request);
            request.setMethod("UNLOCK");
            request.setURI(getLocalpart()+"/lock12/bar");
            request.setHeader("Lock-Token", "<"+lt2+">");
            response = requester.perform(request);
            checkResponseCode(response, 204);

            clear(request);
            request.setMethod("DELETE");
            request.setURI(getLocalpart()+"/lock12");
            response = requester.perform(request);
            checkResponseCode(response, 204);
          }
          break;

          default:

          // The cleanup step deletes every registered resource in insertion order with its token,
          // or with null where none was recorded.
          for (Iterator it = cleanupList.iterator(); it.hasNext();) {
            DelItem di = (DelItem)it.next();
            safeDelete(di.uri, di.locktoken);
          }
          clear(request);
          // The office.backup copy from step 0 is moved back over office.zip with Overwrite T. 204
          // is expected, so office.zip must still exist when this runs.
          request.setMethod("MOVE");
          request.setURI(getLocalpart()+"/office.backup");
          request.setHeader("Destination", getBaseAndLocalpart()+"/voll/ist%20was%20drin/office.zip");
          request.setHeader("Overwrite", "T");
          response = requester.perform(request);
          checkResponseCode(response, 204);
      }

    }
    catch (Exception ex) {
      // The trace goes to stderr and into the failure message, so it is visible whichever output
      // the runner shows.
      ex.printStackTrace(System.err);
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }

  /**
   * Pairs a URI with the lock token needed to delete it, or null when none is needed. Entries live
   * in the static cleanupList so the cleanup step can reach those added by earlier instances.
   */
  public class DelItem {
    String uri;
    String locktoken;
    public DelItem (String uri, String locktoken) {
      this.uri = uri;
      this.locktoken = locktoken;
    }
  }
}
