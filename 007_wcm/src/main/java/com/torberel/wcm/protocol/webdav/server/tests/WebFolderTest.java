/*
 * Drives a numbered sequence of WebDAV requests against one container on the server under test,
 * checking how internal links behave under PROPFIND, COPY, MOVE and DELETE. Each instance runs the
 * single case picked by its number. Cases 0 and 1 build a folder, a file and a link to each. Cases
 * 2 to 12 work on those links in three ways: plain, with an empty Apply-To-Redirect-Ref header, or
 * with the web folder User-Agent header. The last number deletes the container. Later cases use
 * resources that earlier cases create or leave in place, so the cases only pass when run in
 * ascending order against the same server.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Each case shares the request, requester and check helpers inherited from TestMember; a case
 * resets the request with clear before building each new call.
 */
public class WebFolderTest extends TestMember {
  /**
   * Holds one description per case, and its length fixes how many cases exist: 14 entries, so
   * numbers 0 to 13, with 13 falling to the cleanup branch.
   */
  private static final String[] desc = {
    "00 WF setup (plain resources)",
    "01 WF setup (internal links)",
    "02 WF test namespace",
    "03 WF test namespace (webfolder user agent header)",
    "04 WF copy link",
    "05 WF copy link (apply-to-redirect-ref)",
    "06 WF copy link (webfolder user agent header)",
    "07 WF move link",
    "08 WF move link (apply-to-redirect-ref)",
    "09 WF move link (webfolder user agent header)",
    "10 WF delete link",
    "11 WF delete link (apply-to-redirect-ref)",
    "12 WF delete link (webfolder user agent header)",
    "   WF cleanup"};


  /**
   * Sent as User-Agent in cases 3, 6, 9 and 12, where the expected answers differ from the plain
   * cases, for example 201 instead of 302 for COPY of a link.
   */
  private static String userAgent = "Microsoft Data Access Internet Publishing Provider DAV";

  /**
   * Builds an empty self-closing XML element from the local name and namespace URI of
   * Consts.N_SAP_internal_link. It is placed inside resourcetype in the MKRESOURCE bodies so that
   * the new resource is created as an internal link.
   */
  private static String ELEMENT_internal_link =
    new StringBuffer().append("<").append(Consts.N_SAP_internal_link.getLocalName())
    .append(" xmlns='").append(Consts.N_SAP_internal_link.getNamespaceUri())
    .append("'/>").toString();

  /**
   * Tells the test runner how many instances to create, one per description.
   */
  public static int NrOfTests = desc.length;

  /**
   * A number outside 0 to 13 makes the desc lookup throw ArrayIndexOutOfBoundsException before any
   * request is sent.
   */
  public WebFolderTest(Integer nr) {
    super(nr, desc[nr.intValue()]);
  }

