/*
 * Runs a fixed, ordered sequence of WebDAV versioning scenarios on versioned collections against a
 * live server. Each test instance is built with a step number, and runTest runs that one step
 * through a switch. The steps depend on each other through static state. Step 0 creates and
 * version-controls /vc. Step 1 records the server's auto-version setting, which steps 2 and 4
 * consult, and step 3 saves a version URI that step 12 deletes. Version-history URIs collected
 * into the shared set vhrs are deleted by the final cleanup step. Any exception in a step becomes
 * a JUnit failure carrying its stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance runs only the step chosen by nr, so a full run needs one instance per index from 0
 * to NrOfTests - 1, executed in ascending order.
 */
public class VersionedCollectionTest extends TestMember {
    /**
     * Step titles indexed by step number; each two-digit prefix matches the case label in runTest,
     * and the last, unnumbered entry is the cleanup reached through the default branch.
     */
    private final static String[] desc =
    {"00 VC Setting up Versioned Collections",
        "01 VC get auto versioning property and remember it",
        "02 VC (non-auto) VC / PP on collection member of checked-in coll",
        "03 VC PUT into checked-out collection",
        "04 VC (non-auto) UN-VERSION-CONTROL inside checked-in collection",
        "05 VC UN-VERSION-CONTROL inside checked-out collection",
        "06 VC UNCHECKOUT",
        "07 VC CHECKOUT, add VCR, CHECKIN, CHECKOUT, delete VCR, create nVCR, UNCHECKOUT, DELETE/HEAD",
        "08 VC CHECKOUT, move VCR away, UNCHECKOUT",
        "09 VC CHECKOUT, delete VCR, UNCHECKOUT",
        "10 VC CHECKOUT, rename VCR, UNCHECKOUT",
        "11 VC UPDATE from collection version while member is checked out",
        "12 VC delete root version",
        "13 VC GET on parent of VC's VHR",
        "   VC cleanup"
    };

    /**
     * With fifteen titles this is 15, so the valid step numbers are 0 to 14 and step 14 is the
     * cleanup.
     */
    public final static int NrOfTests = desc.length;

    /**
     * Boxed step number; it must lie within the title array's range or the title lookup throws
     * ArrayIndexOutOfBoundsException before the test can run.
     */
    public VersionedCollectionTest(Integer nr) {
        // Passes the step number together with its title to the base class.
        super(nr, desc[nr.intValue()]);
    }

    /**
     * Static so the value found by step 1 survives into later instances; it stays false if step 1
     * never ran, in which case steps 2 and 4 still perform their conflict checks.
     */
    private static boolean hasAutoVersionedCollections = false;

    /**
     * Location of the collection version created by the CHECKIN in step 3; step 12 deletes it, so
     * it is null if step 3 did not run earlier in the same process.
     */
    private static String secondVersionOfCollection;

