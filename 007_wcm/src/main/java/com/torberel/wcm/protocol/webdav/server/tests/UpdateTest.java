/*
 * Exercises the UPDATE method and the fork rules of a versioned file through numbered tests that
 * share version URIs in static fields and must run in order. Test 0 creates a collection and puts
 * a file under version control, tests 1 and 2 check in versions 2 and 3, and test 4 updates the
 * file back to version 2. Tests 7 to 10 check that a second checkout or checkin from a version
 * that already has a successor is refused unless fork-ok is sent, then delete versions and check
 * the tree. Reports are compared with expected response files named from the test number, and the
 * last test deletes the collection.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.repository.IVersionResource;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class UpdateTest
    extends TestMember
{

    /**
     * One description per test number; its length sets NrOfTests, and any number past 10 falls to
     * the cleanup branch.
     */
    private static final String[] desc = {
        "00 UP Setting up UPDATE feature",
        "01 UP Create version 2",
        "02 UP Create version 3",
        "03 UP Check version tree",
        "04 UP UPDATE from version 2",
        "05 UP Check DAV:checked-in",
        "06 UP Recheck version tree",
        "07 UP Create version 4 and recheck version tree",
        "08 UP Create version 5, delete version 4, recheck tree",
        "09 UP attempt delete of root version",
        "10 UP Delete version 2, recheck tree",
        "   UP cleanup"
    };
    /**
     * Number of test methods to perform
     */
    public static final int NrOfTests = desc.length;

    public UpdateTest(Integer nr)
    {
        super(nr, desc[nr.intValue()]);
    }
    /**
     * v1 and v2 come from the Location header through the relative-URI helper, while v4 and v5
     * hold the raw Location header; before use as a request URI each goes through
     * removeProtocolAndBase, and v2Uri also goes unchanged into the UPDATE body.
     */
    private static String v1Uri;
    private static String v2Uri;
    private static String v4Uri;
    private static String v5Uri;

    protected void runTest()
    {
        if (nr == 0) logIdentifier("UP");
        // Expected-response file name built from the test number; only tests 3 to 6 and 8 compare
        // against it.
        String respfile = "UPDATE-" + TWODIGITS.format(nr) + ".txt";

        String collname = "/update/";
        // The space in the file name is percent-encoded because the name is placed directly into
        // request URIs.
        String filename = "/update/test%20of%20update.xls";

        try {
            clear(request);
            IResponse response;
            String reqUri;
            List hrefs;
            switch (nr) {
            case 0:
                clear(request);
                request.setMethod("MKCOL");
                request.setURI(getLocalpart() + collname);
                response = requester.perform(request);
                checkResponseCode(response, 201);
                clear(request);
                request.setMethod("PUT");
                request.setURI(getLocalpart() + filename);
                // Each version's body is as many bytes long as its version number ("1", "22",
                // "333", "4444", "55555"), so getcontentlength in the reports shows which
                // version's content a resource holds.
                request.setBody("1");
                response = requester.perform(request);
                checkResponseCode(response, 201);
                clear(request);
                request.setMethod("VERSION-CONTROL");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                checkResponseCode(response, 201);
                // Putting the file under version control creates version 1, whose URI arrives in
                // the Location header.
                v1Uri = getRelativeUriFromLocationHeader(response);
                break;

            case 1:
                clear(request);
                request.setMethod("CHECKOUT");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("PUT");
                request.setURI(getLocalpart() + filename);
                request.setBody("22");
                response = requester.perform(request);
                // A PUT to the existing checked-out file answers 200, unlike the 201 of the first
                // PUT that created it.
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("CHECKIN");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                checkResponseCode(response, 201);
                v2Uri = getRelativeUriFromLocationHeader(response);
                break;

            case 2:
                clear(request);
                request.setMethod("CHECKOUT");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("PUT");
                request.setURI(getLocalpart() + filename);
                request.setBody("333");
                response = requester.perform(request);
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("CHECKIN");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                checkResponseCode(response, 201);
                // Version 3's URI is not kept; it only makes version 2 a version with a successor,
                // which tests 7 and 10 rely on.
                break;

            case 3:
                clear(request);
                request.setMethod("REPORT");
                request.setHeader("Depth", "0");
                request.setURI(getLocalpart() + filename);
                // Depth 0 on the file; the tree should hold versions 1 to 3 in a line, with their
                // sizes and links compared to the expected file.
                checkMultistatus("<version-tree xmlns='DAV:'><prop><getcontentlength/><successor-set/><predecessor-set/></prop></version-tree>", respfile);
                break;

            case 4:
                clear(request);
                request.setMethod("UPDATE");
                request.setURI(getLocalpart() + filename);
                // Names version 2 by its stored href and asks for getcontentlength, so the
                // expected multistatus reflects version 2's two-byte content.
                request.setBody("<update xmlns='DAV:'><version><href>" + v2Uri + "</href></version>" +
                                "<prop><getcontentlength/></prop>" +
                                "</update>");
                response = requester.perform(request);
                checkResponseCode(response, 207);
                checkResponseDocument(response, respfile, null);
                break;

            case 5:
                clear(request);
                request.setMethod("REPORT");
                request.setHeader("Depth", "0");
                request.setURI(getLocalpart() + filename);
                // Expands DAV:checked-in to show which version the update made current; the
                // DomPath selects every D:href in the result and is handed to the comparison with
                // the expected file.
                checkMultistatus("<expand-property xmlns='DAV:'><property name='getcontentlength'/><property name='checked-in'><property name='getcontentlength'/></property></expand-property>", respfile, new DomPath("//D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS));
                break;


            case 6:
                clear(request);
                request.setMethod("REPORT");
                request.setHeader("Depth", "0");
                request.setURI(getLocalpart() + filename);
                checkMultistatus("<version-tree xmlns='DAV:'><prop><getcontentlength/><successor-set/><predecessor-set/></prop></version-tree>", respfile);
                break;

            case 7:
                // After the update the checked-in version is version 2, which already has version
                // 3 as successor, so its checkout-fork setting governs a new checkout.
                Element checked_in = getProperty(getLocalpart() + filename, Consts.N_checked_in);
                String version = getRelativeUriFromPropertyHrefs(checked_in);
                Element checkout_fork = getProperty(version, Consts.N_checkout_fork);
                Assert.assertTrue("checkout-fork property should be present on version", checkout_fork != null);
                Assert.assertTrue("checkout-fork should say discouraged", DomElement.hasChild(checkout_fork, IVersionResource.FORKBEHAVIOUR_DISCOURAGED));
                clear(request);
                request.setMethod("CHECKOUT");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                // Without fork-ok the discouraged fork must be refused with 403; the retry whose
                // body carries fork-ok must then succeed.
                checkResponseCode(response, 403);
                clear(request);
                request.setMethod("CHECKOUT");
                request.setURI(getLocalpart() + filename);
                request.setBody("<checkout xmlns='DAV:'><fork-ok/></checkout>");
                response = requester.perform(request);
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("PUT");
                request.setURI(getLocalpart() + filename);
                request.setBody("4444");
                response = requester.perform(request);
                checkResponseCode(response, 200);

                // test for DAV:checkin-fork
                Element checkin_fork = getProperty(getLocalpart() + filename, Consts.N_checkin_fork);
                // The checked-out file also reports checkin-fork as discouraged, since checking in
                // would give version 2 a second successor.
                Assert.assertTrue("checkin-fork property should be present", checkin_fork != null);
                Assert.assertTrue("checkin-fork should say discouraged", DomElement.hasChild(checkin_fork, IVersionResource.FORKBEHAVIOUR_DISCOURAGED));
                clear(request);
                request.setMethod("CHECKIN");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                // Plain CHECKIN is refused, and only the fork-ok form creates version 4.
                checkResponseCode(response, 403);
                clear(request);
                request.setMethod("CHECKIN");
                request.setURI(getLocalpart() + filename);
                request.setBody("<checkin xmlns='DAV:'><fork-ok/></checkin>");
                response = requester.perform(request);
                checkResponseCode(response, 201);
                v4Uri = response.getHeader("Location");
                reqUri = removeProtocolAndBase(v2Uri);
                // Version 2's successor set must now list exactly two hrefs: version 3 from test 2
                // and version 4 just created.
                Element succ = getProperty(reqUri, Consts.N_successor_set);
                hrefs = (succ == null) ? null : DomElement.getChildren(succ, Consts.N_href);
                Assert.assertTrue(hrefs != null && hrefs.size() == 2);
                break;

            case 8:
                clear(request);
                request.setMethod("CHECKOUT");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                // No fork-ok is needed this time because the checked-in version is now version 4,
                // which has no successor yet.
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("PUT");
                request.setURI(getLocalpart() + filename);
                request.setBody("55555");
                response = requester.perform(request);
                checkResponseCode(response, 200);
                clear(request);
                request.setMethod("CHECKIN");
                request.setURI(getLocalpart() + filename);
                response = requester.perform(request);
                checkResponseCode(response, 201);
                v5Uri = response.getHeader("Location");
                reqUri = removeProtocolAndBase(v4Uri);
                clear(request);
                request.setMethod("DELETE");
                request.setURI(reqUri);
                response = requester.perform(request);
                // Deleting version 4 leaves version 5 whose predecessor no longer exists; the
                // report below expands version 5's predecessor-set with content lengths and
                // compares it with the expected file.
                checkResponseCode(response, 204);

                reqUri = removeProtocolAndBase(v5Uri);
                clear(request);
                request.setMethod("REPORT");
                request.setHeader("Depth", "0");
                request.setURI(reqUri);
                checkMultistatus("<expand-property xmlns='DAV:'><property name='predecessor-set'>" +
                            "<property name='getcontentlength'/></property></expand-property>",
                                 respfile, new DomPath("//D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS));
                break;

            case 9:
                // Version 1 is the root of the tree, and its deletion must succeed with 204;
                // afterwards version 2 must report no predecessors, either as an absent property
                // or an empty href list.
                reqUri = removeProtocolAndBase(v1Uri);
                clear(request);
                request.setMethod("DELETE");
                request.setURI(reqUri);
                response = requester.perform(request);
                checkResponseCode(response, 204);
                reqUri = removeProtocolAndBase(v2Uri);
                Element pred = getProperty(reqUri, Consts.N_predecessor_set);
                hrefs = (pred == null) ? null : DomElement.getChildren(pred, Consts.N_href);
                Assert.assertTrue(hrefs == null || hrefs.size() == 0);
                break;

            case 10:
                reqUri = removeProtocolAndBase(v2Uri);
                clear(request);
                request.setMethod("DELETE");
                request.setURI(reqUri);
                response = requester.perform(request);
                // Only a status of 400 or above passes here; any success code fails the test.
                Assert.assertTrue(response.getStatus() >= 400);
                break;

            default:
                // Removes the whole collection, with both 204 and 404 given as expected codes so
                // the cleanup still runs when setup never created it.
                clear(request);
                request.setMethod("DELETE");
                request.setURI(getLocalpart() + collname);
                response = requester.perform(request);
                checkResponseCode(response, 204, 404);
            }
        }
        catch (Exception ex) {
            // The stack trace goes into the failure message so the report shows which step of the
            // sequence broke.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }
}
