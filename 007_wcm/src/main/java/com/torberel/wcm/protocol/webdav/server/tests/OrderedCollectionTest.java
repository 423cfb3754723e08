/*
 * Runs a fixed sequence of WebDAV ordered-collection checks against a server, one numbered step
 * per instance, using the request and requester inherited from TestMember. Steps 0 to 11 build a
 * custom-ordered collection with PUT, MKCOL, COPY and DELETE, and verify member order with Depth 1
 * PROPFIND. Steps 12 to 21 put that collection under version control and check ordering and
 * ordering types across versions, a working collection and a workspace. Step 22 expects Position
 * headers aimed at a non-ordered collection to be refused, and the final index cleans up. Steps
 * pass URIs and flags through static fields set by earlier steps, so they must run in ascending
 * order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance runs exactly one step, chosen by the number passed to the constructor. Any state a
 * later step needs is kept in static fields, because every step is a separate object.
 */
public class OrderedCollectionTest extends TestMember {
    /**
     * Step labels indexed by step number, so the array length is also the step count. The last
     * entry has no case of its own and is reached through the default branch, which does the
     * cleanup.
     */
    private static final String[] desc = {"00 OC MKCOL ordered", "01 OC PUT into ordered(first)",
            "02 OC PUT into ordered(last)", "03 OC PUT into ordered(before)", "04 OC PUT into ordered(after)",
            "05 OC PROPFIND and depth 1 on ordered", "06 OC DELETE ordered/three.txt",
            "07 OC PROPFIND and depth 1 on ordered after first delete", "08 OC MKCOL ordered/three",
            "09 OC PROPFIND and depth 1 on ordered after MKCOL", "10 OC COPY into ordered",
            "11 OC PROPFIND and depth 1 on ordered after COPY",
            "12 OC take ordered collection under version control, setup ordered collection version",
            "13 OC setup new collection version with different ordering",
            "14 OC update from ordered versions, check ordering", "15 OC check version controlled binding sets",
            "16 OC check ordering types of collection and checked-in-version",
            "17 OC checkout, set ordering type, checkin, check ordering types",
            "18 OC checkout, set ordering type, check ordering type, undocheckout, check ordering type",
            "19 OC update, check ordering type", "20 OC check ordering in working collection",
            "21 OC check ordering in workspace controlled collection",
            "22 OC PUT/MKCOL/COPY with position header into non-ordered collections", "   OC cleanup"};
    /**
     * Ordering type URI that step 17 sets with ORDERPATCH and checks in. Steps 18, 20 and 21 then
     * expect it on the collection, on the working collection and on the workspace copy.
     */
    private static IUri specOrderType;
    /**
     * Ordering type that step 18 sets on a checked-out collection and then discards with
     * UNCHECKOUT, to show the checked-in value comes back.
     */
    private static IUri tmpOrderType;
    /**
     * Version history URI of the ordered collection, read in step 12. Cleanup deletes it.
     */
    private static String orderedCollectionVersionHistory;
    /**
     * Version created by the CHECKIN in step 12, whose bindings are in the order one, two, three,
     * four. Steps 14 and 19 UPDATE back to it, and step 15 checks its binding set.
     */
    private static String secondVersionOfCollection;
    /**
     * Latest checked-in version of the collection. Step 13 sets it, and step 17 replaces it after
     * changing the ordering type; steps 15, 16, 20 and 21 read it.
     */
    private static String lastVersionOfCollection;
    /**
     * Workspace URI built in step 21. It stays null unless a workspace collection set was found,
     * and cleanup only deletes the workspace when it is non-null.
     */
    private static String wspUri;
    /**
     * True when the DAV header of the OPTIONS response in step 0 contains "ordered-collections".
     * It selects which property name checkOrdering asks for and how it reads the answer.
     */
    private static boolean supportsRFC;
    /**
     * Set in step 20 from the status of the version CHECKOUT, and only read right after that
     * within the same step.
     */
    private static boolean supportsWorkingCollections;
    /**
     * DAV:custom and DAV:unordered as parsed URIs, so they can be compared with ordering types
     * returned by the server.
     */
    private static IUri CUSTOM;
    private static IUri UNORDERED;
    /**
     * Number of steps, equal to desc.length, which a runner can use to create one instance per
     * step index.
     */
    public static int NrOfTests;
    /**
     * Compiled path to the ordering type property in a multistatus body, built once in the static
     * initializer.
     */
    private static DomPath DP_ordering_type;

