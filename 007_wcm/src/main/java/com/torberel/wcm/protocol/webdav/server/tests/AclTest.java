/*
 * Runs a numbered sequence of WebDAV access-control checks against a server, one step per AclTest
 * instance, with runTest choosing the step from the inherited number. Steps depend on earlier ones
 * through static state: step 5 collects principal collection hrefs, step 7 resolves both users'
 * principal URIs, and later steps create /aclfolder and its children and rewrite their ACLs.
 * super.request and super.requester act as the first user, while the static request2 and
 * requester2 act as a second user whose rights the ACLs grant or withhold. The ACL helpers each
 * send one ACL request, expect 200 and clear the request afterwards.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AclTest extends TestMember {
  /**
   * Step descriptions indexed by step number. Entries 00 to 53 are the real steps, and the final
   * unnumbered entry is the cleanup step. That gives 55 entries in all, so the cleanup step is
   * number 54 and falls through to the default branch of the switch in runTest.
   */
  private static final String[] desc =
    new String[] {
      "00 ACL Setting up ACL",
      "01 ACL PROPFIND supported-privilege-set",
      "02 ACL PROPFIND acl",
      "03 ACL PROPFIND acl-semantics",
      "04 ACL PROPFIND current-user-privilege-set",
      "05 ACL PROPFIND principal-collection-set",
      "06 ACL REPORT acl-principal-prop-set",
      "07 ACL REPORT principal-match self, no props",
      "08 ACL REPORT principal-match self, prop displayname",
      "09 ACL REPORT principal-match principal-property owner",
      "10 ACL MKCOL new collection",
      "11 ACL new collection, read user",
      "12 ACL DELETE unwriteable collection",
      "13 ACL read user/write user",
      "14 ACL read/write user",
      "15 ACL PUT new file in acl controlled collection",
      "16 ACL PROPFIND supported-privilege-set on file",
      "17 ACL new file, read only",
      "18 ACL DELETE unwriteable file",
      "19 ACL write, no delete file, PROPFIND",
      "20 ACL PROPFIND on file, not listable",
      "21 ACL all for all on file",
      "22 ACL write-acl only on file",
      "23 ACL nothing only on file",
      "24 ACL all for only myself on file",
      "25 ACL check resourcetype of owner href",
      "26 ACL check supported-report-set",
      "27 ACL check principal-search-properties",
      "28 ACL principal search",
      "29 ACL principal search (non searchable prop)",
      "30 ACL (unused)",
      "31 ACL (unused)",
      "32 ACL precondition failure DAV:recognized-principal",
      "33 ACL precondition failure DAV:supported-privilege",
      "34 ACL precondition failure DAV:no-abstract",
      "35 ACL precondition failure DAV:grant-only",
      "36 ACL (unused)",
      "37 ACL readonly collection, RENAME child",
      "38 ACL readonly collection, MOVE child",
      "39 ACL readonly collection, PUT child",
      "40 ACL readonly collection, COPY child",
      "41 ACL readonly collection, DELETE child",
      "42 ACL readonly collection, MKCOL child",
      "43 ACL Inheritance, child inherits DAV:acl",
      "44 ACL Inheritance, child inherits again after acl removal",
      "45 ACL Inheritance, child keeps own after parent acl removal",
      "46 ACL Inheritance, parent without acl remove deep",
      "47 ACL Inheritance, parent with own acl remove deep",
      "48 ACL give read permission to DAV:authenticated",
      "49 ACL give read permission to DAV:unauthenticated",
      "50 ACL search test",
      "51 ACL GET on restricted resource",
      "52 ACL HEAD/OPTIONS/PROPFIND on restricted resource",
      "53 ACL readwrite collection, readonly child, DELETE collection",
      "   ACL cleanup"
    };

  /**
   * Step count taken from desc. A runner can create instances for 0 up to NrOfTests - 1, which is
   * 0 to 54, and the constructor's array lookup would throw for any number outside that range.
   */
  public static final int NrOfTests = AclTest.desc.length;
  /**
   * Selects every response href in a multistatus body. Step 7 uses it to collect the principals
   * returned by principal-match.
   */
  private static final com.torberel.wcm.protocol.webdav.dompath.DomPath DP_hrefs =
    new com.torberel.wcm.protocol.webdav.dompath.DomPath(
      "/D:multistatus/D:response/D:href",
      DomPath.DEFAULT_NAMESPACE_BINDINGS);

  /**
   * Matches the principal-property-search entry inside a successful supported-report-set property.
   * The contains(D:status,'200') filter skips propstat blocks that report errors. Step 26 requires
   * this match.
   */
  private static final com.torberel.wcm.protocol.webdav.dompath.DomPath DP_acl_report_pps =
    new com.torberel.wcm.protocol.webdav.dompath.DomPath(
      "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:supported-report-set/D:supported-report/D:report/D:principal-property-search",
      DomPath.DEFAULT_NAMESPACE_BINDINGS);

  /**
   * Same path as DP_acl_report_pps but for the principal-search-property-set report. Step 26
   * checks both so that each ACL report must be advertised separately.
   */
  private static final com.torberel.wcm.protocol.webdav.dompath.DomPath DP_acl_report_psps =
    new com.torberel.wcm.protocol.webdav.dompath.DomPath(
      "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:supported-report-set/D:supported-report/D:report/D:principal-search-property-set",
      DomPath.DEFAULT_NAMESPACE_BINDINGS);

  /**
   * Applied to the principal-search-property-set REPORT body in step 27. It requires that
   * DAV:displayname is listed as a searchable property.
   */
  private static final com.torberel.wcm.protocol.webdav.dompath.DomPath DP_acl_report_psps_response =
    new com.torberel.wcm.protocol.webdav.dompath.DomPath(
      "/D:principal-search-property-set/D:principal-search-property/D:prop/D:displayname",
      DomPath.DEFAULT_NAMESPACE_BINDINGS);

  /**
   * Descendant match for group-membership hrefs anywhere in the document. It is passed as the
   * extra argument to checkMultistatus in the expand-property step 24.
   */
  private static final com.torberel.wcm.protocol.webdav.dompath.DomPath DP_group_membership_href =
    new com.torberel.wcm.protocol.webdav.dompath.DomPath(
      "//D:group-membership/D:href",
      DomPath.DEFAULT_NAMESPACE_BINDINGS);

  /**
   * Paths relative to getLocalpart(). FILE and FILE2 live inside COLLECTION, and FILE3 lives
   * inside COLLECTION2, which is itself below COLLECTION. Deleting COLLECTION in cleanup therefore
   * removes everything the steps create.
   */
  private static final String COLLECTION = "/aclfolder";
  private static final String FILE = "/aclfolder/aclfile";
  private static final String FILE2 = "/aclfolder/aclfile.bak";
  private static final String COLLECTION2 = "/aclfolder/inherit";
  private static final String FILE3 = "/aclfolder/inherit/inheritedAcl";
  /**
   * Body of the first PUT in step 15. Later overwrites in steps 19 and 43 use their own literal
   * texts instead.
   */
  private static final String FILECONTENT = "this is a text file.";

  /**
   * Principal collection hrefs filled by step 5 and read by step 7. The list is static and nothing
   * here clears it, so it holds whatever step 5 added for the whole run. Empty hrefs are never
   * added.
   */
  private static final java.util.List principalCollections =
    new java.util.ArrayList(10);

  /**
   * Set in step 7 to the request URI of the principal collection where a principal-match returned
   * hrefs. The second loop there runs last, so this ends up holding the collection matched for the
   * second user. Step 8 requires it to be non-null.
   */
  private static String selfCollection;
  /**
   * Principal href of the first user, found by step 7. It is null until that step runs, and every
   * ACL body built with it depends on step 7 having run first.
   */
  private static String selfURI;
  /**
   * Principal href of the second user, the identity behind requester2. The set helpers grant it
   * read or write, and steps 32 and 33 build faulty ACEs from it.
   */
  private static String self2URI;
  private static DomPath DP_owner_href = null;
  private static DomPath DP_resourcetype_principal = null;
  /**
   * Client for the second user. It is fetched lazily on the first runTest call and then shared by
   * all instances because the field is static.
   */
  private static com.torberel.wcm.util.http.IRequester requester2 = null;
  /**
   * Request object reused by every second-user action. runTest clears it at the start of each
   * step, and some steps clear it again between their own requests.
   */
  private static com.torberel.wcm.util.http.HttpRequest request2 =
    new com.torberel.wcm.util.http.HttpRequest();

  static {
    // The owner href path feeds step 25, which follows the owner's URI. The resourcetype path then
    // checks that this URI is a principal resource.
    AclTest.DP_owner_href =
      new DomPath(
        "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:owner/D:href",
        DomPath.DEFAULT_NAMESPACE_BINDINGS);
    AclTest.DP_resourcetype_principal =
      new DomPath(
        "/D:multistatus/D:response/D:propstat[contains(D:status,'200')]/D:prop/D:resourcetype/D:principal",
        DomPath.DEFAULT_NAMESPACE_BINDINGS);
  }

  /**
   * Exposes the first user's principal href to other code. It returns null until step 7 has run in
   * this JVM.
   */
  public static String getSelfURI() {
    return AclTest.selfURI;
  }

  /**
   * Looks up the step description by number. A null Integer or a number outside 0 to 54 fails
   * here, before any request is made.
   */
  public AclTest(Integer nr) {
    super(nr, AclTest.desc[nr.intValue()]);
  }

  /**
   * Runs the single step selected by super.nr. Each case builds requests on super.request for the
   * first user or request2 for the second, performs them and checks status codes or multistatus
   * bodies. Any WcmException or other Exception is turned into an Assert.fail whose message is the
   * stack trace. Assertion failures pass through unchanged because they are Errors, not
   * Exceptions.
   */
  protected void runTest() {
    if (super.nr == 0) {
      super.logIdentifier("ACL");
    }
    try {
      // Fetches the second requester only once. Later instances reuse the static client, so every
      // step that calls requester2 relies on this having run in the same step or an earlier one.
      if (AclTest.requester2 == null) {
        AclTest.requester2 = this.getSecondRequester();
      }
      // Names the expected-response file for this step: "ACL-", then super.nr formatted by
      // THREEDIGITS, then ".txt". It is built for every step but used only by the steps that call
      // checkMultistatus or checkResponseDocument.
      String respfile =
        new StringBuffer().append("ACL-").append(
          TestMember.THREEDIGITS.format(super.nr)).append(
          ".txt").toString();

      IResponse response;

      // Both requests are reset before the switch. Headers, bodies or methods left from the
      // previous step therefore cannot leak into this one.
      this.clear(super.request);
      this.clear(AclTest.request2);

      switch (super.nr) {
        // Step 0 only sets up. The logIdentifier call above already ran for nr 0, so the case
        // itself does nothing.
        case 0 :
          {
            break;
          }
        case 1 :
          {
            // Asks the server root with Depth 0 for the privileges it supports. checkMultistatus
            // receives the PROPFIND body and the step's response file name.
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                "/").toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><supported-privilege-set/></prop></propfind>",
              respfile);
            break;
          }
        case 2 :
          {
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                "/").toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 3 :
          {
            // Fetches two properties of the server root through getProperty. acl-semantics is
            // optional and is compared only when it is present. acl-restrictions is always
            // serialized and compared with the exact expected string.
            org.w3c.dom.Element acl_semantics =
              this.getProperty(
                new StringBuffer().append(this.getLocalpart()).append(
                  "/").toString(),
                Consts.N_acl_semantics);
            org.w3c.dom.Element acl_restrictions =
              this.getProperty(
                new StringBuffer().append(this.getLocalpart()).append(
                  "/").toString(),
                Consts.N_acl_restrictions);

            // The comment is logged only when the older acl-semantics property is present, so the
            // log records which variant the server supports.
            if (acl_semantics != null) {
              this.logComment("supportOldAcl");
            }
            String s;
            String expected;
            if (acl_semantics != null) {
              // The comparison is an exact string match on the serialized form. Any change in
              // attribute order, prefixes or whitespace in the server's output fails this step
              // even when the XML means the same thing.
              s = DomSerializer.toString(acl_semantics, false);
              expected =
                "<D:acl-semantics pf:hidden=\"true\" xmlns:pf=\"http://torberel.com/xmlns/cm/webdav\" pf:protected=\"true\" xmlns:D=\"DAV:\"><D:ace-combination><D:first-match/></D:ace-combination><D:ace-ordering/><D:allowed-ace><D:grant-only/><D:no-invert/></D:allowed-ace></D:acl-semantics>";
              Assert.assertTrue(
                new StringBuffer().append(
                  "acl-semantics property is present, but doesn't have expected value\nexpected: ").append(
                  expected).append(
                  "\ngot: ").append(
                  s).toString(),
                s.equals(expected));
            }

            s = DomSerializer.toString(acl_restrictions, false);
            expected =
              "<D:acl-restrictions pf:hidden=\"true\" xmlns:pf=\"http://torberel.com/xmlns/cm/webdav\" pf:protected=\"true\" xmlns:D=\"DAV:\"><D:grant-only/><D:no-invert/></D:acl-restrictions>";
            Assert.assertTrue(
              new StringBuffer().append(
                "acl-restrictions property is present, but doesn't have expected value\nexpected: ").append(
                expected).append(
                "\ngot: ").append(
                s).toString(),
              s.equals(expected));

            break;
          }
        case 4 :
          {
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                "/").toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><owner/><current-user-privilege-set/></prop></propfind>",
              respfile);
            break;
          }
        case 5 :
          {
            // Reads principal-collection-set from the root and records every non-empty href child
            // in the static principalCollections list. A missing property fails the step, while an
            // empty property simply leaves the list without new entries for step 7.
            org.w3c.dom.Element pcs =
              this.getProperty(
                new StringBuffer().append(this.getLocalpart()).append(
                  "/").toString(),
                Consts.N_principal_collection_set);

            Assert.assertTrue("principal-collection-set not found", pcs != null);

            java.util.List hrefs =
              DomElement.getChildren(pcs, Consts.N_href);

            Iterator it = hrefs.iterator();
            while (it.hasNext()) {
              String href = DomElement.getText((Node) it.next());
              if (href != null && href.length() > 0) {
                AclTest.principalCollections.add(href);
              }
            }
            break;
          }
        case 6 :
          {
            // An acl-principal-prop-set REPORT with Depth 0 on the root. It asks for the
            // displayname of each principal named in the root's ACL.
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                "/").toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<acl-principal-prop-set xmlns='DAV:'><prop><displayname/></prop></acl-principal-prop-set>",
              respfile);

            break;
          }
        case 7 :
          {
            // Sends principal-match self to each principal collection, first as the first user and
            // then as the second. The hrefs from each pass are gathered, and each pass must yield
            // exactly one href across all collections. With two collections, one match in the
            // first and none in the second passes; a match in both fails with the list in the
            // message.
            java.util.List principals = new java.util.ArrayList();
            for (int i = 0;
              i < AclTest.principalCollections.size();
              i++) {
              String url =
                (String) AclTest.principalCollections.get(i);
              // A principal-collection href can be absolute. If it starts with the server base
              // from getBase(), the base is cut off so setURI receives a path. For example, base
              // "B" and href "B/principals" give "/principals".
              String m_base = this.getBase();
              if (url.startsWith(m_base)) {
                // strip the server base so the request URI is relative to it
                url = url.substring(m_base.length());
              }
              this.clear(super.request);

              super.request.setMethod("REPORT");
              super.request.setURI(url);
              super.request.setHeader("Depth", "0");
              super.request.setBody(
                "<principal-match xmlns='DAV:'><self/></principal-match>");
              super.request.setContentType("text/xml");
              response = super.requester.perform(super.request);
              this.checkResponseCode(response, 207);
              org.w3c.dom.Document doc = response.getDocument();
              Assert.assertTrue("document missing", doc != null);
              Node[] hrefs = AclTest.DP_hrefs.matchNodes(doc);
              for (int j = 0; j < hrefs.length; j++) {
                // This assignment runs once per returned href, so selfCollection keeps the URI of
                // the last collection that produced any match.
                AclTest.selfCollection = url;
                principals.add(DomElement.getText(hrefs[j]));
              }
            }
            Assert.assertTrue(
              new StringBuffer().append(
                "unexpected number of matching principals: ").append(
                principals).toString(),
              principals.size() == 1);
            // The single matched href becomes the first user's principal URI. All ACL bodies that
            // name selfURI depend on this value.
            AclTest.selfURI = (String) principals.get(0);

            principals.clear();
            for (int i = 0;
              i < AclTest.principalCollections.size();
              i++) {
              String url =
                (String) AclTest.principalCollections.get(i);
              String m_base = this.getBase();
              if (url.startsWith(m_base)) {
                // strip the server base so the request URI is relative to it
                url = url.substring(m_base.length());
              }
              this.clear(super.request);
              // The second pass repeats the match through request2 and requester2. Because the
              // request is sent as the second user, self resolves to that user's principal.
              AclTest.request2.setMethod("REPORT");
              AclTest.request2.setURI(url);
              AclTest.request2.setHeader("Depth", "0");
              AclTest.request2.setBody(
                "<principal-match xmlns='DAV:'><self/></principal-match>");
              AclTest.request2.setContentType("text/xml");
              response = AclTest.requester2.perform(AclTest.request2);
              this.checkResponseCode(response, 207);
              org.w3c.dom.Document doc = response.getDocument();
              Assert.assertTrue("document missing", doc != null);
              Node[] hrefs = AclTest.DP_hrefs.matchNodes(doc);
              for (int j = 0; j < hrefs.length; j++) {
                AclTest.selfCollection = url;
                principals.add(DomElement.getText(hrefs[j]));
              }
            }
            Assert.assertTrue(
              new StringBuffer().append(
                "unexpected number of matching principals for 2nd user: ").append(
                principals).toString(),
              principals.size() == 1);
            // Recorded for the set helpers, which grant read or write to the second user through
            // this href.
            AclTest.self2URI = (String) principals.get(0);
            break;
          }
        case 8 :
          {
            // Depends on step 7. selfCollection stays null if no principal collection returned a
            // match, and in that case the REPORT below is never sent.
            Assert.assertTrue(
              "collection of self URI not known",
              AclTest.selfCollection != null);

            super.request.setMethod("REPORT");
            super.request.setURI(AclTest.selfCollection);

            this.checkMultistatus(
              "<principal-match xmlns='DAV:'><self/><prop><displayname/></prop></principal-match>",
              respfile);
            break;
          }
        case 9 :
          {
            // principal-match with principal-property owner on the root. It reports the resources
            // whose owner property refers to the requesting user.
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                "/").toString());

            this.checkMultistatus(
              "<principal-match xmlns='DAV:'><principal-property><owner/></principal-property></principal-match>",
              respfile);
            break;
          }
        case 10 :
          {
            // Creates the folder that the rest of the run works in. 201 is required, so a folder
            // left over from an earlier run fails this step. The PROPFIND then records its initial
            // acl and owner.
            super.request.setMethod("MKCOL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());

            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 201);

            this.clear(super.request);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 11 :
          {
            // After setReadOnly, the second user has only read and the first user only write-acl
            // on the folder. The PROPFIND shows the resulting ACL.
            this.setReadOnly(AclTest.COLLECTION);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 12 :
          {
            // The second user tries a Depth Infinity DELETE on the folder made read-only in step
            // 11. A 403 is required.
            request2.setMethod("DELETE");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            request2.setHeader("Depth", "Infinity");

            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 13 :
          {
            // Replaces the folder ACL with three separate grants to the first user: read, write
            // and write-acl. No ACE names the second user. A 200 is required before the resulting
            // ACL is read back.
            super.request.setMethod("ACL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            super.request.setHeader("Depth", "0");
            super.request.setContentType("text/xml");
            super.request.setBody(
              new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
                AclTest.selfURI).append(
                "</href></principal>").append(
                "  <grant><privilege><read/></privilege></grant>").append(
                  "</ace>").append(
                    "<ace><principal><href>").append(
                      AclTest.selfURI).append(
                      "</href></principal>").append(
                        "  <grant><privilege><write/></privilege></grant>").append(
                          "</ace>").append(
                            "<ace><principal><href>").append(
                              AclTest.selfURI).append(
                                "</href></principal>").append(
                                  "  <grant><privilege><write-acl/></privilege></grant>").append(
                                    "</ace>").append(
                                      "</acl>").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);

            this.clear(super.request);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 14 :
          {
            // Gives the second user read and write, keeps write-acl for the first user, and shows
            // the new ACL.
            this.setReadWrite(AclTest.COLLECTION);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 15 :
          {
            // Creates the file as the first user and records the ACL it starts with. The PROPFIND
            // shows any rights the file inherits from the folder's read/write ACL set in step 14.
            super.request.setMethod("PUT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());

            super.request.setContentType("text/plain");
            super.request.setBody(AclTest.FILECONTENT);
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 201);

            this.clear(super.request);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 16 :
          {
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><supported-privilege-set/></prop></propfind>",
              respfile);
            break;
          }
        case 17 :
          {
            // Makes the file read-only for the second user. The next step expects that user's
            // DELETE to fail.
            this.setReadOnly(AclTest.FILE);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 18 :
          {
            request2.setMethod("DELETE");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            request2.setHeader("Depth", "Infinity");

            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 19 :
          {
            // The second user gets read and write but no explicit delete right. This step checks
            // that DELETE is refused with 403 while overwriting the file with PUT still gets 200.
            this.setWriteNoDelete(AclTest.FILE);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "1");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);

            // request2 is sent without being cleared first. It still holds only what runTest's
            // initial clear left, so setting method, URI and Depth fully defines the DELETE.
            request2.setMethod("DELETE");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            request2.setHeader("Depth", "Infinity");

            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);

            this.clear(AclTest.request2);

            // overwriting the file should still be allowed
            request2.setMethod("PUT");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            // Sets Content-Type as a plain header, where other steps use setContentType. The
            // status must be 200 because the file already exists.
            request2.setHeader("Content-Type", "text/plain");
            request2.setBody("this is a little test.");

            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 200);
            break;
          }
        case 20 :
          {
            // Depth 1 on a plain file. It records what the first user's PROPFIND returns under the
            // write-no-delete ACL left by step 19.
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "1");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 21 :
          {
            // setAllForAll is static and takes this as the tester, so it works on the same
            // inherited request and requester as the instance helpers.
            AclTest.setAllForAll(AclTest.FILE, this);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 22 :
          {
            // Leaves only one ACE, write-acl for the first user. The PROPFIND checks what that
            // user can still see of acl and owner.
            this.setWriteAclOnly(AclTest.FILE);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 23 :
          {
            // First opens the file to everyone, then sends an empty ACL. The PROPFIND shows the
            // file's ACL once it has no entries of its own.
            AclTest.setAllForAll(AclTest.FILE, this);
            this.removeAcl(AclTest.FILE);

            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/><owner/></prop></propfind>",
              respfile);
            break;
          }
        case 24 :
          {
            // Restricts the file to the first user alone, then asks for an expand-property REPORT
            // of its acl principals and its owner. DP_group_membership_href is passed along with
            // the expected file for the multistatus check.
            AclTest.setAllOnlyMyself(AclTest.FILE, this);
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<expand-property xmlns='DAV:'><property name='acl'><property name='group-membership'/><property name='principal-URL'/><property name='alternate-URI-set'/></property><property name='owner'/></expand-property>",
              respfile,
              AclTest.DP_group_membership_href);
            break;
          }
        case 25 :
          {
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              "<propfind xmlns='DAV:'><prop><owner/></prop></propfind>");
            super.request.setHeader("Depth", "0");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 207);
            // Takes the owner's href from the file's PROPFIND result as the first element of the
            // matchOrDie result. The second PROPFIND is sent to that href itself, so the owner
            // must resolve to a resource whose resourcetype contains principal.
            org.w3c.dom.Element href =
              (Element) AclTest.DP_owner_href.matchOrDie(
                response.getDocument(),
                1,
                1,
                "owner/href not found").get(
                0);
            String principalUri = DomElement.getText(href);

            // The request is cleared with its own clear method before reuse, so the first
            // PROPFIND's body and headers are not sent again with the second.
            super.request.clear();
            super.request.setMethod("PROPFIND");
            super.request.setURI(principalUri);
            super.request.setBody(
              "<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>");
            super.request.setHeader("Depth", "0");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 207);
            AclTest.DP_resourcetype_principal.matchOrDie(
              response.getDocument(),
              1,
              1,
              "resourcetype/principal not found");
            break;
          }
        case 26 :
          {
            // Both ACL reports must appear in the file's supported-report-set. Each check fails
            // with its own message if the report is missing.
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              "<propfind xmlns='DAV:'><prop><supported-report-set/></prop></propfind>");
            super.request.setHeader("Depth", "0");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 207);
            AclTest.DP_acl_report_pps.matchOrDie(
              response.getDocument(),
              1,
              1,
              "principal-property-search not found");
            AclTest.DP_acl_report_psps.matchOrDie(
              response.getDocument(),
              1,
              1,
              "principal-search-property-set not found");
            break;
          }
        case 27 :
          {
            // This report returns a plain XML document rather than a multistatus. For that reason
            // it asks for a response document and expects 200, not 207.
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              "<principal-search-property-set xmlns='DAV:'/>");
            super.request.expectsResponseDocument(true);
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 200);
            Assert.assertTrue(response.getDocument() != null);
            AclTest.DP_acl_report_psps_response.matchOrDie(
              response.getDocument(),
              1,
              1,
              "DAV:displayname must be searchable");
            break;
          }
        case 28 :
          {
            this.clear(super.request);
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());

            // The first search runs over the principal collections and matches displayname against
            // the second user's id, m_userid2. The second search has no scope element and a
            // literal match value. It must return 207 with zero DAV:response elements.
            this.checkMultistatus(
              new StringBuffer().append(
                "<principal-property-search xmlns='DAV:'><apply-to-principal-collection-set/><property-search><prop><displayname/></prop><match>").append(
                  super.m_userid2).append(
                  "</match></property-search><prop><displayname/></prop></principal-property-search>").toString(),
              respfile);
            this.clear(super.request);
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());

            super.request.setBody(
              "<principal-property-search xmlns='DAV:'><property-search><prop><displayname/></prop><match>eissing</match></property-search><prop><displayname/></prop></principal-property-search>");

            response = super.requester.perform(super.request);

            this.checkResponseCode(response, 207);
            // Counts DAV:response elements by namespace anywhere under the root element. A
            // multistatus with no entries gives 0.
            Assert.assertTrue(
              response.getDocument().getDocumentElement().getElementsByTagNameNS(
                "DAV:",
                "response").getLength()
                == 0);
            break;
          }
        case 29 :
          {
            super.request.setMethod("REPORT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            // Searches on a property named x-y-z with the match text "user". The server must still
            // answer 207, but with an empty multistatus, which is checked through
            // getHrefsFromMultistatus.
            super.request.setBody(
              "<principal-property-search xmlns='DAV:'><property-search><prop><x-y-z/></prop><match>user</match></property-search></principal-property-search>");
            super.request.expectsResponseDocument(true);
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 207);
            Assert.assertTrue(
              new StringBuffer().append(
                "should be empty multistatus response, but has ").append(
                this.getHrefsFromMultistatus(
                  response.getDocument()).size()).append(
                " entries.").toString(),
              this.getHrefsFromMultistatus(response.getDocument()).size()
              == 0);
            break;
          }
        case 30 :
          {
            break;
          }
        case 31 :
          {
            break;
          }
        case 32 :
          {
            // Names a principal by appending the literal "doesnotexist" to the second user's href.
            // The server must refuse with 403 and a recognized-principal error element.
            super.request.setMethod("ACL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
                AclTest.self2URI).append(
                "doesnotexist").append(
                "</href></principal>").append(
                  "  <grant><privilege><read/></privilege></grant>").append(
                    "</ace>").append(
                      "</acl>").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 403);
            this.checkErrorElement(response, DavConditions.N_recognized_principal);
            break;
          }
        case 33 :
          {
            // Grants a privilege name outside the DAV privilege set, and the server must reject it
            // with 403 and supported-privilege. self2URI is a real principal here, so only the
            // privilege is wrong.
            super.request.setMethod("ACL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
                AclTest.self2URI).append(
                "</href></principal>").append(
                  "  <grant><privilege><read-does-not-exist/></privilege></grant>").append(
                    "</ace>").append(
                      "</acl>").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 403);
            this.checkErrorElement(response, DavConditions.N_supported_privilege);
            break;
          }
        case 34 :
          {
            // Two ACL requests that must each fail with 403 and no-abstract. The first combines
            // all and read-acl for the first user, and the second grants read-acl alone. The
            // request is cleared between them so the second body stands on its own.
            super.request.setMethod("ACL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
                AclTest.selfURI).append(
                "</href></principal>").append(
                  "  <grant><privilege><all/></privilege></grant>").append(
                    "</ace>").append(
                      "<ace><principal><href>").append(
                        AclTest.selfURI).append(
                        "</href></principal>").append(
                          "  <grant><privilege><read-acl/></privilege></grant>").append(
                            "</ace>").append(
                              "</acl>").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 403);
            this.checkErrorElement(response, DavConditions.N_no_abstract);

            this.clear(super.request);
            super.request.setMethod("ACL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
                AclTest.selfURI).append(
                "</href></principal>").append(
                  "  <grant><privilege><read-acl/></privilege></grant>").append(
                    "</ace>").append(
                      "</acl>").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 403);
            this.checkErrorElement(response, DavConditions.N_no_abstract);

            break;
          }
        case 35 :
          {
            // A deny ACE for write. Since acl-restrictions includes grant-only, as checked in step
            // 3, the server must answer 403 with the grant-only error.
            super.request.setMethod("ACL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setBody(
              new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
                AclTest.selfURI).append(
                "</href></principal>").append(
                  "  <deny><privilege><write/></privilege></deny>").append(
                    "</ace>").append(
                      "</acl>").toString());
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 403);
            this.checkErrorElement(response, DavConditions.N_grant_only);
            break;
          }
        case 36 :
          {
            break;
          }
        case 37 :
          {
            // Read-only folder with a read/write child. The second user may change the file but
            // not the folder's membership, so MOVE with Overwrite F must be refused.
            this.setReadOnly(AclTest.COLLECTION);
            this.setReadWrite(AclTest.FILE);

            request2.setMethod("MOVE");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            request2.setHeader(
              "Destination",
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE2).toString());
            request2.setHeader("Overwrite", "F");

            response = AclTest.requester2.perform(AclTest.request2);
            // If the move wrongly succeeds with 201, the file is moved back before the status
            // check. FILE is then still at its path for the steps that follow, even though this
            // step fails.
            if (response.getStatus() == 201) {
              this.clear(AclTest.request2);
              request2.setMethod("MOVE");
              request2.setURI(
                new StringBuffer().append(this.getLocalpart()).append(
                  AclTest.FILE2).toString());
              request2.setHeader(
                "Destination",
                new StringBuffer().append(this.getLocalpart()).append(
                  AclTest.FILE).toString());
              request2.setHeader("Overwrite", "F");

              AclTest.requester2.perform(AclTest.request2);
            }
            this.checkResponseCode(response, 403);
            break;
          }
        case 38 :
          {
            // Same as step 37 but with Overwrite T. A 201 is again undone before the check
            // requires 403.
            this.setReadOnly(AclTest.COLLECTION);
            this.setReadWrite(AclTest.FILE);

            request2.setMethod("MOVE");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            request2.setHeader(
              "Destination",
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE2).toString());
            request2.setHeader("Overwrite", "T");

            response = AclTest.requester2.perform(AclTest.request2);
            if (response.getStatus() == 201) {
              this.clear(AclTest.request2);
              request2.setMethod("MOVE");
              request2.setURI(
                new StringBuffer().append(this.getLocalpart()).append(
                  AclTest.FILE2).toString());
              request2.setHeader(
                "Destination",
                new StringBuffer().append(this.getLocalpart()).append(
                  AclTest.FILE).toString());
              request2.setHeader("Overwrite", "T");

              AclTest.requester2.perform(AclTest.request2);
            }
            this.checkResponseCode(response, 403);
            break;
          }
        case 39 :
          {
            // Relies on the read-only folder set in step 38. Creating FILE2 in it as the second
            // user must be refused.
            request2.setMethod("PUT");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE2).toString());

            request2.setBody("this is a test");
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 40 :
          {
            // COPY would add FILE2 to the read-only folder. The second user must get 403 even
            // though they can read FILE.
            request2.setMethod("COPY");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            request2.setHeader(
              "Destination",
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE2).toString());
            request2.setHeader("Overwrite", "T");

            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 41 :
          {
            // No Depth header is set. Removing FILE from the read-only folder must be refused
            // regardless.
            request2.setMethod("DELETE");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 42 :
          {
            // A new child collection named coll3 under the read-only folder. The second user must
            // be refused with 403.
            request2.setMethod("MKCOL");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).append(
                "/coll3").toString());

            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 43 :
          {
            // As the first user, creates the inherit collection and a file in it, requiring 201
            // for both. It then records the file's acl so the expected output can show what it
            // took from its ancestors.
            super.request.setMethod("MKCOL");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION2).toString());
            response = super.requester.perform(super.request);

            this.checkResponseCode(response, 201);

            this.clear(super.request);
            super.request.setMethod("PUT");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE3).toString());

            super.request.setBody("this is a test resource");
            response = super.requester.perform(super.request);

            this.checkResponseCode(response, 201);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE3).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 44 :
          {
            // Gives the file its own ACL and then removes it. The PROPFIND checks that the file
            // again shows the ACL it inherits.
            this.setReadWrite(AclTest.FILE3);
            this.removeAcl(AclTest.FILE3);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE3).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);

            break;
          }
        case 45 :
          {
            // Here the file keeps its own ACL while its parent's ACL is removed. The recorded acl
            // shows the file's own entries are unaffected.
            this.setWriteNoDelete(AclTest.FILE3);
            this.removeAcl(AclTest.COLLECTION2);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE3).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 46 :
          {
            // Removes ACLs at and below the inherit collection in one request. The file's acl is
            // then read back for comparison.
            this.removeAclDeep(AclTest.COLLECTION2);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE3).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 47 :
          {
            // The parent now has its own read-only ACL, and the file has its own write-no-delete
            // ACL, when the deep removal runs. The recorded result shows what remains on the file.
            this.setWriteNoDelete(AclTest.FILE3);
            this.setReadOnly(AclTest.COLLECTION2);
            this.removeAclDeep(AclTest.COLLECTION2);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE3).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 48 :
          {
            // Grants read to the authenticated pseudo-principal while keeping write-acl for the
            // first user, then records the file's ACL.
            this.setReadAuthenticated(AclTest.FILE);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 49 :
          {
            // The same as step 48 but with the unauthenticated pseudo-principal.
            this.setReadUnauthenticated(AclTest.FILE);

            this.clear(super.request);
            super.request.setMethod("PROPFIND");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            super.request.setHeader("Depth", "0");
            this.checkMultistatus(
              "<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
              respfile);
            break;
          }
        case 50 :
          {
            // Restricts the file to the first user, then runs a depth-infinity SEARCH over the
            // folder as the second user. The file must not appear in the hrefs. The check is a
            // substring test on the list's string form, so an href for aclfile.bak would also
            // count as a hit because it contains FILE.
            AclTest.setAllOnlyMyself(AclTest.FILE, this);

            String body =
              new StringBuffer().append(
                "<searchrequest xmlns='DAV:'><basicsearch><select><prop><resourcetype/></prop></select><from><scope><href>").append(
                this.getLocalpart()).append(
                AclTest.COLLECTION).append(
                "</href><depth>infinity</depth></scope></from><where><nsx:not xmlns:nsx='DAV:'><nsx:eq xmlns:nsx='DAV:'><nsx:prop xmlns:nsx='DAV:'><getcontentlength xmlns='DAV:'/></nsx:prop><nsx:literal xmlns:nsx='DAV:'>1234567</nsx:literal></nsx:eq></nsx:not></where></basicsearch></searchrequest>").toString();

            this.clear(AclTest.request2);
            request2.setMethod("SEARCH");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            request2.setBody(body);
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 207);

            java.util.List hrefs =
              this.getHrefsFromMultistatus(response.getDocument());
            Assert.assertTrue(
              new StringBuffer().append(
                "should NOT find resource ").append(
                AclTest.FILE).append(
                " in results ").append(
                hrefs).toString(),
              hrefs.toString().indexOf(AclTest.FILE)
                == -1);
            break;
          }
        case 51 :
          {
            // The file is still restricted to the first user from step 50. A GET by the second
            // user must give 403, and the request asks for a response stream rather than a
            // document.
            this.clear(AclTest.request2);
            request2.setMethod("GET");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            request2.expectsResponseStream(true);
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 52 :
          {
            this.clear(AclTest.request2);
            // HEAD, OPTIONS and a Depth 0 PROPFIND by the second user must each return 403 on the
            // same restricted file. request2 is cleared before each one so no header carries over.
            request2.setMethod("HEAD");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            this.clear(AclTest.request2);

            request2.setMethod("OPTIONS");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);

            this.clear(AclTest.request2);
            request2.setMethod("PROPFIND");
            request2.setHeader("Depth", "0");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.FILE).toString());
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 403);
            break;
          }
        case 53 :
          {
            // The folder is open to all, but FILE is read-only for the second user. That user's
            // Depth Infinity DELETE of the folder must give 207, and the body is compared with the
            // expected file.
            setAllForAll(AclTest.COLLECTION, this);
            setReadOnly(AclTest.FILE);

            request2.setMethod("DELETE");
            request2.setHeader("Depth", "Infinity");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());

            // The first DELETE's status is not checked. The second request reuses request2 without
            // clearing it, setting the same method, Depth and URI again, and only its response is
            // checked.
            response = AclTest.requester2.perform(AclTest.request2);

            request2.setMethod("DELETE");
            request2.setHeader("Depth", "Infinity");
            request2.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            response = AclTest.requester2.perform(AclTest.request2);
            this.checkResponseCode(response, 207);
            this.checkResponseDocument(response, respfile, null);

            break;
          }
        default :
          {
            // Tries to restore read/write on the folder and the file. Any Throwable is dropped so
            // that cleanup still reaches the DELETE, for example when the file no longer exists.
            try {
              this.setReadWrite(AclTest.COLLECTION);
              this.setReadWrite(AclTest.FILE);
            } catch (Throwable t) {
            }
            // Deletes the whole test tree as the first user. A 404 is also accepted for the case
            // where the folder no longer exists.
            super.request.setMethod("DELETE");
            super.request.setURI(
              new StringBuffer().append(this.getLocalpart()).append(
                AclTest.COLLECTION).toString());
            super.request.setHeader("Depth", "Infinity");
            response = super.requester.perform(super.request);
            this.checkResponseCode(response, 204, 404);
          }
      }
    } catch (WcmException weex) {
      // Writes both the WcmException's own stack trace and that of its contained exception into
      // one buffer, so the failure message shows the wrapped cause too.
      StringWriter sw = new StringWriter();
      weex.printStackTrace(new PrintWriter(sw));
      weex.getContainedException().printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }

  /**
   * Sends an ACL giving the second user read and the first user write-acl. It requires 200 and
   * then clears super.request. Callers rely on that clear, because they start their next request
   * on super.request without clearing it themselves.
   */
  private void setReadOnly(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
        AclTest.self2URI).append(
        "</href></principal>").append(
          "  <grant><privilege><read/></privilege></grant>").append(
            "</ace>").append(
              "<ace><principal><href>").append(
                AclTest.selfURI).append(
                "</href></principal>").append(
                  "  <grant><privilege><write-acl/></privilege></grant>").append(
                    "</ace>").append(
                      "</acl>").toString());
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * Like setReadOnly, but the second user's ACE grants both read and write. Delete is not granted
   * separately, and steps 19 and 45 use this ACL.
   */
  private void setWriteNoDelete(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      new StringBuffer().append(
        "<acl xmlns='DAV:' xmlns:sap='http://torberel.com/xmlns/cm'><ace><principal><href>").append(
        AclTest.self2URI).append(
        "</href></principal>").append(
          "  <grant><privilege><read/></privilege>").append(
            "         <privilege><write/></privilege></grant>").append(
              "</ace>").append(
                "<ace><principal><href>").append(
                  AclTest.selfURI).append(
                  "</href></principal>").append(
                    "  <grant><privilege><write-acl/></privilege></grant>").append(
                      "</ace>").append(
                        "</acl>").toString());
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * Grants the second user read and write in one ACE, while the first user keeps write-acl.
   * Cleanup and steps 14, 37, 38 and 44 use it to reopen a resource.
   */
  private void setReadWrite(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
        AclTest.self2URI).append(
        "</href></principal>").append(
          "  <grant><privilege><read/></privilege><privilege><write/></privilege></grant>").append(
            "</ace>").append(
              "<ace><principal><href>").append(
                AclTest.selfURI).append(
                "</href></principal>").append(
                  "  <grant><privilege><write-acl/></privilege></grant>").append(
                    "</ace>").append(
                      "</acl>").toString());
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * Public static so that other TestMember subclasses can use it. It works on the tester's own
   * request and requester, sends a single ACE granting all to selfURI, requires 200 and clears the
   * tester's request. It needs step 7 to have set selfURI.
   */
  public static void setAllOnlyMyself(String uri, TestMember tester)
    throws WcmException {
    IResponse response;
    tester.request.setMethod("ACL");
    tester.request.setURI(
      new StringBuffer().append(tester.getLocalpart()).append(uri).toString());
    tester.request.setContentType("text/xml");
    tester.request.setBody(
      new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
        AclTest.selfURI).append(
        "</href></principal>").append(
          "  <grant><privilege><all/></privilege></grant>").append(
            "</ace>").append(
              "</acl>").toString());
    response = tester.requester.perform(tester.request);
    tester.checkResponseCode(response, 200);
    tester.clear(tester.request);
  }

  /**
   * Grants all to every principal through the all pseudo-principal, plus an explicit write-acl ACE
   * for selfURI. Like setAllOnlyMyself, it acts through the given tester and clears its request
   * afterwards.
   */
  public static void setAllForAll(String uri, TestMember tester)
    throws WcmException {
    IResponse response;
    tester.request.setMethod("ACL");
    tester.request.setURI(
      new StringBuffer().append(tester.getLocalpart()).append(uri).toString());
    tester.request.setContentType("text/xml");
    tester.request.setBody(
      new StringBuffer().append(
        "<acl xmlns='DAV:'><ace><principal><all/></principal>  <grant><privilege><all/></privilege></grant></ace>").append(
        "<ace><principal><href>").append(
          AclTest.selfURI).append(
          "</href></principal>").append(
            "  <grant><privilege><write-acl/></privilege></grant>").append(
              "</ace>").append(
                "</acl>").toString());
    response = tester.requester.perform(tester.request);
    tester.checkResponseCode(response, 200);
    tester.clear(tester.request);
  }

  /**
   * The ACL holds just one ACE, write-acl for the first user. Nobody is granted read or write
   * directly.
   */
  private void setWriteAclOnly(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      new StringBuffer().append("<acl xmlns='DAV:'><ace><principal><href>").append(
        AclTest.selfURI).append(
        "</href></principal>").append(
          "  <grant><privilege><write-acl/></privilege></grant>").append(
            "</ace>").append(
              "</acl>").toString());
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * Grants read to the unauthenticated pseudo-principal and keeps write-acl for the first user.
   * The ACL includes an extra namespace declaration that no element in the body uses.
   */
  private void setReadUnauthenticated(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      new StringBuffer().append(
        "<acl xmlns='DAV:' xmlns:sap='http://torberel.com/xmlns/cm'><ace><principal><unauthenticated/></principal>  <grant><privilege><read/></privilege>  </grant></ace>").append(
        "<ace><principal><href>").append(
          AclTest.selfURI).append(
          "</href></principal>").append(
            "  <grant><privilege><write-acl/></privilege></grant>").append(
              "</ace>").append(
                "</acl>").toString());
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * The same ACL shape as setReadUnauthenticated, but with the authenticated pseudo-principal.
   */
  private void setReadAuthenticated(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      new StringBuffer().append(
        "<acl xmlns='DAV:' xmlns:sap='http://torberel.com/xmlns/cm'><ace><principal><authenticated/></principal>  <grant><privilege><read/></privilege>  </grant></ace>").append(
        "<ace><principal><href>").append(
          AclTest.selfURI).append(
          "</href></principal>").append(
            "  <grant><privilege><write-acl/></privilege></grant>").append(
              "</ace>").append(
                "</acl>").toString());
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * Sends an ACL element with no ACEs. Steps 23, 44 and 45 use it to drop a resource's own entries
   * and then inspect what the resource shows afterwards.
   */
  private void removeAcl(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody("<acl xmlns='DAV:'></acl>");
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }

  /**
   * Like removeAcl, but the scope attribute in the torberel namespace is set to deep. Steps 46
   * and 47 expect it to clear the ACLs below uri as well.
   */
  private void removeAclDeep(String uri) throws WcmException {
    IResponse response;
    super.request.setMethod("ACL");
    super.request.setURI(
      new StringBuffer().append(this.getLocalpart()).append(uri).toString());
    super.request.setContentType("text/xml");
    super.request.setBody(
      "<acl xmlns='DAV:' xmlns:s=\"http://torberel.com/xmlns/cm\" s:scope=\"deep\" />");
    response = super.requester.perform(super.request);
    this.checkResponseCode(response, 200);
    this.clear(super.request);
  }
}
