/*
 * Checks the server's reply to a request carrying the X-Features header. Only case 1 sends
 * anything. It does a GET on the local root with X-Features set to 42 and asserts that the
 * response header equals "145, ctxmnu" exactly. Cases 0 and 2 send no request, and case 0 only
 * logs the identifier.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class XythosClientTest extends TestMember {
  private static final String[] desc = {
    "00 XY (setup)", 
    "01 XY server ident", 
    "   XY cleanup"};

  /**
   * Three descriptions, so the runner creates instances 0, 1 and 2.
   */
  public static final int NrOfTests = desc.length;

  public XythosClientTest(Integer nr) {
    super(nr, desc[nr.intValue()]);
  }

  protected void runTest() {
    if (nr==0) logIdentifier("XY");
    try {
      clear(request);
      switch (nr) {
      case 1: // get headers: features
        {
          request.setMethod("GET");
          request.setURI(getLocalpart());
          request.setHeader("X-Features", "42");
          IResponse resp = requester.perform(request);
          String feat = resp.getHeader("X-Features");
          // A missing header makes feat null, and the equality assertion then fails.
          Assert.assertEquals("X-Features response header","145, ctxmnu", feat);
        }
        break;
      }
    } catch (Exception ex) {
      // Exceptions become a JUnit failure carrying the stack trace text.
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }
}
