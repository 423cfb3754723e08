/*
 * Runs a numbered sequence of WebDAV checks against a server's support for internal links
 * (redirect references) and a dynamic "flex" variant of them. Each instance is built with a test
 * number that picks its description from desc. runTest then switches on that number to send one or
 * more requests and assert on status codes, headers or stored multistatus files. The cases share
 * state on the server (the /ilcontainer tree built up step by step) and in two static capability
 * flags, so they must run in ascending order, starting at 0 and ending with the cleanup entry.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.UriReference;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

import org.w3c.dom.Element;

/**
 * One test member per numbered case; the test number inherited from TestMember (nr) selects both
 * the description and the branch taken in runTest.
 */
public class InternalLinksTest extends TestMember
{
   /**
    * Empty internal-link element in its own default namespace, spliced into the DAV:resourcetype
    * of every plain MKRESOURCE body below.
    */
   public static final String ELEMENT_internal_link =
      "<" +
      Consts.N_SAP_internal_link.getLocalName() +
      " xmlns='" + Consts.N_SAP_internal_link.getNamespaceUri() + "'/>";

   /**
    * Same internal-link element, but with a child whose tag is the local name of N_SAP_dynamic.
    * The child carries no xmlns of its own, so it inherits the parent's default namespace. It is
    * therefore in the internal-link namespace, whatever namespace N_SAP_dynamic itself declares.
    */
   public static String ELEMENT_flex_link =
      "<" +
      Consts.N_SAP_internal_link.getLocalName() +
      " xmlns='" + Consts.N_SAP_internal_link.getNamespaceUri() +
      "'><" + Consts.N_SAP_dynamic.getLocalName() + "/></" + 
      Consts.N_SAP_internal_link.getLocalName() + ">";

   /**
    * Index i describes case i of runTest. The numeric prefixes only label the cases; dispatch uses
    * the array position. The unnumbered last entry is reached through the switch's default branch,
    * so it must stay last for cleanup to run after every other case.
    */
   private static final String desc[] =
   {
      "00 IL create collection",
      "01 IL MKRESOURCE internal link",
      "02 IL REPORT/expand-property internal link",
      "03 IL make container ordered",
      "04 IL MKRESOURCE another internal link",
      "05 IL PROPFIND internal link (after making parent ordered)",
      "06 IL relative link to parent collection",
      "07 IL relative link to relative link to parent collection",
      "08 IL relative link in subcollection to relative link to relative link to parent collection",
      "09 IL SEARCH collection with possibly infinite link",
      "10 IL create link loop direct",
      "11 IL create link loop by rename",
      "12 IL COPY collection with possibly infinite link",
      "13 IL DELETE collection with possibly infinite link",
      "14 IL link to external resource",
      "15 IL link to root resource",
      "16 IL link to parent of root resource",
      "17 IL link to etc repository",
      "18 IL create flex link",
      "19 IL PROPFIND flex link",
      "20 IL MOVE flex link target",
      "21 IL PROPFIND flex link",
      "22 IL DELETE flex link target",
      "23 IL HEAD flex link",
      "24 IL create internal link a pointing to a/a, then delete it",
      "25 IL MOVE collection with possibly infinite link",
      "   IL cleanup"
   };

   /**
    * Derived from desc, so adding a description adds one more test instance. Here it is 27: cases
    * 0 to 25 plus cleanup.
    */
   public static int NrOfTests = desc.length;

   public InternalLinksTest(Integer nt)
   {
      // nt must lie in 0..NrOfTests-1; any other value makes the array lookup throw before the
      // member is built.
      super(nt, desc[nt.intValue()]);
   }

   /**
    * Static so that the outcome of case 1 carries over to every later instance. Case 1 clears it
    * on a 501 reply, and from then on all internal-link cases skip their requests.
    */
   private static boolean supportsInternalLinks = true;
   /**
    * Starts false and is set only by case 18 on a 201 reply. Cases 19 to 23 run only after the
    * server has accepted a flex link.
    */
   private static boolean supportsFlexLinks = false;

