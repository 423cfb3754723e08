/*
 * Runs a numbered sequence of DeltaV workspace checks against a WebDAV server, one branch of
 * runTest per test number, with number 9 and above handled by the clean-up default branch. Each
 * case builds a request on the shared super.request, sends it through super.requester and asserts
 * the HTTP status or properties that come back. The static fields carry state from one numbered
 * instance to the next: the workspace collection and workspace URIs, whether version-controlled
 * collections work, and every version history URI that was created. So the instances must run in
 * ascending order from 0, and the final clean-up deletes whatever the earlier cases left behind.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;

import org.w3c.dom.Element;

/*
 * DeltaV workspace tests. The members build on each other and have to be carried out sequentially from the start member.
 */

public class WorkspaceTest extends TestMember
{
  /**
   * Test descriptions indexed by test number; the array length fixes how many members exist, and
   * the last entry (index 9) has no case of its own and lands in the default clean-up branch.
   */
  private static final String[] desc = { "00 WS Setting up WS", // 0
      "01 WS Create second WS, try move between WSs, try bind into foreign WS", "02 WS try move WS into non WS collection, rename WS", "03 WS version control in WS",
          "04 WS try to create second vcr from the same version history in the same WS, create it in another WS",
          "05 WS WS-internal move/bind", // 5
      "06 WS create version controlled collection in ws", "07 WS checkout vcc, move away version controlled binding (workspace internal), uncheckout",
          "08 WS checkout vcc, create version controlled binding, create workingresource (workspace external), delete binding, uncheckout", "   WS cleanup" }; // 9
  public static final int NrOfTests = desc.length;

  /**
   * The number is used directly as an index into desc, so a value outside 0..NrOfTests-1 throws
   * ArrayIndexOutOfBoundsException before the base constructor runs.
   */
  public WorkspaceTest(Integer nr)
  {
    super(nr, desc[nr.intValue()]);
  }

  /**
   * Set only in case 6, when a version-controlled collection could be put into workspace A. Cases
   * 7 and 8 do nothing while it is false, which is also its value if case 6 got 501 or never ran.
   */
  private static boolean wcolSupported = false;
  /**
   * Workspace collection URI with protocol and base stripped, found in case 0. All workspace URIs
   * below are built by appending a name to it.
   */
  private static String wspColUri = null;
  /**
   * Workspace URIs are static so later numbered instances see what earlier ones created. Each
   * stays null until its case assigns it, and the clean-up branch deletes only the non-null ones.
   */
  private static String wspUriA = null;
  private static String wspUriB = null;
  private static String wspUriC = null;
  /**
   * remember all version history properties in order to test the removability in the
   * final clean-up test case.
   */
  public static Set vhrs = new HashSet();


