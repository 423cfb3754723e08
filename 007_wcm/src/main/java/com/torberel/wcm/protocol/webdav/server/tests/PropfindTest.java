/*
 * Runs numbered PROPFIND checks against the test collection; the constructor's number selects both
 * the description and the switch case. Most cases reset the shared request, set method, URI, Depth
 * and body, and compare the 207 multistatus with an expected-response file named after the test
 * number. Cases whose depth can be infinite also accept a 403 that carries the depth-infinity
 * error element. Other cases cover unknown extension elements, single properties, PROPFIND against
 * HEAD content types, the parent collection, and malformed or invalid bodies.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class PropfindTest extends TestMember
{
  // test inventory
  private static final String[] desc = {
    "00 PROPFIND with allprop",
    "01 PROPFIND with allprop and depth 0",
    "02 PROPFIND with allprop and depth 1",
    "03 PROPFIND with allprop and depth infinity",
    "04 PROPFIND with propname",
    "05 PROPFIND with propname and depth 0",
    "06 PROPFIND with propname and depth 1",
    "07 PROPFIND with propname and depth infinity",
    "08 PROPFIND with prop",
    "09 PROPFIND with prop and depth 0",
    "10 PROPFIND with prop and depth 1",
    "11 PROPFIND with prop and depth infinity",
    "12 PROPFIND with legal but unknown extension elements",
    "13 PROPFIND supportedlock",
    "14 PROPFIND getcontentlanguage",
    "15 PROPFIND/HEAD getcontenttype",
    "16 PROPFIND parent WebDAV namespace?",
    "17 PROPFIND non-wellformed request body",
    "18 PROPFIND invalid request body",
    // --------------------------------------
    "   PROPFIND clean up"
  };

  /** the number of tests in this test class */
  public static int NrOfTests = desc.length;

  /**
   * the constructor just calls super's.
   */
  public PropfindTest(Integer nr)
  {
    // The number must index desc; NrOfTests counts every entry, including the final clean-up line,
    // which has no case in runTest and so sends no request.
    super(nr, desc[nr.intValue()]);
  }

  /**
   * One union of paths that selects the listed properties inside every propstat/prop of every
   * multistatus response. Some branches use local-name() so they match whatever namespace the
   * element has. This path is handed to the response comparisons in the cases that pass it.
   */
  private static final DomPath DP_unwanted = new DomPath(
      "/*/*/D:propstat/D:prop/D:acl | " +
      "/*/*/D:propstat/D:prop/D:acl-semantics | " +
      "/*/*/D:propstat/D:prop/D:acl-restrictions | " +
      "/*/*/D:propstat/D:prop/D:supported-privilege-set | " +
      "/*/*/D:propstat/D:prop/D:current-user-privilege-set | " +
      "/*/*/D:propstat/D:prop/D:principal-collection-set| " +
      "/*/*/D:propstat/D:prop/D:owner | " +
      "/*/*/D:propstat/D:prop/D:displayname | " +
      "/*/*/D:propstat/D:prop/D:getcontentlanguage| " +
      "/*/*/D:propstat/D:prop/D:supportedlock | " +
      "/*/*/D:propstat/D:prop/D:inherited-acl-set | " +
      "/*/*/D:propstat/D:prop/*[local-name()='property-displayname-set']| " +
      "/*/*/D:propstat/D:prop/D:version-history-collection-set | " +
      "/*/*/D:propstat/D:prop/D:workspace-collection-set| " +
      "/*/*/D:propstat/D:prop/D:workspace | " +
      "/*/*/D:propstat/D:prop/D:resource-id | " +
      "/*/*/D:propstat/D:prop/D:parent-set| " +
      "/*/*/D:propstat/D:prop/D:orderingtype | " +
      "/*/*/D:propstat/D:prop/D:ordering-type | " +
      "/*/*/D:propstat/D:prop/D:getetag| " +
      "/*/*/D:propstat/D:prop/D:group | " +
      "/*/*/D:propstat/D:prop/D:creationdate | " +
      "/*/*/D:propstat/D:prop/*[local-name()='appproperties']| " +
      "/*/*/D:propstat/D:prop/*[local-name()='personalized-appproperties']| " +
      "/*/*/D:propstat/D:prop/*[local-name()='repository']| " +
      "/*/*/D:propstat/D:prop/D:source"
      , DomPath.DEFAULT_NAMESPACE_BINDINGS);

  protected void runTest()
  {
    // The method name is logged only for the first case, so it appears once per run of the class.
    if (nr == 0)logIdentifier("PROPFIND");
    String allprops = "<propfind xmlns='DAV:'><allprop /></propfind>";
    String propname = "<propfind xmlns='DAV:'><propname /></propfind>";
    String prop     = "<propfind xmlns='DAV:'><prop><resourcetype /><wrxrxrxyzr xmlns='wlwmx:'/></prop></propfind>";
    try {
      // Each case reads its own expected file, named from the test number, so numbering must stay
      // in step with the files.
      String respfile = "PROPFIND-" + THREEDIGITS.format(nr) + ".txt";
      IResponse response;
      switch (nr) {
        case 0:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setBody("<propfind xmlns='DAV:'><allprop /></propfind>");
          response = requester.perform(request);
          // Depth-infinity PROPFIND may be refused. A 207 is compared with the expected file,
          // while a 403 must carry the depth-infinity error condition instead.
          checkResponseCode(response, 207, 403);
          if (response.getStatus() == 207)
            checkResponseDocument(response, respfile, DP_unwanted);
          else checkErrorElement(response, DavConditions.N_SAP_depth_infinity_allowed);
          break;
        case 1:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "0");
          // Unlike cases 0 and 3, the body goes to checkMultistatus together with the expected
          // file and filter, and no 403 alternative is coded here.
          checkMultistatus("<propfind xmlns='DAV:'><allprop /></propfind>", respfile, DP_unwanted);
          break;
        case 2:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          // Depth 1 includes the collection's members, so the expected file also covers them.
          checkMultistatus("<propfind xmlns='DAV:'><allprop /></propfind>", respfile, DP_unwanted);
          break;
        case 3:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "infinity");
          request.setBody("<propfind xmlns='DAV:'><allprop /></propfind>");
          response = requester.perform(request);
          checkResponseCode(response, 207, 403);
          if (response.getStatus() == 207)
            checkResponseDocument(response, respfile, DP_unwanted);
          else checkErrorElement(response, DavConditions.N_SAP_depth_infinity_allowed);
          break;
        case 4:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          // With no Depth header the request may be refused like an infinity request, hence the
          // same 207-or-403 handling below.
          request.removeHeader("Depth"); // back to default infinity
          request.setBody("<propfind xmlns='DAV:'><propname /></propfind>");
          response = requester.perform(request);
          checkResponseCode(response, 207, 403);
          if (response.getStatus() == 207)
            checkResponseDocument(response, respfile, DP_unwanted);
          else checkErrorElement(response, DavConditions.N_SAP_depth_infinity_allowed);
          break;
        case 5:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "0");
          checkMultistatus("<propfind xmlns='DAV:'><propname /></propfind>", respfile, DP_unwanted);
          break;
        case 6:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          checkMultistatus("<propfind xmlns='DAV:'><propname /></propfind>", respfile, DP_unwanted);
          break;
        case 7:
          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("translate", "f");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "infinity");
          // Same shape as case 3, but with propname, which asks for names only, so the expected
          // file differs.
          request.setBody("<propfind xmlns='DAV:'><propname /></propfind>");
          response = requester.perform(request);
          checkResponseCode(response, 207, 403);
          if (response.getStatus() == 207)
            checkResponseDocument(response, respfile, DP_unwanted);
          else checkErrorElement(response, DavConditions.N_SAP_depth_infinity_allowed);
          break;
        case 8:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          // No Depth header is set here, so this also allows the 403 depth-infinity outcome. It
          // asks for resourcetype plus an element from another namespace that the server will not
          // know, and the response is compared with no filter.
          request.setBody("<propfind xmlns='DAV:'><prop><resourcetype /><wrxrxrxyzr xmlns='wlwmx:'/></prop></propfind>");
          response = requester.perform(request);
          checkResponseCode(response, 207, 403);
          if (response.getStatus() == 207)
            checkResponseDocument(response, respfile, null);
          else checkErrorElement(response, DavConditions.N_SAP_depth_infinity_allowed);
          break;
        case 9:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "0");
          // This overload of checkMultistatus takes no filter argument; the body is the same
          // named-property request as case 8.
          checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype /><wrxrxrxyzr xmlns='wlwmx:'/></prop></propfind>", respfile);
          break;
        case 10:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype /><wrxrxrxyzr xmlns='wlwmx:'/></prop></propfind>", respfile);
          break;
        case 11:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "infinity");
          request.setBody("<propfind xmlns='DAV:'><prop><resourcetype /><wrxrxrxyzr xmlns='wlwmx:'/></prop></propfind>");
          response = requester.perform(request);
          checkResponseCode(response, 207, 403);
          if (response.getStatus() == 207)
            checkResponseDocument(response, respfile, DP_unwanted);
          else checkErrorElement(response, DavConditions.N_SAP_depth_infinity_allowed);
          break;
        case 12:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          // An unknown element in the DAV: namespace next to prop must be ignored, so the request
          // still has to succeed with 207.
          request.setBody("<propfind xmlns='DAV:'><whoAmI /><prop><resourcetype/></prop></propfind>");
          response = requester.perform(request);
          Assert.assertTrue(response.getStatus() == 207);
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          // The same check again, with the unknown element in a foreign namespace.
          request.setBody("<propfind xmlns='DAV:'><whoAmI xmlns='xyz:' /><prop><resourcetype/></prop></propfind>");
          response = requester.perform(request);
          Assert.assertTrue(response.getStatus() == 207);
          break;
        case 13:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          // The result is compared with no filter, because supportedlock is the property under
          // test even though DP_unwanted lists it.
          checkMultistatus("<propfind xmlns='DAV:'><prop><supportedlock /></prop></propfind>", respfile, null);
          break;
        case 14:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "1");
          // getcontentlanguage is also in DP_unwanted, so null is passed here so that the property
          // itself is compared.
          checkMultistatus("<propfind xmlns='DAV:'>" +
            "<prop><getcontentlanguage /></prop></propfind>", respfile, null);
          break;
        case 15:
          // query the actual content type info using PROPFIND
          Element getcontenttype = getProperty(getLocalpart() + "/UTF8.TXT", Consts.N_getcontenttype);
          Assert.assertTrue(getcontenttype != null);
          String propfindContentType = DomElement.getText(getcontenttype);
          // query the actual content type info using HEAD
          clear(request);
          request.setMethod("HEAD");
          request.setURI(getLocalpart() + "/UTF8.TXT");
          response = requester.perform(request);
          checkResponseCode(response, 200);
          String headContentType = response.getHeader("content-type");
          // Whether the server kept a charset is judged only by the PROPFIND value containing
          // "charset=", and it is logged as a comment.
          boolean encodingPreserved = (propfindContentType.indexOf("charset=") >= 0);
          logComment("putPreservesCharset:" + encodingPreserved);
          // Both raw header values are wrapped in Content so that media type and encoding can be
          // asserted separately; the size argument is not used by these checks.
          Content pct = new Content(null, propfindContentType, 0L);
          Content hct = new Content(null, headContentType, 0L);
          String expected = "text/plain";
          // Both sources must report text/plain, whatever parameters follow it.
          Assert.assertTrue("was: '" + hct.getContentType() + "', should be '" + expected + "'", expected.equals(hct.getContentType()));
          Assert.assertTrue("was: '" + pct.getContentType() + "', should be '" + expected + "'", expected.equals(pct.getContentType()));
          // The encoding is only required to be UTF-8 when a charset was found in the PROPFIND
          // value; otherwise the encoding is not checked.
          if (encodingPreserved) {
            expected = "UTF-8";
            Assert.assertTrue("was: '" + hct.getEncoding() + "', should be '" + expected + "'", expected.equals(hct.getEncoding()));
            Assert.assertTrue("was: '" + pct.getEncoding() + "', should be '" + expected + "'", expected.equals(pct.getEncoding()));
          }
          break;
        case 16:
          clear(request);
          request.setMethod("PROPFIND");
          // Asks for the parent of the test collection, which may or may not be a WebDAV
          // collection.
          request.setURI(getLocalpart() + "/..");
          request.setHeader("Depth", "1");
          request.setBody("<propfind xmlns='DAV:'><prop><resourcetype /></prop></propfind>");
          response = requester.perform(request);
          // Any status other than 207 is not a failure; it is only logged as the parent not being
          // WebDAV.
          if (response.getStatus() == 207) {
            // The hrefs must include the test collection's path with a trailing slash, e.g.
            // getLocalpart() + "/", so a form without the slash would fail the check.
            List hrefs = getHrefsFromMultistatus(response.getDocument());
            Assert.assertTrue("if parent collection is a WebDAV collection, " +
              "ensure it contains the test collection", hrefs.contains(getLocalpart() + "/"));
          } else {
            logComment("dav-parent:false");
          }
          break;
        case 17:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "0");
          // The attribute has no value, so the body is not well-formed XML and must be rejected
          // with 400 and the well-formedness condition.
          request.setBody("<propfind foo xmlns='DAV:'></propfind>");
          response = requester.perform(request);
          checkStatusAndErrorElement(response, 400, DavConditions.N_SAP_request_body_wellformed);
          break;
        case 18:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader("Depth", "0");
          // Well-formed but empty, with no allprop, propname or prop child, this must yield 422
          // and the validity condition.
          request.setBody("<propfind xmlns='DAV:'></propfind>");
          response = requester.perform(request);
          checkStatusAndErrorElement(response, 422, DavConditions.N_SAP_request_body_valid);
          break;
      }
    } catch(Exception ex) {
      // The trace goes to standard error and also into the failure message, so it shows up in both
      // the console and the test report.
      ex.printStackTrace(System.err);
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }
}