    /**
     * Version-history URIs gathered by the steps that version-control a resource, deleted one by
     * one in cleanup; as a HashSet it drops duplicate URIs and iterates in no fixed order.
     */
    public static Set vhrs = new HashSet();
    /**
     * Matches every D:href element at any depth; it is handed to each checkMultistatus call made
     * by steps 3, 5, 6 and 7.
     */
    private static DomPath hrefs = new DomPath("//D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);

    /**
     * Runs the request sequence for step nr, checking each status code and, for several steps,
     * comparing multistatus bodies with the file named after the step.
     */
    protected void runTest() {
        // The identifier is logged once, at the start of the sequence.
        if (nr == 0) {
            logIdentifier("VC");
        }
        // Name of the expected-response file for this step, made from a fixed prefix plus the step
        // number formatted by TWODIGITS.
        String respfile = "VERSIONED-COLL-" + TWODIGITS.format(nr) + ".txt";
        // Assertion failures from JUnit are Errors rather than Exceptions, so they pass this try
        // unchanged; only request or parsing exceptions reach the catch below.
        try {
            // The request object is shared across calls. Clearing it before a new method keeps a
            // body or header such as Depth or Destination, set for an earlier call, from being
            // sent again.
            clear(request);
            IResponse response;
            // Cases 0 to 13 are the numbered scenarios, and any other number falls through to the
            // cleanup in the default branch.
            switch (nr) {
                // Builds the fixture for the later steps: collection /vc with one plain member,
                // then /vc itself put under version control with that member inside.
                case 0 : {
                    // MKCOL /vc
                    // OPTIONS /vc expect DAV: version-controlled-collection
                    // PROPPATCH /vc <comment>Test Case 0</comment>
                    // PUT /vc/testresource
                    // VERSION-CONTROL /vc

                    request.setMethod("MKCOL");
                    // MKCOL must return 201, so /vc must not exist yet; a leftover /vc from an
                    // aborted run makes this step fail until cleanup has run.
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // Reuses the request from MKCOL without clearing, since MKCOL set only method
                    // and URI.
                    request.setMethod("OPTIONS");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // The DAV header must advertise version-controlled-collection somewhere in its
                    // value; otherwise the remaining steps are meaningless and this step fails.
                    Assert.assertTrue(response.getHeader("DAV").indexOf("version-controlled-collection") >= 0);

                    // The comment is set while /vc is still unversioned, so step 2 can later test
                    // that changing it on the checked-in collection is refused.
                    setProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_comment, "Test Case 0", false, 200);

                    // create member resource
                    clear(request);
                    // The body "test" gives the member some content before the collection's first
                    // version is made.
                    request.setMethod("PUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource").toString());
                    request.setBody("test");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);

                    // Placing /vc under version control makes it checked in, which steps 2 and 4
                    // rely on to provoke conflicts.
                    request.setMethod("VERSION-CONTROL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // The collection's version history is recorded so cleanup can remove it after
                    // /vc is gone.
                    Element vhr = getProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_version_history);
                    vhrs.add(getRelativeUriFromPropertyHrefs(vhr));

                    break;
                }

                // Reads the auto-version property of /vc once and stores the outcome in the static
                // flag for later steps.
                case 1 : {
                    // read auto-version of /vc
                    // remember hasAutoVersionedCollections

                    Element av = getProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_auto_version);

                    // Treats any DAV-namespace child element of auto-version as "auto-versioning
                    // on"; an empty property leaves the flag false.
                    hasAutoVersionedCollections = DomElement.hasElementChildrenInDavNs(av);
                    logComment("auto-vers.:" + (hasAutoVersionedCollections ? "yes" : "no"));
                    break;
                }

                // Both requests target a checked-in collection and must fail with 409 and a
                // specific precondition element.
                case 2 : {
                    // VERSION-CONTROL /vc/testresource inside checked-in collection expect 409
                    // PROPPATCH /vc expect 409

                    if (!hasAutoVersionedCollections) {
                        // When step 1 found an auto-version value, this whole block is skipped and
                        // the step passes without sending a request.
                        clear(request);
                        // expect 409 = Conflict // Versionskontrolle versagt (weil Eltern checked-in)
                        request.setMethod("VERSION-CONTROL");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource").toString());
                        response = requester.perform(request);
                        // checkStatusAndErrorElement requires both the 409 status and the named
                        // DAV condition element in the response body.
                        checkStatusAndErrorElement(response, 409, DavConditions.N_cannot_modify_checked_in_parent);

                        // expect 409
                        clear(request);
                        // The comment property was recorded in the collection's version in step 0,
                        // so changing it while /vc is checked in must be refused.
                        request.setMethod("PROPPATCH");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        request.setBody("<propertyupdate xmlns='DAV:'><set><prop><comment>Test Case 2</comment></prop></set></propertyupdate>");
                        response = requester.perform(request);
                        // The expected condition here differs from the one above: it concerns a
                        // version-controlled property, not a checked-in parent.
                        checkStatusAndErrorElement(response, 409, DavConditions.N_cannot_modify_version_controlled_property);
                    }
                    break;
                }