  /**
   * Picks the branch by super.nr and relies on the static state left by lower-numbered runs. Any
   * Exception thrown inside is turned into a JUnit failure carrying the full stack trace.
   */
  protected void runTest()
  {
    // The identifier is logged once per sequence, by the first member only.
    if (super.nr == 0)
      logIdentifier("WS");
    // Name of the expected-response file for the multistatus checks in cases 3 and 4: "WS-", then
    // the test number formatted with THREEDIGITS, then ".txt".
    String respfile = new StringBuffer().append("WS-").append(THREEDIGITS.format(super.nr)).append(".txt").toString();
    try
    {
      // Every branch starts from a cleared request. Later steps clear it again before each new
      // request so that headers and bodies from one call don't leak into the next.
      clear(super.request);
      IResponse response;
      Element propElt;
      Element vhr;
      String version;
      switch (super.nr)
      {
        case 0:
        {
          // the local part must not belong to a workspace
          Element wspElement = getProperty(getLocalpart(), Consts.N_workspace);
          // A null workspace property means the local part is not inside any workspace, which the
          // MKWORKSPACE check further down also relies on.
          Assert.assertTrue(wspElement == null);
          // try to get the workspace colection set
          clear(super.request);
          super.request.setMethod("OPTIONS");
          super.request.setURI(getLocalpart());
          super.request.expectsResponseDocument(true);
          // The OPTIONS body asks only for the workspace-collection-set element, and the response
          // must carry a document holding exactly one such element.
          super.request.setBody("<options xmlns='DAV:'><workspace-collection-set/></options>");
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_OK);
          Assert.assertTrue(response.getDocument() != null);
          List childrenList = DomElement.getChildren(response.getDocument().getDocumentElement(), Consts.N_workspace_collection_set);
          Assert.assertTrue(childrenList != null);
          Assert.assertTrue(childrenList.size() == 1);
          // remember collection uri of all workspaces
          Set wscs = DomElement.getHrefs((Element) childrenList.get(0));
          // Only the first href of the set is kept, with protocol and base removed, so it can be
          // compared with relative URIs and concatenated into workspace URIs.
          wspColUri = removeProtocolAndBase((String) wscs.iterator().next());
          // check collection in properties
          boolean found = false;
          Element wspColElement = getProperty(getLocalpart(), Consts.N_workspace_collection_set);
          Assert.assertTrue(wspColElement != null);
          Set hrefs = DomElement.getHrefs(wspColElement);
          // The loop cross-checks that the same collection URI also appears among the local part's
          // workspace-collection-set property hrefs after normalisation.
          for (Iterator it = hrefs.iterator(); it.hasNext();)
          {
            String href = (String) it.next();
            // The |= keeps found true once any href matches; the loop does not stop early, so all
            // hrefs are normalised.
            found |= wspColUri.equals(removeProtocolAndBase(href));
          }
          Assert.assertTrue(found);
          // MKWORKSPACE is not allowed on the local part
          assertMethodNotAllowed(getLocalpart(), "MKWORKSPACE");
          // try to create a workspace in the workspace collection set
          wspUriA = new StringBuffer().append(wspColUri).append(getLocalpart().substring(getLocalpart().lastIndexOf('/'))).append("wspa").toString();
          // Checked before the workspace exists, so the server must advertise MKWORKSPACE on an
          // unmapped URI inside the collection.
          assertMethodAllowed(wspUriA, "MKWORKSPACE");
          // delete must not be allowed
          clear(super.request);
          super.request.setMethod("DELETE");
          super.request.setURI(wspColUri);
          response = super.requester.perform(super.request);
          // The workspace collection itself must not be deletable; 403 is the only accepted
          // status.
          checkResponseCode(response, HttpServletResponse.SC_FORBIDDEN);
          // create new workspace
          clear(super.request);
          super.request.setMethod("MKWORKSPACE");
          super.request.setURI(wspUriA);
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // check workspace relationship
          propElt = getProperty(wspUriA, Consts.N_workspace);
          Assert.assertTrue(propElt != null);
          // A new workspace's own workspace property must point back to the workspace itself.
          Assert.assertTrue(wspUriA.equals(getRelativeUriFromPropertyHrefs(propElt)));
          break;
        }
        case 1:
        {
          // create new testworkspace
          String wsName = new StringBuffer().append(getLocalpart().substring(getLocalpart().lastIndexOf('/'))).append("wspb").toString();
          wspUriB = new StringBuffer().append(wspColUri).append(wsName).toString();
          // Only when hasCollectionsInFS returns true is a workspace directory of that name
          // prepared before MKWORKSPACE is sent.
          if (FSInteractionTest.hasCollectionsInFS())
            FSInteractionTest.createWorkspaceDir(wsName);
          clear(super.request);
          super.request.setMethod("MKWORKSPACE");
          super.request.setURI(wspUriB);
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // put something into workspace a
          clear(super.request);
          super.request.setMethod("PUT");
          // Creates "test" in workspace A. It is the source of the cross-workspace move and bind
          // below, and case 3 tries to version-control it.
          super.request.setURI(new StringBuffer().append(wspUriA).append("/test").toString());
          super.request.setBody("sadjfkjsf");
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // move it to workspace b
          clear(super.request);
          super.request.setMethod("MOVE");
          super.request.setURI(new StringBuffer().append(wspUriA).append("/test").toString());
          // The request URI is relative, but the Destination header needs an absolute URI, so
          // getBase() is prepended; every MOVE in this class follows that pattern.
          super.request.setHeader("Destination", new StringBuffer().append(getBase()).append(wspUriB).append("/test").toString());
          // Overwrite F rules out replacing an existing target. The expected 403 therefore has to
          // come from the move crossing from workspace A into workspace B.
          super.request.setHeader("Overwrite", "F");
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_FORBIDDEN);

          // is 'bind' supported?
          boolean bindIsSupported = false;
          // OPTIONS request on workspace B with the x-greenbytes-resource-context header tells whether BIND is offered
          clear(super.request);
          super.request.setMethod("OPTIONS");
          super.request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
          super.request.setURI(wspUriB);
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_OK);
          String allow = response.getHeader("allow");
          Assert.assertTrue("Allow header must be present in OPTIONS response", allow != null);
          // Splitting on both comma and space turns an Allow value such as "GET, PUT, BIND" into
          // separate tokens. The match is case-sensitive and the loop stops at the first "BIND".
          StringTokenizer st = new StringTokenizer(allow, ", ");
          while (st.hasMoreElements() && !bindIsSupported)
          { // check if allow header contains BIND verb
            String s = st.nextToken();
            if (s.equals("BIND"))
            {
              bindIsSupported = true;
            }
          }
          // try to bind workspace A test into B
          clear(super.request);
          super.request.setMethod("BIND");
          super.request.setHeader("x-greenbytes-resource-context", "allow-bind-method=yes");
          super.request.setURI(wspUriB);

          // The bind body names segment "test" in B and points its href at A's test resource,
          // which is a binding across workspaces.
          super.request.setBody(new StringBuffer().append("<bind xmlns='DAV:'><segment>test</segment><href>").append(wspUriA).append("/test")
              .append("</href></bind>")
              .toString());
          response = super.requester.perform(super.request);
          // A server that offers BIND must still refuse this cross-workspace bind with 403; one
          // that doesn't offer it must answer 405.
          checkResponseCode(response, bindIsSupported ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          break;
        }
        case 2:
        {
          // Workspace C's URI follows the same scheme with suffix "wspc"; it doesn't exist yet and
          // is created by the rename below.
          wspUriC = new StringBuffer().append(wspColUri).append(getLocalpart().substring(getLocalpart().lastIndexOf('/'))).append("wspc").toString();
          // try to move a wokspace out of workspace collection
          clear(super.request);
          super.request.setMethod("MOVE");
          super.request.setURI(wspUriB);
          // The target lies under the local part, outside the workspace collection, so moving a
          // workspace there must be refused with 403.
          super.request.setHeader("Destination", new StringBuffer().append(getBaseAndLocalpart()).append("/wspinvalidtarget").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_FORBIDDEN);
          // rename the workspace within the workspace collection
          clear(super.request);
          super.request.setMethod("MOVE");
          super.request.setURI(wspUriB);
          super.request.setHeader("Overwrite", "F");
          // Renames B to C within the workspace collection. Afterwards wspUriB still holds the old
          // URI, which no longer exists, so the clean-up accepts 404 for it.
          super.request.setHeader("Destination", new StringBuffer().append(getBase()).append(wspUriC).toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          break;
        }
        case 3:
        {
          // put a file into the local part
          clear(super.request);
          super.request.setMethod("PUT");
          // The source resource is created in the local part, not in any workspace, so its version
          // can later be bound into workspaces.
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestvcr").toString());
          super.request.setBody("sdkhfkshadfksad");
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // make vcr
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestvcr").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // remember vhr for final test case clean-up
          vhr = getProperty(new StringBuffer().append(getLocalpart()).append("/wsptestvcr").toString(), Consts.N_version_history);
          // Each version history URI is stored in vhrs so the clean-up branch can try to delete
          // it.
          vhrs.add(getRelativeUriFromPropertyHrefs(vhr));
          // retrieve initial version of vcr
          propElt = getProperty(new StringBuffer().append(getLocalpart()).append("/wsptestvcr").toString(), Consts.N_checked_in);
          Assert.assertTrue(propElt != null);
          // The checked-in property of the new vcr gives the initial version's URI, which is used
          // as the href in the VERSION-CONTROL bodies below.
          version = getRelativeUriFromPropertyHrefs(propElt);
          Assert.assertTrue(version != null);
          // try to version control the existing resource '/test' of workspace A with that version
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(wspUriA).append("/test").toString());
          // A version-control body on the already existing /test in workspace A must give 409,
          // since /test already exists there.
          super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(version)
              .append("</href></version></version-control>").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CONFLICT);
          // put invalid vcr binding into workspace a
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(wspUriA).append("/vcr").toString());
          // Here the href names the vcr in the local part instead of a version, and the server
          // must reject that with 403.
          super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(getLocalpart()).append("/wsptestvcr")
              .append("</href></version></version-control>").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_FORBIDDEN);
          // put vcr binding into workspace a
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(wspUriA).append("/vcr").toString());
          // With a real version href, an unmapped URI in workspace A gets a new vcr, answered with
          // 201.
          super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(version)
              .append("</href></version></version-control>").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // check vcr workspace props
          propElt = getProperty(new StringBuffer().append(wspUriA).append("/vcr").toString(), Consts.N_workspace);
          Assert.assertTrue(propElt != null);
          // The new vcr must report workspace A as its workspace, compared after normalising the
          // property href to a relative URI.
          Assert.assertTrue(wspUriA.equals(getRelativeUriFromPropertyHrefs(propElt)));
          // report vcr
          clear(super.request);
          super.request.setMethod("REPORT");
          super.request.setURI(new StringBuffer().append(wspUriA).append("/vcr").toString());
          // The version-tree report of the new vcr is checked through checkMultistatus against
          // this test's respfile.
          checkMultistatus("<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile);
          break;
        }
        case 4:
        {
          // retrieve checked-in version of vcr
          propElt = getProperty(new StringBuffer().append(wspUriA).append("/vcr").toString(), Consts.N_checked_in);
          Assert.assertTrue(propElt != null);
          version = getRelativeUriFromPropertyHrefs(propElt);
          Assert.assertTrue(version != null);
          // try to put second vcr from same version history of wspA into wspA
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(wspUriA).append("/vcr2").toString());
          super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(version)
              .append("</href></version></version-control>").toString());
          response = super.requester.perform(super.request);
          // A second vcr from the same version history in the same workspace must be refused with
          // 409.
          checkResponseCode(response, HttpServletResponse.SC_CONFLICT);
          // put second vcr from same version history into wspC
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(wspUriC).append("/vcr").toString());
          super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(version)
              .append("</href></version></version-control>").toString());
          response = super.requester.perform(super.request);
          // Workspace C exists because case 2 renamed B to it. A vcr there from the same history
          // is allowed, since it is a different workspace.
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // check vcr workspace prop
          propElt = getProperty(new StringBuffer().append(wspUriC).append("/vcr").toString(), Consts.N_workspace);
          Assert.assertTrue(propElt != null);
          Assert.assertTrue(wspUriC.equals(getRelativeUriFromPropertyHrefs(propElt)));
          // report vcr
          clear(super.request);
          super.request.setMethod("REPORT");
          super.request.setURI(new StringBuffer().append(wspUriC).append("/vcr").toString());
          checkMultistatus("<version-tree xmlns='DAV:'><prop><comment/><version-name/><successor-set/></prop></version-tree>", respfile);
          break;
        }
        case 5:
        {
          // make collection /col into workspace C
          super.request.setMethod("MKCOL");
          // No clear() comes before this branch's first request because the request was cleared at
          // the top of runTest and not used since.
          super.request.setURI(new StringBuffer().append(wspUriC).append("/col").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // move vcr into collection /col
          clear(super.request);
          super.request.setMethod("MOVE");
          super.request.setURI(new StringBuffer().append(wspUriC).append("/vcr").toString());
          // Moves case 4's vcr in workspace C into the new /col, a move that stays inside one
          // workspace and must succeed with 201.
          super.request.setHeader("Destination", new StringBuffer().append(getBase()).append(wspUriC).append("/col/vcr").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          break;
        }
        case 6:
        {
          // make collection /wsptestcol
          clear(super.request);
          super.request.setMethod("MKCOL");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestcol").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // put /wsptestcol/vcr
          clear(super.request);
          super.request.setMethod("PUT");
          // The collection gets a member before it is itself version-controlled, so its version
          // includes a version-controlled member named vcr.
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestcol/vcr").toString());
          super.request.setBody("initial content of '/wsptestcol/vcr'");
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // make it vcr
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestcol/vcr").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_CREATED);
          // remember vhr for final test case clean-up
          vhr = getProperty(new StringBuffer().append(getLocalpart()).append("/wsptestcol/vcr").toString(), Consts.N_version_history);
          vhrs.add(getRelativeUriFromPropertyHrefs(vhr));
          // try to make the collection version controlled
          clear(super.request);
          super.request.setMethod("VERSION-CONTROL");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestcol").toString());
          response = super.requester.perform(super.request);
          // Both 201 and 501 are passed as acceptable, so servers without version-controlled
          // collections don't fail here. Only the 201 path goes on to test workspace collections.
          checkResponseCode(response, HttpServletResponse.SC_CREATED, HttpServletResponse.SC_NOT_IMPLEMENTED);
          if (response.getStatus() == HttpServletResponse.SC_CREATED)
          { // implementing version controlled collections
            // remember vhr for final test case clean-up
            vhr = getProperty(new StringBuffer().append(getLocalpart()).append("/wsptestcol").toString(), Consts.N_version_history);
            vhrs.add(getRelativeUriFromPropertyHrefs(vhr));
            // retrieve initial version of version controlled collection
            propElt = getProperty(new StringBuffer().append(getLocalpart()).append("/wsptestcol").toString(), Consts.N_checked_in);
            Assert.assertTrue(propElt != null);
            version = getRelativeUriFromPropertyHrefs(propElt);
            Assert.assertTrue(version != null);
            // put generated version controlled collection into workspace
            clear(super.request);
            super.request.setMethod("VERSION-CONTROL");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            // Binds the collection's initial version into workspace A as /vcc. A 501 here also
            // leaves wcolSupported false, so cases 7 and 8 turn into no-ops.
            super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(version)
                .append("</href></version></version-control>").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED, HttpServletResponse.SC_NOT_IMPLEMENTED);
            // check generated version controlled resource
            wcolSupported = response.getStatus() == HttpServletResponse.SC_CREATED;
            if (wcolSupported)
            {
              // Because /wsptestcol/vcr was version-controlled before the collection's version was
              // taken, the workspace copy must contain a vcr member with a checked-in version.
              Element checkedinProp = getProperty(new StringBuffer().append(wspUriA).append("/vcc/vcr").toString(), Consts.N_checked_in);
              Assert.assertTrue(new StringBuffer().append("missing checked-in version of ").append(wspUriA).append("/vcc/vcr").toString(), checkedinProp != null);
            }
          }
          break;
        }
        case 7:
        {
          if (wcolSupported)
          { // checkout
            clear(super.request);
            // The collection must be checked out before members can be added, moved or removed.
            super.request.setMethod("CHECKOUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_OK);
            // put '/vcc/a', '/vcc/b', '/vcc/c'
            clear(super.request);
            super.request.setMethod("PUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/a").toString());
            super.request.setBody("initial content of 'a'");
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            clear(super.request);
            super.request.setMethod("PUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/b").toString());
            super.request.setBody("initial content of 'b'");
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            clear(super.request);
            super.request.setMethod("PUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/c").toString());
            super.request.setBody("initial content of 'c'");
            response = super.requester.perform(super.request);
            // Three members are created, but only a and b are put under version control below; c
            // stays unversioned.
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // make '/vcc/a' and '/vcc/b' vcrs
            clear(super.request);
            super.request.setMethod("VERSION-CONTROL");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/a").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            vhr = getProperty(new StringBuffer().append(wspUriA).append("/vcc/a").toString(), Consts.N_version_history);
            // The histories of a and b are also remembered for clean-up, even though they were
            // created inside the workspace.
            vhrs.add(getRelativeUriFromPropertyHrefs(vhr));
            clear(super.request);
            super.request.setMethod("VERSION-CONTROL");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/b").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            vhr = getProperty(new StringBuffer().append(wspUriA).append("/vcc/b").toString(), Consts.N_version_history);
            vhrs.add(getRelativeUriFromPropertyHrefs(vhr));
            // checkin and keep checkedout
            clear(super.request);
            super.request.setMethod("CHECKIN");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            // keep-checked-out stores a new collection version holding a and b while leaving /vcc
            // checked out, so the MOVE below is still allowed.
            super.request.setBody("<checkin xmlns='DAV:'><keep-checked-out/></checkin>");
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // move '/vcc/a' out of '/vcc' within workspace A
            clear(super.request);
            super.request.setMethod("MOVE");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/a").toString());
            // Moves a out of /vcc to the top of workspace A, staying inside one workspace.
            super.request.setHeader("Destination", new StringBuffer().append(getBase()).append(wspUriA).append("/a").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // uncheckout
            clear(super.request);
            super.request.setMethod("UNCHECKOUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            response = super.requester.perform(super.request);
            // UNCHECKOUT returns /vcc to the version just checked in, which still has a member a.
            // So /vcc/a reappears while /a still exists.
            checkResponseCode(response, HttpServletResponse.SC_OK);
            // retrieve resourceids of '/vcc/a' and '/a' and check them for equality
            Element r1 = getProperty(new StringBuffer().append(wspUriA).append("/vcc/a").toString(), Consts.N_resource_id);
            Element r2 = getProperty(new StringBuffer().append(wspUriA).append("/a").toString(), Consts.N_resource_id);
            // Both properties are serialised with DomSerializer and compared as strings. Equal
            // text means both URIs are bindings to the same resource.
            Assert.assertTrue(DomSerializer.toString(r1, false).equals(DomSerializer.toString(r2, false)));
          }
          break;
        }
        case 8:
        {
          if (wcolSupported)
          { // checkout vcc
            clear(super.request);
            super.request.setMethod("CHECKOUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_OK);
            // put new file, version control it and create new binding for it in vcc
            clear(super.request);
            super.request.setMethod("PUT");
            // The new resource lives in the local part, outside the workspace, so /vcc/d below is
            // a vcr created from another place's version.
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/justanothervcr").toString());
            super.request.setBody("just another initial content");
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // make vcr
            clear(super.request);
            super.request.setMethod("VERSION-CONTROL");
            super.request.setURI(new StringBuffer().append(getLocalpart()).append("/justanothervcr").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // remember vhr for final test case clean-up
            vhr = getProperty(new StringBuffer().append(getLocalpart()).append("/justanothervcr").toString(), Consts.N_version_history);
            vhrs.add(getRelativeUriFromPropertyHrefs(vhr));
            // retrieve checked-in version of vcr
            propElt = getProperty(new StringBuffer().append(getLocalpart()).append("/justanothervcr").toString(), Consts.N_checked_in);
            Assert.assertTrue(propElt != null);
            version = getRelativeUriFromPropertyHrefs(propElt);
            Assert.assertTrue(version != null);
            // make binding
            clear(super.request);
            super.request.setMethod("VERSION-CONTROL");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/d").toString());
            // Adds member d to the checked-out /vcc by version-controlling an unmapped URI with
            // the version of /justanothervcr.
            super.request.setBody(new StringBuffer().append("<version-control xmlns='DAV:'><version><href>").append(version)
                .append("</href></version></version-control>").toString());
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // checkin vcc
            clear(super.request);
            super.request.setMethod("CHECKIN");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            // Checking in with keep-checked-out records a collection version that contains d,
            // which is what makes d come back after the UNCHECKOUT below.
            super.request.setBody("<checkin xmlns='DAV:'><keep-checked-out/></checkin>");
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_CREATED);
            // delete binding '/vcc/d'
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc/d").toString());
            response = super.requester.perform(super.request);
            // Removes the binding d from the still checked-out /vcc; 204 is the only accepted
            // status.
            checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT);
            // uncheckout vcc
            clear(super.request);
            super.request.setMethod("UNCHECKOUT");
            super.request.setURI(new StringBuffer().append(wspUriA).append("/vcc").toString());
            response = super.requester.perform(super.request);
            // UNCHECKOUT returns /vcc to the checked-in version, which holds d, so /vcc/d is
            // mapped again when its resource-id is read below.
            checkResponseCode(response, HttpServletResponse.SC_OK);
            // retrieve resourceids of '/vcc/d' and '/justanothervcr' and check them for different
            Element r1 = getProperty(new StringBuffer().append(wspUriA).append("/vcc/d").toString(), Consts.N_resource_id);
            Element r2 = getProperty(new StringBuffer().append(getLocalpart()).append("/justanothervcr").toString(), Consts.N_resource_id);
            // Unlike case 7, the resource-ids must differ: /vcc/d is a separate vcr in the
            // workspace, not another binding of /justanothervcr.
            Assert.assertTrue(!DomSerializer.toString(r1, false).equals(DomSerializer.toString(r2, false)));
          }
          break;
        }
        default:
        {
          // clean up
          if (wspUriA != null)
          {
            // The clean-up accepts 204 or 404 throughout, so resources that earlier cases never
            // created, moved away (such as workspace B) or already removed don't fail it.
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(wspUriA);
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
          }
          if (wspUriB != null)
          {
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(wspUriB);
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
          }
          if (wspUriC != null)
          {
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(wspUriC);
            response = super.requester.perform(super.request);
            checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
          }
          // delete other resources from workspaces
          // wsptestvcr
          clear(super.request);
          super.request.setMethod("DELETE");
          // The local-part resources have to be deleted separately because they sit outside every
          // workspace.
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestvcr").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
          // justanothervcr
          clear(super.request);
          super.request.setMethod("DELETE");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/justanothervcr").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
          // /wsptestcol
          clear(super.request);
          super.request.setMethod("DELETE");
          super.request.setURI(new StringBuffer().append(getLocalpart()).append("/wsptestcol").toString());
          response = super.requester.perform(super.request);
          checkResponseCode(response, HttpServletResponse.SC_NO_CONTENT, HttpServletResponse.SC_NOT_FOUND);
          // version history properties
          for (Iterator it = vhrs.iterator(); it.hasNext();)
          {
            // Version history URIs were collected over all cases. A HashSet keeps each one once
            // and gives no fixed order for the deletes.
            String uri = it.next().toString();
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(uri);
            response = super.requester.perform(super.request);
            // The expected status depends on vhrPreserved(): 204 when it returns true, 404
            // otherwise. Either way only that one status is accepted.
            checkResponseCode(response, vhrPreserved() ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The stack trace is rendered into a string so the JUnit failure message keeps it. Failed
      // assertions are Errors, not Exceptions, so they pass through this catch unchanged.
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
  }

}
