/*
 * Sends POST requests to the test collection, a subcollection, an unknown file and a document, and
 * expects each to be rejected; the number given to the constructor picks both the description and
 * the case that runTest runs.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class PostTest extends TestMember
{
  // test inventory
  private static final String[] desc = {
    "00 POST with improper URI",
    "01 POST with collection",
    "02 POST with unknown file",
    "03 POST for Worddatei.doc"
  };

  /** the number of tests in this test class */
  public static int NrOfTests = desc.length;

  /**
   * the constructor just calls super's.
   */
	public PostTest(Integer nr)
  {
    // The number indexes desc, so it must be 0 to 3; anything else throws
    // ArrayIndexOutOfBoundsException before the test exists.
    super(nr, desc[nr.intValue()]);
	}

	/** method to perform the test */
  protected void runTest()
  {
    // Only the first case logs the method name, so the identifier appears once per run of this
    // class.
    if (nr == 0)logIdentifier("POST");
    try {
      IResponse response;
      clear(request);
      request.setMethod("POST");
      switch (nr) {
        case 0:
          request.setURI(getLocalpart());
          response = requester.perform(request);
          // Success codes fail the check; only a 400 or 415 rejection passes.
          checkResponseCode(response, 400, 415);
          break;
        case 1:
          request.setURI(getLocalpart() + "/voll");
          response = requester.perform(request);
          checkResponseCode(response, 400, 415);
          break;
        case 2:
          request.setURI(getLocalpart() + "/abc.xyz");
          response = requester.perform(request);
          // A missing file may also report 404, so that code is allowed here as well.
          checkResponseCode(response, 400, 404, 415);
          break;
        case 3:
          request.setURI(getLocalpart() + "/Worddatei.doc");
          response = requester.perform(request);
          checkResponseCode(response, 400, 415);
          break;
      }
    } catch(Exception ex) {
      // Any exception becomes a test failure whose message holds the full stack trace.
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }
}