  protected void runTest() {
    if (nr==0) logIdentifier("WF");
    String container = "/ms-webfolder-tests";
    // The number is part of the expected-response file name, so cases 2, 3, 6 and 9 each compare
    // against their own stored document.
    String respfile = "WEBFOLDER-"+THREEDIGITS.format(nr)+".txt";
    try {
      IResponse resp;

      switch (nr) {
      case 0: // setup

        clear(request);
        request.setMethod("MKCOL");
        request.setURI(getLocalpart()+container);
        resp = requester.perform(request);
        checkResponseCode(resp,201); // created

        clear(request);
        request.setMethod("MKCOL");
        request.setURI(getLocalpart()+container+"/folder");
        resp = requester.perform(request);

        checkResponseCode(resp,201); // created

        clear(request);
        request.setMethod("PUT");
        request.setURI(getLocalpart()+container+"/file");
        request.setBody("test content");
        resp = requester.perform(request);
        checkResponseCode(resp,201); // created
        break;

      case 1: // setup/links

        clear(request);
        // Each link's reftarget href points at a resource created in case 0, so case 0 must have
        // succeeded first.
        request.setMethod("MKRESOURCE");
        request.setURI(getLocalpart()+container+"/collection-link");
        request.setBody("<propertyupdate xmlns='DAV:'><set><prop>"+
            "<resourcetype>"+ELEMENT_internal_link+"</resourcetype>"+
            "<reftarget><href>"+getLocalpart()+container+"/folder"+
            "</href></reftarget>"+
            "</prop>"+
            "</set></propertyupdate>");
        resp = requester.perform(request);
        checkResponseCode(resp,201); // created

        clear(request);
        request.setMethod("MKRESOURCE");
        request.setURI(getLocalpart()+container+"/file-link");
        request.setBody("<propertyupdate xmlns='DAV:'><set><prop>"+
            "<resourcetype>"+ELEMENT_internal_link+"</resourcetype>"+
            "<reftarget><href>"+getLocalpart()+container+"/file"+
            "</href></reftarget>"+
            "</prop>"+
            "</set></propertyupdate>");
        resp = requester.perform(request);
        checkResponseCode(resp,201); // created
        break;

      // Lists the container and its children with only getcontentlength, so the stored document
      // shows how links appear in a listing without the web folder header.
      case 2: // get props refs/depth 1
        clear(request);
        request.setMethod("PROPFIND");
        request.setHeader("Depth","1");
        request.setURI(getLocalpart()+container);
        request.setBody("<propfind xmlns='DAV:'>"+
            "<prop>"+
            "<getcontentlength/>"+
            "</prop></propfind>");
        resp = requester.perform(request);
        checkResponseCode(resp, 207); // multi
        checkResponseDocument(resp, respfile, null);
        break;

      case 3: // get props refs/depth 1 ua

        clear(request);
        request.setMethod("PROPFIND");
        request.setHeader("Depth","1");
        // Same request as case 2 plus the web folder User-Agent, so any difference from case 2
        // lies in the second stored document.
        request.setHeader("User-Agent",userAgent);
        request.setURI(getLocalpart()+container);
        request.setBody("<propfind xmlns='DAV:'>"+
            "<prop>"+
            "<getcontentlength/>"+
            "</prop></propfind>");
        resp = requester.perform(request);
        checkResponseCode(resp, 207); // multi
        checkResponseDocument(resp, respfile, null);
        break;

        // -----------------------------------------------------------------------

        case 4: // copy link

          clear(request);
          request.setMethod("COPY");
          request.setURI(getLocalpart()+container+"/file-link");
          request.setHeader("Destination",getLocalpart()+container+"/copy-of-file-link");
          resp = requester.perform(request);
          // Without either header the server does not copy the link; it answers 302 and the test
          // only checks that a Location header is present.
          checkResponseCode(resp,302); // redirect
          Assert.assertTrue(resp.getHeader("Location") != null);
          break;

        case 5: // copy link (apply)

          clear(request);
          request.setMethod("COPY");
          request.setURI(getLocalpart()+container+"/file-link");
          request.setHeader("Destination",getLocalpart()+container+"/copy-of-file-link");
          // The empty Apply-To-Redirect-Ref header makes the COPY act on the link itself, so 201
          // is expected and copy-of-file-link is created for case 8.
          request.setHeader("Apply-To-Redirect-Ref","");
          resp = requester.perform(request);
          checkResponseCode(resp,201); // created


          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("Depth","0");
          request.setURI(getLocalpart()+container+"/copy-of-file-link");
          request.setBody("<propfind xmlns='DAV:'><prop><getcontentlength/>"+
              "</prop></propfind>");
          resp = requester.perform(request);

          // The PROPFIND has no Apply-To-Redirect-Ref header, so the 302 with Location shows that
          // the copy is itself a redirecting link.
          checkResponseCode(resp,302); // redirect
          Assert.assertTrue(resp.getHeader("Location") != null);
        break;

      case 6: // copy link (ua)
        clear(request);
        request.setMethod("COPY");
        request.setURI(getLocalpart()+container+"/file-link");
        request.setHeader("Destination",getLocalpart()+container+"/copy-of-file-link2");
        // With the web folder User-Agent the COPY succeeds without Apply-To-Redirect-Ref, and the
        // later PROPFIND gets 207 rather than 302.
        request.setHeader("User-Agent",userAgent);
        resp = requester.perform(request);
        checkResponseCode(resp,201); // created


        clear(request);
        request.setMethod("PROPFIND");
        request.setHeader("Depth","0");
        request.setURI(getLocalpart()+container+"/copy-of-file-link2");
        request.setHeader("User-Agent",userAgent);
        request.setBody("<propfind xmlns='DAV:'><prop><getcontentlength/>"+
            "</prop></propfind>");
        resp = requester.perform(request);
        checkResponseCode(resp,207); // multi
        checkResponseDocument(resp,respfile, null);
        break;

        // -----------------------------------------------------------------------

        case 7: // move link

          clear(request);
          request.setMethod("MOVE");
          request.setURI(getLocalpart()+container+"/file-link");
          request.setHeader("Destination",getLocalpart()+container+"/move-of-file-link");
          resp = requester.perform(request);
          // A plain MOVE is redirected and not carried out, which is why file-link still exists
          // when case 10 addresses it.
          checkResponseCode(resp,302); // redirect
          Assert.assertTrue(resp.getHeader("Location") != null);
          break;

        case 8: // move link (apply)
          clear(request);
          request.setMethod("MOVE");
          // Moves the copy made in case 5, not the original link, so file-link stays in place for
          // case 10.
          request.setURI(getLocalpart()+container+"/copy-of-file-link");
          request.setHeader("Destination",getLocalpart()+container+"/move-of-file-link");
          request.setHeader("Apply-To-Redirect-Ref","");
          resp = requester.perform(request);
          checkResponseCode(resp,201); // created


          clear(request);
          request.setMethod("PROPFIND");
          request.setHeader("Depth","0");
          request.setURI(getLocalpart()+container+"/move-of-file-link");
          request.setBody("<propfind xmlns='DAV:'><prop><getcontentlength/>"+
              "</prop></propfind>");
          resp = requester.perform(request);

          checkResponseCode(resp,302); // redirect
          Assert.assertTrue(resp.getHeader("Location") != null);
        break;

      case 9: // move link (ua)
        clear(request);
        request.setMethod("MOVE");
        // Moves copy-of-file-link2, which only exists if case 6 passed.
        request.setURI(getLocalpart()+container+"/copy-of-file-link2");
        request.setHeader("Destination",getLocalpart()+container+"/move-of-file-link2");
        request.setHeader("User-Agent",userAgent);
        resp = requester.perform(request);
        checkResponseCode(resp,201); // created


        clear(request);
        request.setMethod("PROPFIND");
        request.setHeader("Depth","0");
        request.setURI(getLocalpart()+container+"/move-of-file-link2");
        request.setHeader("User-Agent",userAgent);
        request.setBody("<propfind xmlns='DAV:'><prop><getcontentlength/>"+
            "</prop></propfind>");
        resp = requester.perform(request);
        checkResponseCode(resp,207); // multi
        checkResponseDocument(resp,respfile, null);
        break;

        // -----------------------------------------------------------------------

        case 10: // remove link
          clear(request);
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+container+"/file-link");
          resp = requester.perform(request);
          // As with the plain COPY and MOVE, a DELETE on the link without either header is
          // answered with a redirect.
          checkResponseCode(resp,302); // redirect
          Assert.assertTrue(resp.getHeader("Location") != null);
          break;

        case 11: // remove link (apply)
          clear(request);
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+container+"/move-of-file-link");
          request.setHeader("Apply-To-Redirect-Ref","");
          resp = requester.perform(request);
          // With the header the link itself is deleted; the HEAD on file that follows, expecting
          // 200, shows that the link's target was not removed.
          checkResponseCode(resp,204); // deleted

          clear(request);
          request.setMethod("HEAD");
          request.setURI(getLocalpart()+container+"/file");
          resp = requester.perform(request);
          checkResponseCode(resp,200);
          break;

        case 12: // remove link (ua)
          clear(request);
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+container+"/move-of-file-link2");
          // The web folder User-Agent gives a direct 204 delete without Apply-To-Redirect-Ref; the
          // HEAD after it again confirms that file survives.
          request.setHeader("User-Agent",userAgent);
          resp = requester.perform(request);
          checkResponseCode(resp,204);// deleted


          clear(request);
          request.setMethod("HEAD");
          request.setURI(getLocalpart()+container+"/file");
          resp = requester.perform(request);
          checkResponseCode(resp,200);
          break;
        // -----------------------------------------------------------------------

        default: // cleanup
          clear(request);
          request.setMethod("DELETE");
          request.setURI(getLocalpart()+container);
          // Sending Apply-To-Redirect-Ref here makes the links inside the container count as
          // resources of their own for this DELETE.
          request.setHeader("Apply-To-Redirect-Ref","");
          resp = requester.perform(request);
          // Either code passes, so cleanup also succeeds when the container is absent, for example
          // after a failed setup.
          checkResponseCode(resp,204,404); // deleted
          break;

      }
    } catch (Exception ex) {
      // Any exception is turned into a JUnit failure whose message is the full stack trace, so the
      // trace appears in the test report.
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }
}