                // Makes the second collection version: check out /vc, change its comment,
                // version-control the member, check in, then compare an expand-property report
                // with the expected file.
                case 3 : {
                    // CHECKOUT /vc
                    // PROPPATCH /vc <comment>Test Case 3</comment>
                    // VERSION-CONTROL /vc/testresource
                    // CHECKIN /vc

                    clear(request);
                    // CHECKOUT must succeed before the member can be version-controlled; step 2
                    // showed the same request fails while /vc is checked in.
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    setProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_comment, "Test Case 3", false, 200);

                    // 200	falls die Ressource bereits versionskontrolliert ist
                    // 201	falls die Ressource nicht versionskontrolliert ist vor dem Methodenaufruf.
                    clear(request);
                    request.setMethod("VERSION-CONTROL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource").toString());
                    response = requester.perform(request);
                    // Either 200 or 201 passes, so the step works whether or not the member was
                    // already version-controlled.
                    checkResponseCode(response, 200, 201);

                    clear(request);
                    // The CHECKIN must return 201, and its Location header is read right after as
                    // the new version's URI.
                    request.setMethod("CHECKIN");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // Saved statically for step 12, which deletes exactly this version.
                    secondVersionOfCollection = getRelativeUriFromLocationHeader(response);

                    // The REPORT body is given to checkMultistatus below rather than set on the
                    // request here; only method, URI and Depth are prepared.
                    clear(request);
                    request.setMethod("REPORT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    request.setHeader("Depth", "0");
                    // Expands the comment of /vc and, through its checked-in version, the
                    // version-controlled-binding-set, so the expected file can show the member
                    // binding captured by this check-in.
                    checkMultistatus("<expand-property xmlns='DAV:'><property name='comment'/><property name='checked-in'><property name='version-controlled-binding-set'/></property></expand-property>", respfile, hrefs);
                    break;
                }

                // Reads the member's version history before deciding whether to delete it, so the
                // property lookup runs even when the delete is skipped.
                case 4 : {
                    // DELETE /vc/testresource/version-history expect 409
                    Element vhrn = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource").toString(), Consts.N_version_history);
                    // This history was created by the VERSION-CONTROL in step 3 and is not added
                    // to vhrs; step 5 deletes it instead.
                    String vhruri = getRelativeUriFromPropertyHrefs(vhrn);

                    // Skipped on auto-versioning servers, in the same way as step 2.
                    if (!hasAutoVersionedCollections) {
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(vhruri);
                        response = requester.perform(request);
                        // Deleting a member's version history while the parent collection is
                        // checked in must be refused with 409.
                        checkResponseCode(response, 409);
                    }
                    break;
                }

                // Repeats step 4 with /vc checked out, where the same delete must now succeed,
                // then checks in and reports.
                case 5 : {
                    // CHECKOUT /vc
                    // DELETE /vc/testresource/version-history expect 204
                    // CHECKIN /vc
                    // REPORT /vc

                    clear(request);
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // The version-history URI is read again instead of reusing step 4's value,
                    // because each step runs in a separate instance with its own locals.
                    Element vhrn = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource").toString(), Consts.N_version_history);
                    String vhruri = getRelativeUriFromPropertyHrefs(vhrn);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(vhruri);
                    response = requester.perform(request);
                    // 204 means the history of /vc/testresource is gone, which is why step 6 can
                    // later version-control that member again and expect 201.
                    checkResponseCode(response, 204);

                    clear(request);
                    // Checking in after the delete records a collection version without a
                    // version-controlled binding for testresource.
                    request.setMethod("CHECKIN");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("REPORT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    request.setHeader("Depth", "0");
                    // Same expand-property report as step 3; the expected file for this step
                    // reflects the collection after the member's history was removed.
                    checkMultistatus("<expand-property xmlns='DAV:'><property name='comment'/><property name='checked-in'><property name='version-controlled-binding-set'/></property></expand-property>", respfile, hrefs);
                    break;
                }

                // Two rounds on /vc. The first adds and version-controls testresource2 and is
                // checked in. The second changes the comment and version-controls testresource,
                // but is then undone with UNCHECKOUT.
                case 6 : {
                    //CHECKOUT /vc
                    //PUT /vc/testresource2
                    //PROPPATCH /vc <comment>Test Case 6a</comment>
                    //VERSION-CONTROL /vc/testresource2
                    //CHECKIN /vc
                    //REPORT /vc
                    //CHECKOUT /vc
                    //PROPPATCH /vc <comment>Test Case 6b</comment>
                    //VERSION-CONTROL /vc/testresource
                    //UNCHECKOUT /vc
                    //REPORT /vc

                    clear(request);
                    // First round: the collection must be checked out before a member can be added
                    // and version-controlled.
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    // A new member is created inside the checked-out collection; 201 requires that
                    // testresource2 did not exist.
                    request.setMethod("PUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource2").toString());
                    request.setBody("test");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // Comment "Test Case 6a" is what the check-in below should preserve.
                    setProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_comment, "Test Case 6a", false, 200);

                    clear(request);
                    request.setMethod("VERSION-CONTROL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource2").toString());
                    response = requester.perform(request);
                    // 201 confirms testresource2 was not version-controlled before.
                    checkResponseCode(response, 201);

                    Element vhr = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource2").toString(), Consts.N_version_history);
                    // Recorded for cleanup, like every history created in this step.
                    vhrs.add(getRelativeUriFromPropertyHrefs(vhr));

                    clear(request);
                    // Creates a collection version that contains testresource2 as a
                    // version-controlled binding.
                    request.setMethod("CHECKIN");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("REPORT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    request.setHeader("Depth", "0");
                    // Reports the state after the first round, before the second round changes
                    // anything.
                    checkMultistatus("<expand-property xmlns='DAV:'><property name='comment'/><property name='checked-in'><property name='version-controlled-binding-set'/></property></expand-property>", respfile, hrefs);

                    clear(request);
                    // Second round begins; its changes to the collection are discarded by the
                    // UNCHECKOUT below.
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // Comment "Test Case 6b" should not survive the UNCHECKOUT, so the last report
                    // can show the 6a value again.
                    setProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_comment, "Test Case 6b", false, 200);

                    clear(request);
                    request.setMethod("VERSION-CONTROL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource").toString());
                    response = requester.perform(request);
                    // Expects 201 rather than 200 because the member's earlier history was deleted
                    // in step 5.
                    checkResponseCode(response, 201);

                    vhr = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource").toString(), Consts.N_version_history);
                    // Added before the UNCHECKOUT; cleanup later decides, through vhrPreserved,
                    // whether this history is still expected to exist.
                    vhrs.add(getRelativeUriFromPropertyHrefs(vhr));

                    clear(request);
                    // Rolls /vc back to its checked-in version, dropping the 6b comment.
                    request.setMethod("UNCHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    request.setMethod("REPORT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    request.setHeader("Depth", "0");
                    // Compares the report after the rollback with the expected file for this step.
                    checkMultistatus("<expand-property xmlns='DAV:'><property name='comment'/><property name='checked-in'><property name='version-controlled-binding-set'/></property></expand-property>", respfile, hrefs);
                    break;
                }

                // Adds testresource3 as a version-controlled member and checks in. A second
                // checkout then deletes that member and puts an unversioned resource in its place,
                // and UNCHECKOUT brings the versioned binding back, eclipsed by the new resource.
                case 7 : {
                    //CHECKOUT /vc
                    //PUT /vc/testresource3
                    //PROPPATCH /vc <comment>Test Case 7</comment>
                    //VERSION-CONTROL /vc/testresource3
                    //CHECKIN /vc

                    clear(request);
                    // First round: check out /vc so testresource3 can be added.
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    request.setMethod("PUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                    request.setBody("test3");
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // The comment is changed inside the same checkout so the check-in carries
                    // "Test Case 7".
                    setProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_comment, "Test Case 7", false, 200);

                    clear(request);
                    request.setMethod("VERSION-CONTROL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // The history of testresource3 is recorded for cleanup.
                    Element vhr = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString(), Consts.N_version_history);
                    vhrs.add(getRelativeUriFromPropertyHrefs(vhr));

                    clear(request);
                    request.setMethod("CHECKIN");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    // After this check-in, the version of /vc binds testresource3 with content
                    // "test3".
                    checkResponseCode(response, 201);

                    // 2nd checkout
                    clear(request);
                    // Second round on the same collection, started from the version just checked
                    // in.
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // Comment "Test Case 7b" belongs only to this checkout and is discarded by the
                    // UNCHECKOUT that follows.
                    setProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_comment, "Test Case 7b", false, 200);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                    response = requester.perform(request);
                    // 501 is accepted for servers that do not support deleting a
                    // version-controlled member of a checked-out collection; that case only undoes
                    // the checkout.
                    checkResponseCode(response, 204, 501);

                    // Only after a successful delete can an unversioned resource take the freed
                    // name and test eclipsing.
                    if (response.getStatus() == 204) {
                        clear(request);
                        // Creates an unversioned resource named testresource3 with content "temp"
                        // while the versioned binding is deleted.
                        request.setMethod("PUT");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                        request.setBody("temp");
                        response = requester.perform(request);
                        checkResponseCode(response, 201);

                        clear(request);
                        // Undoing the checkout restores the versioned testresource3 binding, while
                        // the new unversioned resource keeps the name.
                        request.setMethod("UNCHECKOUT");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 200);

                        clear(request);
                        // Depth 1 with allprop lists /vc and its members with all their
                        // properties.
                        request.setMethod("PROPFIND");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        request.setHeader("Depth", "1");
                        request.setBody("<propfind xmlns='DAV:'><allprop/></propfind>");
                        response = requester.perform(request);
                        checkResponseCode(response, 207);

                        // Counts every D:href in the whole multistatus, including hrefs inside
                        // property values, not only the response URIs.
                        DomPath DP_hrefs = new DomPath("//D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);
                        List hrefList = DP_hrefs.match(response.getDocument().getDocumentElement());

                        // The message shows the count minus one, but the test itself requires
                        // exactly 3 hrefs.
                        Assert.assertTrue("wrong number of bindings in collection " + getLocalpart() + "/vc: " + (hrefList.size() - 1),
                            hrefList.size() == 3
                            );

                        // eclipsed-set lists bindings of the checked-in version that are hidden by
                        // a resource of the same name.
                        Element eclipsedSet = getProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_eclipsed_set);
                        DomPath DP_es = new DomPath("D:binding-name", DomPath.DEFAULT_NAMESPACE_BINDINGS);
                        // matchOrDie requires exactly one binding-name child, with the message
                        // given as the reason on failure.
                        List l = DP_es.matchOrDie(eclipsedSet, 1, 1, "need exactly one binding name");
                        String ename = DomElement.getText((Node)l.get(0));

                        // The single eclipsed binding must be testresource3, the versioned binding
                        // hidden by the "temp" resource.
                        Assert.assertTrue("testresource3".equals(ename));

                        clear(request);
                        request.setMethod("GET");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                        // Asks for the body as a stream, which getContent below then reads.
                        request.expectsResponseStream(true);
                        response = requester.perform(request);
                        checkResponseCode(response, 200);

                        // A null stream gives null here; the equals call on the next check then
                        // throws, and the catch turns that into a failure.
                        String content = getContent(response.getStream());

                        // The name resolves to the unversioned resource, so its content "temp" is
                        // returned rather than the versioned "test3".
                        Assert.assertTrue("unexpected content: " + content, content.equals("temp"));

                        clear(request);
                        // Removing the eclipsing resource should make the versioned binding
                        // visible again.
                        request.setMethod("DELETE");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 204);

                        // ensure checked-out property is removed
                        clear(request);
                        // Prepares a Depth 0 PROPFIND on the member; checkMultistatus below
                        // receives its own body for the property check.
                        request.setMethod("PROPFIND");
                        request.setHeader("Depth", "0");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                        response = requester.perform(request);

                        // The expected file shows checked-in and checked-out for the restored
                        // member, which should no longer be checked out.
                        checkMultistatus("<propfind xmlns='DAV:'><prop><checked-in/><checked-out/></prop></propfind>", respfile, hrefs);

                        clear(request);
                        request.setMethod("GET");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                        request.expectsResponseStream(true);
                        response = requester.perform(request);

                        checkResponseCode(response, 200);
                        content = getContent(response.getStream());
                        // Once the eclipsing resource is gone, GET must return the versioned
                        // content "test3" stored in the first round.
                        Assert.assertTrue("unexpected content: " + content, content.equals("test3"));

                    }
                    else {
                        // When the delete returned 501, the second checkout is undone so /vc ends
                        // this step checked in either way.
                        clear(request);
                        request.setMethod("UNCHECKOUT");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 200);
                    }
                    break;
                }

                // Moves the versioned member out of the checked-out collection to the parent
                // level, then undoes the checkout; if the move worked, the member is restored in
                // /vc and a separate copy remains at /testresource3.
                case 8 : {
                    // CHECKOUT
                    // MOVE /vc/testresource3 -> /testresource3
                    // UNCHECKOUT
                    clear(request);
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                    request.setHeader("Destination", new StringBuffer(getLocalpart()).append("/testresource3").toString());
                    response = requester.perform(request);
                    // 409 is accepted for servers that refuse the move; the later checks then run
                    // only if the move returned 201.
                    checkResponseCode(response, 201, 409);

                    // The status must be read before the next request replaces response.
                    boolean hasMoved = response.getStatus() == 201;

                    clear(request);
                    request.setMethod("UNCHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // Both the restored member and the moved resource must now exist.
                    if (hasMoved) {
                        Element id1 = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString(), Consts.N_resource_id);
                        Element id2 = getProperty(new StringBuffer(getLocalpart()).append("/testresource3").toString(), Consts.N_resource_id);

                        // The restored binding and the moved resource must be different resources,
                        // so their serialized resource-id values differ.
                        Assert.assertTrue(!DomSerializer.toString(id1, false).equals(DomSerializer.toString(id2, false)));

                        Element v1 = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString(), Consts.N_checked_in);
                        Element v2 = getProperty(new StringBuffer(getLocalpart()).append("/testresource3").toString(), Consts.N_checked_in);

                        Assert.assertTrue(v1 != null);
                        Assert.assertTrue(v2 != null);
                        // Both must still have the same checked-in version, the one from step 7.
                        Assert.assertTrue(DomSerializer.toString(v1, false).equals(DomSerializer.toString(v2, false)));
                    }

                    break;
                }

                // Deletes the versioned member inside a checkout, then undoes the checkout;
                // UNCHECKOUT must bring the member back with its checked-in property.
                case 9 : {
                    // CHECKOUT
                    // DELETE /vc/testresource3
                    // UNCHECKOUT
                    clear(request);
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                    response = requester.perform(request);
                    // 501 is accepted as in step 7; the restore check then runs only after a real
                    // delete.
                    checkResponseCode(response, 204, 501);

                    // Read before the UNCHECKOUT replaces response.
                    boolean hasDeleted = response.getStatus() == 204;

                    clear(request);
                    request.setMethod("UNCHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // A checked-in property on the old name shows the binding was restored from
                    // the collection version.
                    if (hasDeleted) {
                        Element checkedin = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString(), Consts.N_checked_in);
                        Assert.assertTrue(checkedin != null);
                    }
                    break;
                }

                // Renames the versioned member within the collection during a checkout, then
                // undoes it; the old name must be back afterwards.
                case 10 : {
                    //CHECKOUT
                    //MOVE /vc/testresource3 -> /vc/testresource3renamed
                    //UNCHECKOUT
                    clear(request);
                    request.setMethod("CHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString());
                    // The target stays inside /vc, unlike step 8, so this is a rename of the
                    // binding.
                    request.setHeader("Destination", new StringBuffer(getLocalpart()).append("/vc/testresource3renamed").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201, 409);

                    // Read before the UNCHECKOUT replaces response.
                    boolean hasRenamed = response.getStatus() == 201;

                    clear(request);
                    request.setMethod("UNCHECKOUT");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 200);

                    // Only the old name is checked; the renamed binding is not examined or deleted
                    // here.
                    if (hasRenamed) {
                        Element checkedin = getProperty(new StringBuffer(getLocalpart()).append("/vc/testresource3").toString(), Consts.N_checked_in);
                        Assert.assertTrue(checkedin != null);
                    }
                    break;
                }

                // Resets /vc to its root version, then builds a forked version containing a new
                // member, and checks that UPDATE is refused while that member is checked out.
                case 11 : {
                    Element versionHistory = getProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_version_history);

                    String versionHistoryUri = getRelativeUriFromPropertyHrefs(versionHistory);
                    // The root version is read from the version history, so the UPDATE below
                    // always targets the collection's first version.
                    Element rootVersion = getProperty(versionHistoryUri, Consts.N_root_version);
                    String rootVersionUri = getRelativeUriFromPropertyHrefs(rootVersion);

                    // update collection from root version
                    clear(request);
                    // UPDATE replaces the checked-in state of /vc with the given version.
                    request.setMethod("UPDATE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    request.setBody(new StringBuffer("<update xmlns='DAV:'><version><href>").append(rootVersionUri).append("</href></version></update>").toString());
                    response = requester.perform(request);

                    // 501 is accepted for servers without UPDATE on collections; every remaining
                    // check then depends on a 207.
                    checkResponseCode(response, 207, 501);

                    // After the update /vc must still report a checked-in version.
                    if (response.getStatus() == 207) {
                        Element checkedin = getProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_checked_in);
                        Assert.assertTrue(checkedin != null);

                        // create member
                        clear(request);
                        // The member is created while /vc has the root version checked in.
                        request.setMethod("PUT");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/vcr").toString());
                        request.setBody("sdhfzsgdfsa");
                        response = requester.perform(request);
                        checkResponseCode(response, 201);

                        // check-out
                        clear(request);
                        request.setMethod("CHECKOUT");
                        // fork-ok is needed because the root version already has successor
                        // versions from earlier steps, so checking it out and in again forks the
                        // history.
                        request.setBody("<checkout xmlns='DAV:'><fork-ok/></checkout>");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 200);

                        // put member under version control
                        clear(request);
                        request.setMethod("VERSION-CONTROL");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/vcr").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 201);

                        // The history of the new member is recorded for cleanup.
                        Element vhr = getProperty(new StringBuffer(getLocalpart()).append("/vc/vcr").toString(), Consts.N_version_history);
                        vhrs.add(getRelativeUriFromPropertyHrefs(vhr));

                        // check-in
                        clear(request);
                        request.setMethod("CHECKIN");
                        // fork-ok again, since this check-in creates a second successor of the
                        // root version.
                        request.setBody("<checkin xmlns='DAV:'><fork-ok/></checkin>");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 201);

                        // get checked-in collection version
                        Element vcCheckedIn = getProperty(new StringBuffer(getLocalpart()).append("/vc").toString(), Consts.N_checked_in);
                        // The version just created binds vcr; it is the target of the UPDATE that
                        // must fail below.
                        String checkedInUri = getRelativeUriFromPropertyHrefs(vcCheckedIn);

                        // check-out member
                        clear(request);
                        // Checking out the member makes the UPDATE on its parent collection
                        // violate the must-be-checked-in condition.
                        request.setMethod("CHECKOUT");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/vcr").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 200);

                        // update collection from checked-in collection version while member is checked out
                        clear(request);
                        request.setMethod("UPDATE");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        // Updating to the same version is enough to trigger the check, because the
                        // member is checked out.
                        request.setBody(new StringBuffer("<update xmlns='DAV:'><version><href>").append(checkedInUri).append("</href></version></update>").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 409); // must be checked-in
                        // The named condition must also appear in the 409 response body.
                        checkErrorElement(response, DavConditions.N_must_be_checked_in);

                        // uncheckout member
                        clear(request);
                        // With the member checked in again, an UPDATE is allowed once more.
                        request.setMethod("UNCHECKOUT");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc/vcr").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 200);

                        // update collection from root version
                        clear(request);
                        request.setMethod("UPDATE");
                        request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                        // The prop element asks for resourcetype of the updated resources in the
                        // 207 multistatus.
                        request.setBody(new StringBuffer("<update xmlns='DAV:'><prop><resourcetype/></prop><version><href>").append(rootVersionUri).append("</href></version></update>").toString());
                        response = requester.perform(request);
                        checkResponseCode(response, 207);

                        // The full response document is compared with the expected file for this
                        // step.
                        checkResponseDocument(response, respfile, null);
                    }
                    break;
                }

                // Relies on the URI saved by step 3.
                case 12 : {
                    //DELETE the version of /vc created in test case 3
                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(secondVersionOfCollection);
                    response = requester.perform(request);
                    // The delete must succeed with 204 even though other versions were created
                    // after this one.
                    checkResponseCode(response, 204);
                    break;
                }

                // Checks that the parent of a collection's version-history resource can be read
                // with HEAD.
                case 13 : {
                    //MKCOL /vc13
                    //VERSION-CONTROL /vc13
                    //HEAD parent of the version history of /vc13
                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc13").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("VERSION-CONTROL");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc13").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    Element vhr = getProperty(new StringBuffer(getLocalpart()).append("/vc13").toString(), Consts.N_version_history);
                    // The version-history URI is read from the new collection's properties.
                    String versionHistoryUri = getRelativeUriFromPropertyHrefs(vhr);
                    Assert.assertNotNull("version history uri not found", versionHistoryUri);
                    vhrs.add(versionHistoryUri);

                    // Computes the parent by cutting at the last slash, for example "/a/b/c/"
                    // becomes "/a/b/c" and then "/a/b". A URI without any slash makes substring
                    // throw, which the catch reports as a failure.
                    String vhrParentUri = versionHistoryUri;
                    if (vhrParentUri.endsWith("/")) {
                        vhrParentUri = vhrParentUri.substring(0, vhrParentUri.length() - 1);
                    }
                    vhrParentUri = vhrParentUri.substring(0, vhrParentUri.lastIndexOf("/"));
                    Assert.assertNotNull("version history parent uri not found", versionHistoryUri);
                    Assert.assertTrue("version history parent uri not found", versionHistoryUri.length() > 0);

                    clear(request);
                    request.setMethod("HEAD");
                    // HEAD on the computed parent must return 200.
                    request.setURI(vhrParentUri);
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    break;
                }

                // Removes what the steps may have created. Each delete also accepts 404, so
                // cleanup works whether or not the earlier steps ran or succeeded.
                default : {
                    // cleanup

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/testresource3").toString());
                    response = requester.perform(request);
                    // /testresource3 exists only if the MOVE in step 8 succeeded.
                    checkResponseCode(response, 204, 404);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 204, 404);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(new StringBuffer(getLocalpart()).append("/vc13").toString());
                    response = requester.perform(request);
                    checkResponseCode(response, 204, 404);

                    // Deletes each recorded version history after the resources that used them.
                    for (Iterator it = vhrs.iterator(); it.hasNext();) {
                        String uri = it.next().toString();
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(uri);
                        response = requester.perform(request);
                        // When vhrPreserved is true, the histories may still exist, and 204, 207
                        // or 404 are accepted.
                        if (vhrPreserved()) {
                            checkResponseCode(response, 204, 207, 404);
                        }
                        else {
                            // Otherwise the histories are expected to have been removed along with
                            // their resources, so only 404 passes.
                            checkResponseCode(response, 404);
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            // Writes the stack trace into a string so the failure message carries the full trace.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }

    /**
     * Reads the response stream into a String; it returns null for a null stream.
     */
    private String getContent(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        // Reads in 64 KiB chunks; the total length is not limited, since the buffer is only
        // reused.
        byte[] buffer = new byte[64 * 1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read;
        // Stops only at end of stream, so a 0-byte body yields an empty string.
        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        // The stream is closed only after a full read; an IOException during reading skips the
        // close.
        is.close();
        // Converts the bytes with the platform default charset.
        return bos.toString();
    }
}