   /**
    * @see com.torberel.wcm.protocol.webdav.server.tests.TestMember#runTest()
    */
   protected void runTest()
   {
      // Only the first case logs the suite identifier, so the log shows it once per run.
      if (nr == 0)
         logIdentifier("IL");
      // Per-case file holding the expected response body, used by checkMultistatus and
      // checkResponseDocument in the cases that compare documents.
      String respfile = "INTERNALLINK-" + THREEDIGITS.format(nr) + ".txt";
      String container = "/ilcontainer";
      String container2 = "/ilcontainer2";
      try
      {
         // The request object is reused across cases. Resetting it first keeps headers and bodies
         // from an earlier case out of this one.
         clear(request);
         IResponse response;
         switch (nr)
         {
            // Every later case places its resources under this collection, so a failure here
            // cascades into the rest.
            case 0: // create collection for link test
               request.setMethod("MKCOL");
               setRelativeURI(container);
               response = requester.perform(request);
               checkResponseCode(response, 201);
               break;
            case 1: // PUT
               // Creates the resource the first link points at. No body is set after the reset, so
               // the PUT sends an empty entity.
               request.setMethod("PUT");
               setRelativeURI(container + "/target");
               response = requester.perform(request);
               checkResponseCode(response, 201);
               request.clear();
               request.setMethod("MKRESOURCE");
               setRelativeURI(container + "/il");
               // Sets DAV:resourcetype to the internal-link element and DAV:reftarget to an
               // absolute path. The path is the server-relative local part plus container plus
               // "/target", i.e. the resource created just above.
               request
                  .setBody(
                     "<propertyupdate xmlns='DAV:'>"
                        + "<set><prop><resourcetype> "
                        + ELEMENT_internal_link
                        + "</resourcetype>"
                        + "<reftarget><href>"
                        + getLocalpart()
                        + container
                        + "/target</href></reftarget>"
                        + "</prop>"
                        + "</set>"
                        + "</propertyupdate>");
               response = requester.perform(request);
               // Both 201 and 501 are passed as allowed codes. A 501 is read as "not implemented"
               // and disables all later internal-link cases rather than failing them.
               checkResponseCode(response, 201, 501);
               if (response.getStatus() == 501)
                  supportsInternalLinks = false;
               logComment("internal-links:" + supportsInternalLinks);
               if (supportsInternalLinks)
               {
                  // An internal link has no content of its own, so the test asserts that asking it
                  // for DAV:getetag returns no element.
                  Element element =
                     getProperty(getLocalpart() + container + "/il", Consts.N_getetag);
                  Assert.assertTrue(
                     "DAV:getetag should "
                        + "not be present on internal link: "
                        + element,
                     element == null);
               }
               break;
            case 2: // REPORT/expand-property
               if (supportsInternalLinks)
               {
                  request.setMethod("REPORT");
                  setRelativeURI(container + "/il");
                  request.setHeader("Depth", "0");
                  // With Apply-To-Redirect-Ref set to T, the REPORT addresses the link itself
                  // rather than being redirected. The expand-property reply then follows reftarget
                  // and reports the target's resourcetype, compared against respfile.
                  request.setHeader("Apply-To-Redirect-Ref", "T");
                  checkMultistatus(
                     "<expand-property xmlns='DAV:'>"
                        + "<property name='reftarget'>"
                        + "<property name='resourcetype'/>"
                        + "</property>"
                        + "</expand-property>",
                     respfile);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/il");
                  request.setHeader("Depth", "0");
                  // Without that header, the same URI must answer with a 302 redirect. It must
                  // also carry both a Location and a Redirect-Ref header; only their presence is
                  // checked here.
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  Assert.assertTrue(response.getHeader("Location") != null);
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 3: // ORDERPATCH
               if (supportsInternalLinks)
               {
                  request.setMethod("ORDERPATCH");
                  setRelativeURI(container);
                  // Switches the container to a custom ordering. The ordering-type is a URI chosen
                  // by the client; the server is only expected to accept it with 200. Case 4's
                  // Position header relies on this.
                  request
                     .setBody(
                        "<orderpatch xmlns='DAV:'>"
                           + "<ordering-type>"
                           + "<href>mailto:tester@ordering.example?subject=ordering tests</href>"
                           + "</ordering-type>"
                           + "</orderpatch>");
                  response = requester.perform(request);
                  checkResponseCode(response, 200);
               }
               break;
            case 4: // MKRESOURCE
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  // Position: last asks the server to put il2 at the end of the ordering set up in
                  // case 3.
                  request.setHeader("Position", "last");
                  setRelativeURI(container + "/il2");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>"
                           + getLocalpart()
                           + container
                           + "/target</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
               }
               break;
            case 5: // PROPFIND
               if (supportsInternalLinks)
               {
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/il2");
                  request.setHeader("Depth", "0");
                  // Reads the link's own stored reftarget (compared with respfile). A second,
                  // unflagged PROPFIND then checks where the redirect actually goes.
                  request.setHeader("Apply-to-redirect-ref", "T");
                  checkMultistatus(
                     "<propfind xmlns='DAV:'><prop><reftarget /></prop></propfind>",
                     respfile);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/il2");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  String location = response.getHeader("Location");
                  HttpUrl base = m_factory.getBase();
                  IUri expectedLocation =
                     base.resolve(
                        new UriReference(
                           getLocalpart() + container + "/target",
                           null,
                           null));
                  Assert.assertTrue(
                     "wrong location: "
                        + location
                        + " expected "
                        + expectedLocation,
                     sameURI(location, expectedLocation.toString()));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);

               }
               break;
            case 6: // relative link to parent collection
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  request.setHeader("Position", "last");
                  setRelativeURI(container + "/il3");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>..</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/il3");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  String location = response.getHeader("Location");
                  HttpUrl base = m_factory.getBase();
                  IUri expectedLocation =
                     base.resolve(
                        new UriReference(getLocalpart() + "/", null, null));
                  Assert.assertTrue(
                     "wrong location: "
                        + location
                        + " expected "
                        + expectedLocation,
                     sameURI(location, expectedLocation.toString()));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
                  clear(request);
                  request.setMethod("PROPFIND");
                  // The same link is asked for with a trailing slash, and the expected Location is
                  // unchanged. Resolving ".." against ".../il3/" would yield
                  // localpart/ilcontainer/, so this checks that the server resolves against the
                  // link's stored path, not the request URI.
                  setRelativeURI(container + "/il3/");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  location = response.getHeader("Location");
                  base = m_factory.getBase();
                  expectedLocation =
                     base.resolve(
                        new UriReference(getLocalpart() + "/", null, null));
                  Assert.assertTrue(
                     "wrong location: "
                        + location
                        + " expected "
                        + expectedLocation,
                     sameURI(location, expectedLocation.toString()));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 7: // relative link to relative link to parent collection
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  request.setHeader("Position", "last");
                  setRelativeURI(container + "/il4");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>./il3</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/il4");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  String location = response.getHeader("Location");
                  HttpUrl base = m_factory.getBase();
                  // The Location must be il3 itself, not the parent collection that il3 in turn
                  // points at.
                  IUri expectedLocation =
                     base.resolve(
                        new UriReference(
                           getLocalpart() + container + "/il3",
                           null,
                           null));
                  Assert.assertTrue(
                     "wrong location: "
                        + location
                        + " expected "
                        + expectedLocation,
                     sameURI(location, expectedLocation.toString()));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 8: // relative link in subcollection to relative link to relative link to parent collection
               if (supportsInternalLinks)
               {
                  request.setMethod("MKCOL");
                  // The subcollection lets a link use "../" across a real collection boundary.
                  setRelativeURI(container + "/collection");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/collection/il5");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>../il4</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/collection/il5");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  String location = response.getHeader("Location");
                  HttpUrl base = m_factory.getBase();
                  IUri expectedLocation =
                     base.resolve(
                        new UriReference(
                           getLocalpart() + container + "/il4",
                           null,
                           null));
                  Assert.assertTrue(
                     "wrong location: "
                        + location
                        + " expected "
                        + expectedLocation,
                     sameURI(location, expectedLocation.toString()));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 9: // SEARCH
               if (supportsInternalLinks)
               {
                  request.setMethod("SEARCH");
                  setRelativeURI(container + "/collection/il5");
                  // Searches the whole container at infinite depth. The container holds il3, which
                  // points back to its parent, so a server that followed links while searching
                  // could recurse without end. The result is compared with respfile.
                  checkMultistatus(
                     "<searchrequest xmlns='DAV:'>"
                        + "  <basicsearch><select><prop><resourcetype/></prop></select>"
                        + "    <from><scope><href>"
                        + getLocalpart()
                        + container
                        + "</href>"
                        + "          <depth>infinity</depth></scope>"
                        + "    </from>"
                        + "  </basicsearch>"
                        + "</searchrequest>", respfile);
               }
               break;
            case 10: // direct internal link loop il4 -> il5 -> il4
               if (supportsInternalLinks)
               {
                  // Removes the il4 made in case 7, with Apply-to-redirect-ref so that the link
                  // itself is deleted and not its target.
                  request.setMethod("DELETE");
                  setRelativeURI(container + "/il4");
                  request.setHeader("Apply-to-redirect-ref", "T");
                  response = requester.perform(request);
                  checkResponseCode(response, 204);

                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/il4");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>./collection/il5</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 403, 201);
               }
               break;
            case 11: // internal link loop a -> b -> a
               if (supportsInternalLinks)
               {
                  request.setMethod("DELETE");
                  setRelativeURI(container + "/il4");
                  request.setHeader("Apply-to-redirect-ref", "T");
                  response = requester.perform(request);
                  // 404 covers the branch of case 10 where the loop was refused and il4 no longer
                  // exists; 204 covers the branch where it was stored.
                  checkResponseCode(response, 204, 404);

                  clear(request);
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/il4");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>./collection/il6</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);

                  clear(request);
                  request.setMethod("MOVE");
                  // With the header, the MOVE renames the il5 link itself to il6. It keeps the
                  // relative target ../il4, so the rename closes the loop il4 -> il6 -> il4.
                  request.setHeader("Apply-to-redirect-ref", "T");
                  setRelativeURI(container + "/collection/il5");
                  request.setHeader(
                     "Destination",
                     getBase() + getLocalpart() + container + "/collection/il6");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/collection/il6");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  String location = response.getHeader("Location");
                  HttpUrl base = m_factory.getBase();
                  // "../il4", resolved from localpart/ilcontainer/collection/il6, gives
                  // localpart/ilcontainer/il4. A single 302 to that path shows the server answers
                  // one hop despite the loop.
                  IUri expectedLocation =
                     base.resolve(
                        new UriReference(
                           getLocalpart() + container + "/il4",
                           null,
                           null));
                  Assert.assertTrue(
                     "wrong location: "
                        + location
                        + " expected "
                        + expectedLocation,
                     sameURI(location, expectedLocation.toString()));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 12: // COPY
               if (supportsInternalLinks)
               {
                  // Selects every DAV:location element, so that part of the 207 body is used when
                  // comparing it with respfile.
                  DomPath locations = new DomPath("//D:location", DomPath.DEFAULT_NAMESPACE_BINDINGS);

                  clear(request);

                  request.setMethod("COPY");
                  setRelativeURI(container);
                  // A plain COPY of a tree containing looping links is expected to end in a 207
                  // multistatus. Its per-resource results are compared against respfile.
                  request.setHeader("Destination", getBaseAndLocalpart() + container2);

                  response = requester.perform(request);
                  checkResponseCode(response, 207);
                  checkResponseDocument(response, respfile, locations);

                  clear(request);

                  request.setMethod("COPY");
                  setRelativeURI(container);
                  // The second COPY treats links as plain resources. It expects 204 because the
                  // destination already exists after the first COPY.
                  request.setHeader("Apply-To-Redirect-Ref", "T");
                  request.setHeader("Destination", getBaseAndLocalpart() + container2);

                  response = requester.perform(request);
                  checkResponseCode(response, 204);
               }
               break;
            case 13: // DELETE
               if (supportsInternalLinks)
               {
                  request.setMethod("DELETE");
                  setRelativeURI(container2);
                  response = requester.perform(request);
                  // Removes the copy from case 12. 404 is allowed for the case where that copy
                  // left nothing at container2.
                  checkResponseCode(response, 204, 404);
               }
               break;
            case 14: // link to external resource
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/ilnowork");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>http://external.example</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 502);
               }
               break;
            case 15: // link to root resource
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/ilroot");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>../../..</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
               }
               break;
            case 16: // link to parent of root resource
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/ilnowork2");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>../../../..</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 502);
               }
               break;
            case 17: // link to etc repository
               if (supportsInternalLinks)
               {
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/ilnowork3");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>../../../etc</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
               }
               break;
            case 18: // PUT flextarget, MKRESOURCE flexlink
               if (supportsInternalLinks)
               {
                  request.setMethod("PUT");
                  setRelativeURI(container + "/flexlinktarget");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  // Resets the request after the PUT so that the MKRESOURCE starts without the
                  // PUT's settings.
                  request.clear();
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/flexlink");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_flex_link
                           + "</resourcetype>"
                           + "<reftarget><href>"
                           + getLocalpart()
                           + container
                           + "/flexlinktarget</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(
                     response,
                     201,
                     501);
                  // Only a 201 turns flex-link support on. A 501 leaves the flag false, so cases
                  // 19 to 23 then send nothing.
                  if (response.getStatus() == 201)
                     supportsFlexLinks = true;
                  logComment("flexlinks:" + supportsFlexLinks);
               }
               break;
            case 19: // PROPFIND flex link
               if (supportsFlexLinks)
               {
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/flexlink");
                  request.setHeader("Depth", "0");
                  request.setHeader("Apply-To-Redirect-Ref", "T");
                  checkMultistatus(
                     "<propfind xmlns='DAV:'><prop><reftarget /><resourcetype /></prop></propfind>",
                     respfile);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/flexlink");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  // Only the suffix of Location is checked here, unlike the full-URI comparisons
                  // used for plain links.
                  Assert.assertTrue(
                     response.getHeader("Location").endsWith("/flexlinktarget"));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 20: // MOVE target out of the way
               if (supportsFlexLinks)
               {
                  request.setMethod("MOVE");
                  setRelativeURI(container + "/flexlinktarget");
                  // Moves the flex link's target to a new name. Cases 21 to 23 check how the link
                  // reacts to this.
                  request.setHeader(
                     "Destination",
                     getBase()
                        + getLocalpart()
                        + container
                        + "/newflexlinktarget");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
               }
               break;
            case 21: // PROPFIND flex link (again)
               if (supportsFlexLinks)
               {
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/flexlink");
                  request.setHeader("Depth", "0");
                  request.setHeader("Apply-To-Redirect-Ref", "T");
                  checkMultistatus(
                     "<propfind xmlns='DAV:'><prop><reftarget /></prop></propfind>",
                     respfile);
                  clear(request);
                  request.setMethod("PROPFIND");
                  setRelativeURI(container + "/flexlink");
                  request.setHeader("Depth", "0");
                  response = requester.perform(request);
                  checkResponseCode(response, 302);
                  // After the move, the redirect must name the target's new path. This shows that
                  // the flex link follows its target instead of keeping the old path.
                  Assert.assertTrue(
                     response.getHeader("Location").endsWith(
                        "/newflexlinktarget"));
                  Assert.assertTrue(response.getHeader("Redirect-Ref") != null);
               }
               break;
            case 22: // DELETE target out of the way
               if (supportsFlexLinks)
               {
                  request.setMethod("DELETE");
                  // Deleting the moved target leaves the flex link with nothing to point at.
                  setRelativeURI(container + "/newflexlinktarget");
                  response = requester.perform(request);
                  checkResponseCode(response, 204);
               }
               break;
            case 23: // HEAD flex link
               if (supportsFlexLinks)
               {
                  request.setMethod("HEAD");
                  setRelativeURI(container + "/flexlink");
                  response = requester.perform(request);
                  // A HEAD on the flex link, now that its target is gone, is expected to answer
                  // 404 rather than a redirect.
                  checkResponseCode(response, 404);
               }
               break;
            case 24:
               if (supportsInternalLinks)
               {
                  clear(request);
                  request.setMethod("MKRESOURCE");
                  setRelativeURI(container + "/selfchildlink");
                  request
                     .setBody(
                        "<propertyupdate xmlns='DAV:'>"
                           + "<set><prop><resourcetype>"
                           + ELEMENT_internal_link
                           + "</resourcetype>"
                           + "<reftarget><href>"
                           + getLocalpart()
                           + container
                           + "/selfchildlink/x</href></reftarget>"
                           + "</prop>"
                           + "</set>"
                           + "</propertyupdate>");
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  clear(request);
                  request.setMethod("DELETE");
                  setRelativeURI(container + "/selfchildlink");
                  response = requester.perform(request);
                  // Without Apply-To-Redirect-Ref, DELETE is redirected with 302 and removes
                  // nothing.
                  checkResponseCode(response, 302);
                  clear(request);
                  request.setMethod("DELETE");
                  setRelativeURI(container + "/selfchildlink");
                  // With the header, the DELETE acts on the link itself and removes it with 204.
                  request.setHeader("Apply-To-Redirect-Ref", "T");
                  response = requester.perform(request);
                  checkResponseCode(response, 204);
               }
               break;
            case 25:
               if (supportsInternalLinks)
               {
                  clear(request);
                  request.setMethod("MOVE");
                  // Moves the whole container, including the looping links built above, to
                  // container2. The move must end in 201.
                  setRelativeURI(container);
                  request.setHeader("Destination", getBaseAndLocalpart() + container2);
                  response = requester.perform(request);
                  checkResponseCode(response, 201);
                  clear(request);
                  request.setMethod("DELETE");
                  setRelativeURI(container2);
                  response = requester.perform(request);
                  // Removes the moved tree. 404 is allowed for the case where it is already
                  // absent.
                  checkResponseCode(response, 204, 404);
               }
               break;
            // Reached for the final description index. After case 25 the container has been moved
            // away, so 404 is an expected outcome alongside 204.
            default: // cleanup
               request.setMethod("DELETE");
               setRelativeURI(container);
               response = requester.perform(request);
               checkResponseCode(response, 204, 404);
         }
      }
      catch (Exception e)
      {
         // The stack trace goes to stderr and also into the failure message. This turns any
         // exception from a request into a test failure that shows where it arose.
         e.printStackTrace(System.err);
         StringWriter sw = new StringWriter();
         e.printStackTrace(new PrintWriter(sw));
         Assert.fail(sw.getBuffer().toString());
      }
   }
}