    /**
     * The number must lie between 0 and NrOfTests minus 1, because it indexes desc. A null value
     * fails on intValue() with a NullPointerException.
     */
    public OrderedCollectionTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }

    /**
     * Dispatches on the step number. Any exception is turned into a JUnit failure carrying the
     * full stack trace. Assertion failures are Errors rather than Exceptions, so they pass through
     * the catch unchanged.
     */
    protected void runTest() {
        if (super.nr == 0) {
            // The log identifier is written once for the whole sequence, when the first step runs.
            super.logIdentifier("OC");
        }

        try {
            switch(super.nr) {
            case 0:
                // Creates the test collection with a custom Ordering-Type header, so the Position
                // headers in later steps have an ordered parent to act on.
                super.request.setMethod("MKCOL");
                super.request.setHeader("Ordering-Type", CUSTOM.toExternalForm());
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                IResponse mkcolResponse = super.requester.perform(super.request);
                this.checkResponseCode(mkcolResponse, new int[]{201});
                this.clear(super.request);
                // OPTIONS on the new collection tells whether the server advertises
                // ordered-collections support. The result decides the property name used by every
                // later checkOrdering call.
                super.request.setMethod("OPTIONS");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                mkcolResponse = super.requester.perform(super.request);
                this.checkResponseCode(mkcolResponse, new int[]{200});
                supportsRFC = mkcolResponse.getHeader("DAV").indexOf("ordered-collections") >= 0;
                break;
            case 1:
                // Four PUTs with different Position values. The resulting order is traced step by
                // step: [one], then [one, four], then [one, three, four], then [one, two, three,
                // four].
                this.doPut("/ordered/one.txt", "first");
                break;
            case 2:
                this.doPut("/ordered/four.txt", "last");
                break;
            case 3:
                this.doPut("/ordered/three.txt", "before four.txt");
                break;
            case 4:
                this.doPut("/ordered/two.txt", "after one.txt");
                break;
            case 5:
                // Expects the order built by steps 1 to 4 and the custom ordering type. Passing a
                // null ignore set makes checkOrdering skip only the collection's own entry.
                this.checkOrdering(this.getLocalpart() + "/" + "ordered", new String[]{this.getLocalpart() + "/" + "ordered" + "/" + "one.txt", this.getLocalpart() + "/" + "ordered" + "/" + "two.txt", this.getLocalpart() + "/" + "ordered" + "/" + "three.txt", this.getLocalpart() + "/" + "ordered" + "/" + "four.txt"}, (Set)null, CUSTOM);
                break;
            case 6:
                // Removes a middle member, so step 7 can check that the remaining members keep
                // their relative order: one, two, four.
                super.request.setMethod("DELETE");
                super.request.setURI(this.getLocalpart() + "/" + "ordered" + "/" + "three.txt");
                IResponse deleteResponse = super.requester.perform(super.request);
                this.checkResponseCode(deleteResponse, new int[]{204});
                break;
            case 7:
                this.checkOrdering(this.getLocalpart() + "/" + "ordered", new String[]{this.getLocalpart() + "/" + "ordered" + "/" + "one.txt", this.getLocalpart() + "/" + "ordered" + "/" + "two.txt", this.getLocalpart() + "/" + "ordered" + "/" + "four.txt"}, (Set)null, CUSTOM);
                break;
            case 8:
                // A collection member placed after two.txt should sit between two.txt and
                // four.txt. Its href is expected with a trailing slash in step 9.
                super.request.setMethod("MKCOL");
                super.request.setHeader("Position", "after two.txt");
                super.request.setURI(this.getLocalpart() + "/" + "ordered" + "/" + "three");
                IResponse iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{201});
                break;
            case 9:
                this.checkOrdering(this.getLocalpart() + "/" + "ordered", new String[]{this.getLocalpart() + "/" + "ordered" + "/" + "one.txt", this.getLocalpart() + "/" + "ordered" + "/" + "two.txt", this.getLocalpart() + "/" + "ordered" + "/" + "three" + "/", this.getLocalpart() + "/" + "ordered" + "/" + "four.txt"}, (Set)null, CUSTOM);
                break;
            case 10:
                // Copies the existing Mappe1.xls from the local part into the ordered collection,
                // directly after two.txt. The expected order becomes one, two, Mappe1.xls, three/,
                // four, as checked in step 11.
                super.request.setMethod("COPY");
                super.request.setHeader("Destination", this.getBaseAndLocalpart() + "/" + "ordered" + "/" + "Mappe1.xls");
                super.request.setHeader("Position", "after two.txt");
                super.request.setURI(this.getLocalpart() + "/" + "Mappe1.xls");
                IResponse copyResponse = super.requester.perform(super.request);
                this.checkResponseCode(copyResponse, new int[]{201});
                break;
            case 11:
                this.checkOrdering(this.getLocalpart() + "/" + "ordered", new String[]{this.getLocalpart() + "/" + "ordered" + "/" + "one.txt", this.getLocalpart() + "/" + "ordered" + "/" + "two.txt", this.getLocalpart() + "/" + "ordered" + "/" + "Mappe1.xls", this.getLocalpart() + "/" + "ordered" + "/" + "three" + "/", this.getLocalpart() + "/" + "ordered" + "/" + "four.txt"}, (Set)null, CUSTOM);
                break;
            case 12:
                this.clear(super.request);
                // Puts the collection itself under version control and remembers its version
                // history for cleanup.
                super.request.setMethod("VERSION-CONTROL");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                IResponse vcResponse = super.requester.perform(super.request);
                this.checkResponseCode(vcResponse, new int[]{201});
                Element vhr = this.getProperty(this.getLocalpart() + "/" + "ordered", Consts.N_version_history);
                orderedCollectionVersionHistory = this.getRelativeUriFromPropertyHrefs(vhr);
                this.clear(super.request);
                // Checks the collection out and brings four members under version control, leaving
                // Mappe1.xls out. That is why step 15 expects exactly four version-controlled
                // bindings. A member answer of 200 or 201 is accepted.
                super.request.setMethod("CHECKOUT");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                IResponse iresponse1 = super.requester.perform(super.request);
                this.checkResponseCode(iresponse1, new int[]{200});
                this.clear(super.request);
                super.request.setMethod("VERSION-CONTROL");
                super.request.setURI(this.getLocalpart() + "/" + "ordered" + "/" + "one.txt");
                IResponse iresponse2 = super.requester.perform(super.request);
                this.checkResponseCode(iresponse2, new int[]{200, 201});
                this.clear(super.request);
                super.request.setMethod("VERSION-CONTROL");
                super.request.setURI(this.getLocalpart() + "/" + "ordered" + "/" + "two.txt");
                IResponse iresponse3 = super.requester.perform(super.request);
                this.checkResponseCode(iresponse3, new int[]{200, 201});
                this.clear(super.request);
                super.request.setMethod("VERSION-CONTROL");
                super.request.setURI(this.getLocalpart() + "/" + "ordered" + "/" + "three");
                IResponse iresponse4 = super.requester.perform(super.request);
                this.checkResponseCode(iresponse4, new int[]{200, 201});
                this.clear(super.request);
                super.request.setMethod("VERSION-CONTROL");
                super.request.setURI(this.getLocalpart() + "/" + "ordered" + "/" + "four.txt");
                IResponse iresponse5 = super.requester.perform(super.request);
                this.checkResponseCode(iresponse5, new int[]{200, 201});
                this.clear(super.request);
                // The CHECKIN Location header gives the URI of the new collection version, which
                // keeps the order one, two, three, four.
                super.request.setMethod("CHECKIN");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                IResponse response = super.requester.perform(super.request);
                this.checkResponseCode(response, new int[]{201});
                secondVersionOfCollection = this.getRelativeUriFromLocationHeader(response);
                break;
            case 13:
                this.clear(super.request);
                super.request.setMethod("CHECKOUT");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                IResponse httpresponse = super.requester.perform(super.request);
                this.checkResponseCode(httpresponse, new int[]{200});
                // The request still carries the CHECKOUT settings, and only the method and body
                // change here. Each named member is moved to first position in turn, so the last
                // one moved ends up in front. Trace: [one], then [four, one], then [three, four,
                // one], then [two, three, four, one].
                super.request.setMethod("ORDERPATCH");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                super.request.setBody("<orderpatch xmlns=\'DAV:\'><ordering-type><href>" + CUSTOM.toExternalForm() + "</href></ordering-type>" + "<order-member>" + "<segment>one.txt</segment><position><first/></position>" + "</order-member>" + "<order-member>" + "<segment>four.txt</segment><position><first/></position>" + "</order-member>" + "<order-member>" + "<segment>three</segment><position><first/></position>" + "</order-member>" + "<order-member>" + "<segment>two.txt</segment><position><first/></position>" + "</order-member>" + "</orderpatch>");
                IResponse httpresponse1 = super.requester.perform(super.request);
                this.checkResponseCode(httpresponse1, new int[]{200});
                this.clear(super.request);
                // Checks in the reordered state, so lastVersionOfCollection holds a version
                // ordered two, three, four, one.
                super.request.setMethod("CHECKIN");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                IResponse httpresponse2 = super.requester.perform(super.request);
                this.checkResponseCode(httpresponse2, new int[]{201});
                lastVersionOfCollection = this.getRelativeUriFromLocationHeader(httpresponse2);
                break;
            case 14:
                // The collection is first verified in the order from step 13. Mappe1.xls and the
                // collection itself go into the ignore set, because ORDERPATCH did not place
                // Mappe1.xls.
                String[] hrefs = new String[]{this.getLocalpart() + "/" + "ordered" + "/" + "two.txt", this.getLocalpart() + "/" + "ordered" + "/" + "three" + "/", this.getLocalpart() + "/" + "ordered" + "/" + "four.txt", this.getLocalpart() + "/" + "ordered" + "/" + "one.txt"};
                HashSet ignore = new HashSet(Arrays.asList(new String[]{this.getLocalpart() + "/" + "ordered" + "/", this.getLocalpart() + "/" + "ordered" + "/" + "Mappe1.xls"}));
                this.checkOrdering(this.getLocalpart() + "/" + "ordered", hrefs, ignore, CUSTOM);
                this.clear(super.request);
                // UPDATE to the older version may be unsupported (501). Only when it succeeds
                // (207) is the member order compared again, and it should then be back to one,
                // two, three, four.
                super.request.setMethod("UPDATE");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                super.request.setBody("<update xmlns=\'DAV:\'><version><href>" + secondVersionOfCollection + "</href></version></update>");
                IResponse updateResponse = super.requester.perform(super.request);
                this.checkResponseCode(updateResponse, new int[]{207, 501});
                if(updateResponse.getStatus() == 207) {
                    this.clear(super.request);
                    super.request.setMethod("PROPFIND");
                    super.request.setURI(this.getLocalpart() + "/" + "ordered");
                    super.request.setHeader("Depth", "1");
                    super.request.setBody("<propfind xmlns=\'DAV:\'><prop/></propfind>");
                    super.request.expectsResponseDocument(true);
                    // iresponse is declared in case 8. Every case shares one switch block scope,
                    // so later cases assign to it without declaring it again; the same holds for
                    // hrefs and orderingType.
                    iresponse = super.requester.perform(super.request);
                    this.checkResponseCode(iresponse, new int[]{207});
                    hrefs = new String[]{this.getLocalpart() + "/" + "ordered" + "/" + "one.txt", this.getLocalpart() + "/" + "ordered" + "/" + "two.txt", this.getLocalpart() + "/" + "ordered" + "/" + "three" + "/", this.getLocalpart() + "/" + "ordered" + "/" + "four.txt"};
                    ignore = new HashSet(Arrays.asList(new String[]{this.getLocalpart() + "/" + "ordered" + "/", this.getLocalpart() + "/" + "ordered" + "/" + "Mappe1.xls"}));
                    this.checkSortedResultSet(iresponse, hrefs, ignore);
                }

                break;
            case 15:
                // The binding order stored in each version must match the order it was checked in
                // with: two, three, four, one for the last version. getChildNodes counts every
                // child node of the property element.
                Element vcbs = this.getProperty(lastVersionOfCollection, Consts.N_version_controlled_binding_set);
                Assert.assertTrue(vcbs != null);
                Assert.assertTrue("expected 4 bindings, found " + vcbs.getChildNodes().getLength(), vcbs.getChildNodes().getLength() == 4);
                Element binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(0);
                String bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("two.txt".equals(bindingName));
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(1);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("three".equals(bindingName));
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(2);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("four.txt".equals(bindingName));
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(3);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("one.txt".equals(bindingName));
                // The version from step 12 must still hold the original order one, two, three,
                // four, whatever reordering happened after it.
                vcbs = this.getProperty(secondVersionOfCollection, Consts.N_version_controlled_binding_set);
                Assert.assertTrue(vcbs != null);
                Assert.assertTrue("expected 4 bindings, found " + vcbs.getChildNodes().getLength(), vcbs.getChildNodes().getLength() == 4);
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(0);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("one.txt".equals(bindingName));
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(1);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("two.txt".equals(bindingName));
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(2);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("three".equals(bindingName));
                binding = (Element)DomElement.getChildren(vcbs, Consts.N_version_controlled_binding).get(3);
                bindingName = DomElement.getText((Node)DomElement.getChildren(binding, Consts.N_binding_name).get(0));
                Assert.assertTrue("four.txt".equals(bindingName));
                break;
            case 16:
                this.clear(super.request);
                // Brings the collection back to the last version when UPDATE is supported. The
                // ordering type is checked afterwards either way, on both the collection and the
                // last version.
                super.request.setMethod("UPDATE");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                super.request.setBody("<update xmlns=\'DAV:\'><version><href>" + lastVersionOfCollection + "</href></version></update>");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{207, 501});
                Element orderingType = this.getProperty(this.getLocalpart() + "/" + "ordered", Consts.N_ordering_type);
                String orderingTypeUri = DomElement.getSingleHref(orderingType);
                Assert.assertTrue("Orderingtype should be " + CUSTOM.toExternalForm() + ", but is " + orderingTypeUri, CUSTOM.toExternalForm().equals(orderingTypeUri));
                orderingType = this.getProperty(lastVersionOfCollection, Consts.N_ordering_type);
                orderingTypeUri = DomElement.getSingleHref(orderingType);
                Assert.assertTrue("Orderingtype should be " + CUSTOM.toExternalForm() + ", but is " + orderingTypeUri, CUSTOM.toExternalForm().equals(orderingTypeUri));
                break;
            case 17:
                this.clear(super.request);
                super.request.setMethod("CHECKOUT");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{200});
                // Changes only the ordering type, with no member moves, and checks it in. Both the
                // collection and the new version that replaces lastVersionOfCollection must then
                // report specOrderType.
                super.request.setMethod("ORDERPATCH");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                super.request.setBody("<orderpatch xmlns=\'DAV:\'><ordering-type><href>" + specOrderType.toExternalForm() + "</href></ordering-type>" + "</orderpatch>");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{200});
                this.clear(super.request);
                super.request.setMethod("CHECKIN");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{201});
                lastVersionOfCollection = this.getRelativeUriFromLocationHeader(iresponse);
                orderingType = this.getProperty(this.getLocalpart() + "/" + "ordered", Consts.N_ordering_type);
                orderingTypeUri = DomElement.getSingleHref(orderingType);
                Assert.assertTrue("Orderingtype should be " + specOrderType.toExternalForm() + ", but is " + orderingTypeUri, specOrderType.toExternalForm().equals(orderingTypeUri));
                orderingType = this.getProperty(lastVersionOfCollection, Consts.N_ordering_type);
                orderingTypeUri = DomElement.getSingleHref(orderingType);
                Assert.assertTrue("Orderingtype should be " + specOrderType.toExternalForm() + ", but is " + orderingTypeUri, specOrderType.toExternalForm().equals(orderingTypeUri));
                break;
            case 18:
                this.clear(super.request);
                super.request.setMethod("CHECKOUT");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{200});
                // The temporary ordering type must show on the checked-out collection. After
                // UNCHECKOUT the collection must revert to specOrderType, the value checked in by
                // step 17.
                super.request.setMethod("ORDERPATCH");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                super.request.setBody("<orderpatch xmlns=\'DAV:\'><ordering-type><href>" + tmpOrderType.toExternalForm() + "</href></ordering-type>" + "</orderpatch>");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{200});
                orderingType = this.getProperty(this.getLocalpart() + "/" + "ordered", Consts.N_ordering_type);
                orderingTypeUri = DomElement.getSingleHref(orderingType);
                Assert.assertTrue("Orderingtype should be " + tmpOrderType.toExternalForm() + ", but is " + orderingTypeUri, tmpOrderType.toExternalForm().equals(orderingTypeUri));
                this.clear(super.request);
                super.request.setMethod("UNCHECKOUT");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{200});
                orderingType = this.getProperty(this.getLocalpart() + "/" + "ordered", Consts.N_ordering_type);
                orderingTypeUri = DomElement.getSingleHref(orderingType);
                Assert.assertTrue("Orderingtype should be " + specOrderType.toExternalForm() + ", but is " + orderingTypeUri, specOrderType.toExternalForm().equals(orderingTypeUri));
                break;
            case 19:
                this.clear(super.request);
                // Updates to the step 12 version, which was checked in with the custom ordering
                // type. When the server accepts (207), that type must come back on the collection.
                super.request.setMethod("UPDATE");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                super.request.setBody("<update xmlns=\'DAV:\'><version><href>" + secondVersionOfCollection + "</href></version></update>");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{207, 501});
                if(iresponse.getStatus() == 207) {
                    orderingType = this.getProperty(this.getLocalpart() + "/" + "ordered", Consts.N_ordering_type);
                    orderingTypeUri = DomElement.getSingleHref(orderingType);
                    Assert.assertTrue("Orderingtype should be " + CUSTOM.toExternalForm() + ", but is " + orderingTypeUri, CUSTOM.toExternalForm().equals(orderingTypeUri));
                }

                break;
            case 20:
                this.clear(super.request);
                super.request.setMethod("CHECKOUT");
                // CHECKOUT applied to the version resource itself, with fork-ok, asks for a
                // working collection. A 403 or 501 answer means none is available, and the rest of
                // the step is skipped.
                super.request.setBody("<checkout xmlns=\'DAV:\'><fork-ok/></checkout>");
                super.request.setURI(lastVersionOfCollection);
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{201, 403, 501});
                supportsWorkingCollections = iresponse.getStatus() == 201;
                if(supportsWorkingCollections) {
                    String wcUri = this.getRelativeUriFromLocationHeader(iresponse);
                    // Only the href of the member collection three is expected to end in "/".
                    // The order two, three, four, one comes from the checked-in
                    // version. That holds whether or not the UPDATE calls in cases 14 and 16 were
                    // accepted.
                    String[] wcHrefs = new String[]{wcUri + "/" + "two.txt", wcUri + "/" + "three" + "/", wcUri + "/" + "four.txt", wcUri + "/" + "one.txt"};
                    // The working collection is built from the last version, so it must carry
                    // specOrderType from step 17.
                    this.checkOrdering(wcUri, wcHrefs, (Set)null, specOrderType);
                    this.clear(super.request);
                    // UNCHECKOUT of a working resource should remove it, so the HEAD that follows
                    // must answer 404.
                    super.request.setMethod("UNCHECKOUT");
                    super.request.setURI(wcUri);
                    iresponse = super.requester.perform(super.request);
                    this.checkResponseCode(iresponse, new int[]{200});
                    this.clear(super.request);
                    super.request.setMethod("HEAD");
                    super.request.setURI(wcUri);
                    iresponse = super.requester.perform(super.request);
                    this.checkResponseCode(iresponse, new int[]{404});
                }

                break;
            case 21:
                this.clear(super.request);
                // Sends OPTIONS asking for the workspace collection set. The set itself is then
                // read as a property of the local part, and the first href its iterator returns is
                // used as the parent for a new workspace.
                super.request.setMethod("OPTIONS");
                super.request.setURI(this.getLocalpart());
                super.request.expectsResponseDocument(true);
                super.request.setBody("<options xmlns=\'DAV:\'><workspace-collection-set/></options>");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{200});
                String wspColUri = null;
                Element wspColElement = this.getProperty(this.getLocalpart(), Consts.N_workspace_collection_set);
                Iterator hrefIter;
                if(wspColElement != null) {
                    Set hrefSet = DomElement.getHrefs(wspColElement);
                    hrefIter = hrefSet.iterator();
                    if(hrefIter.hasNext()) {
                        wspColUri = (String)hrefIter.next();
                    }
                }

                if(wspColUri != null) {
                    // Character 47 is '/', so this appends the last path segment of the local
                    // part, slash included, plus "wsp". For example, "/ws" with local part
                    // "/dav/run1" gives "/ws/run1wsp".
                    wspUri = wspColUri + this.getLocalpart().substring(this.getLocalpart().lastIndexOf(47)) + "wsp";
                    this.clear(super.request);
                    super.request.setMethod("MKWORKSPACE");
                    super.request.setURI(wspUri);
                    iresponse = super.requester.perform(super.request);
                    this.checkResponseCode(iresponse, new int[]{201});
                    if(iresponse.getStatus() == 201) {
                        this.clear(super.request);
                        // VERSION-CONTROL with a version body creates, inside the workspace, a
                        // version-controlled collection initialized from the last version. It must
                        // then show that version's order and specOrderType; a 501 skips the check.
                        super.request.setMethod("VERSION-CONTROL");
                        super.request.setURI(wspUri + "/" + "oct21");
                        super.request.setBody("<version-control xmlns=\'DAV:\'><version><href>" + lastVersionOfCollection + "</href></version></version-control>");
                        iresponse = super.requester.perform(super.request);
                        this.checkResponseCode(iresponse, new int[]{201, 501});
                        if(iresponse.getStatus() == 201) {
                            hrefs = new String[]{wspUri + "/" + "oct21" + "/" + "two.txt", wspUri + "/" + "oct21" + "/" + "three" + "/", wspUri + "/" + "oct21" + "/" + "four.txt", wspUri + "/" + "oct21" + "/" + "one.txt"};
                            this.checkOrdering(wspUri + "/" + "oct21", hrefs, (Set)null, specOrderType);
                        }
                    }
                }

                break;
            case 22:
                // The local part is treated as a non-ordered parent. MKCOL, PUT and COPY with a
                // Position header targeting it must each answer 409 with the
                // collection-must-be-ordered condition. Header names here are lowercase, and HTTP
                // header names are case-insensitive.
                this.clear(super.request);
                super.request.setMethod("MKCOL");
                super.request.setHeader("position", "first");
                super.request.setURI(this.getLocalpart() + "/" + "orderedcolltest");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{409});
                this.checkErrorElement(iresponse, DavConditions.N_collection_must_be_ordered);
                this.clear(super.request);
                super.request.setMethod("PUT");
                super.request.setHeader("position", "first");
                super.request.setURI(this.getLocalpart() + "/" + "orderedcolltest");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{409});
                this.checkErrorElement(iresponse, DavConditions.N_collection_must_be_ordered);
                this.clear(super.request);
                // COPY uses the Worddatei.doc resource from the local part as its source, with a
                // destination inside the non-ordered parent.
                super.request.setURI(this.getLocalpart() + "/" + "Worddatei.doc");
                super.request.setMethod("COPY");
                super.request.setHeader("position", "first");
                super.request.setHeader("destination", this.getLocalpart() + "/" + "orderedcolltest");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{409});
                this.checkErrorElement(iresponse, DavConditions.N_collection_must_be_ordered);
                break;
            default:
                // Cleanup for the final index. The workspace is deleted only if step 21 built its
                // URI.
                if(wspUri != null) {
                    this.clear(super.request);
                    super.request.setMethod("DELETE");
                    super.request.setURI(wspUri);
                    iresponse = super.requester.perform(super.request);
                    this.checkResponseCode(iresponse, new int[]{204});
                }

                this.clear(super.request);
                super.request.setMethod("DELETE");
                // orderedcolltest should not exist after step 22, so 404 is accepted alongside
                // 204.
                super.request.setURI(this.getLocalpart() + "/" + "orderedcolltest");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{204, 404});
                this.clear(super.request);
                super.request.setMethod("DELETE");
                super.request.setURI(this.getLocalpart() + "/" + "ordered");
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{204});
                this.clear(super.request);
                super.request.setMethod("DELETE");
                // vhrPreserved() decides whether the version history is expected to outlive
                // deletion of its collection. When it returns true the DELETE must answer 204;
                // otherwise 404.
                super.request.setURI(orderedCollectionVersionHistory);
                iresponse = super.requester.perform(super.request);
                this.checkResponseCode(iresponse, new int[]{this.vhrPreserved()?204:404});
            }
        } catch (Exception ex) {
            // Captures the full stack trace into the failure message, so the cause of an
            // unexpected exception shows up in the test report.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }

    }

    /**
     * name is appended directly to the local part, so it must begin with "/". The position value
     * is sent as the Position header, and the PUT carries no body.
     */
    private void doPut(String name, String position) throws WcmException {
        this.clear(super.request);
        super.request.setMethod("PUT");
        super.request.setURI(this.getLocalpart() + name);
        super.request.setHeader("Position", position);
        IResponse iresponse = super.requester.perform(super.request);
        this.checkResponseCode(iresponse, new int[]{201});
    }

    /**
     * Runs a Depth 1 PROPFIND on uri, asserts that the collection's ordering type equals
     * orderingtype, and then hands the member hrefs to checkSortedResultSet. A null ignore set is
     * replaced by one holding only uri with a trailing slash, so the collection's own response is
     * skipped. For example, "/x/ordered" becomes "/x/ordered/".
     */
    private void checkOrdering(String uri, String[] hrefs, Set ignore, IUri orderingtype) throws Exception {
        if(ignore == null) {
            ignore = new HashSet();
            ignore.add(uri.endsWith("/")?uri:uri + "/");
        }

        this.clear(super.request);
        super.request.setMethod("PROPFIND");
        super.request.setURI(uri);
        super.request.setHeader("Depth", "1");
        // Requests ordering-type when the server advertised ordered-collections support in step 0,
        // and orderingtype otherwise.
        super.request.setBody("<propfind xmlns=\'DAV:\'><prop>" + (supportsRFC?"<ordering-type/>":"<orderingtype/>") + "</prop></propfind>");
        IResponse response = super.requester.perform(super.request);
        this.checkResponseCode(response, new int[]{207});
        // Takes the first match in document order from a 200 propstat, under either property name.
        Node ot = DP_ordering_type.matchFirst(response.getDocument());
        IUri oturi = null;
        // With support advertised, the value is read as a single href. Otherwise a child element
        // is checked first, and an href is used as the fallback.
        if(supportsRFC) {
            String othref = DomElement.getSingleHref(ot);
            oturi = UriFactory.parseUri(othref);
        } else if(DomElement.hasChild(ot, Consts.N_custom)) {
            // servers without RFC support may report the ordering type as a child element
            oturi = CUSTOM;
        } else if(DomElement.hasChild(ot, Consts.N_unordered)) {
            oturi = UNORDERED;
        } else {
            String othref = DomElement.getSingleHref(ot);
            oturi = UriFactory.parseUri(othref);
        }

        // The message includes both the expected and the received URI, so a mismatch can be
        // diagnosed from the report alone.
        Assert.assertTrue(new StringBuffer("ordering type expected: ").append(orderingtype).append(", was: ").append(oturi).toString(), oturi.equals(orderingtype));
        this.checkSortedResultSet(response, hrefs, ignore);
    }

    static {
        // Any failure to parse these URIs is rethrown as a RuntimeException, which makes the class
        // itself fail to initialize.
        specOrderType = null;
        tmpOrderType = null;
        wspUri = null;
        supportsRFC = false;
        supportsWorkingCollections = false;

        try {
            CUSTOM = UriFactory.parseUri("DAV:custom");
            UNORDERED = UriFactory.parseUri("DAV:unordered");
            specOrderType = UriFactory.parseUri("DAV:specifiedorderingtype");
            tmpOrderType = UriFactory.parseUri("DAV:temporaryorderingtype");
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        // Set after desc is initialized, so the step count always matches the number of labels.
        NrOfTests = desc.length;
        // The status test looks for " 200 " with surrounding spaces, so only a status line with
        // code 200 matches. The two alternatives cover both property names that checkOrdering may
        // request.
        DP_ordering_type = new DomPath("/D:multistatus/D:response/D:propstat[contains(D:status,\' 200 \')]/D:prop/D:ordering-type|/D:multistatus/D:response/D:propstat[contains(D:status,\' 200 \')]/D:prop/D:orderingtype", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    }
}
