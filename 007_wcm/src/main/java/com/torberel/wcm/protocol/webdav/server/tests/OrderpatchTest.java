/*
 * Runs a fixed, numbered series of WebDAV ordered-collection checks against a live server, one
 * step per instance. Each step fills the inherited request, sends it through requester, and checks
 * either the status code or, with a PROPFIND, the order in which members come back. Steps depend
 * on each other. They share the server-side collection and two static capability flags that step 0
 * sets. They must therefore run in ascending order in one class loader: reorder steps alternate
 * with the checks that verify them, and a final step deletes the collection.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DavStatus;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

import org.w3c.dom.Element;

/**
 * One class covers every step; the Integer passed to the constructor picks both the description
 * and the branch that runTest executes.
 */
public class OrderpatchTest extends TestMember {
    
    /**
     * Single path segment under getLocalpart() that every step works in. Step 0 creates it and the
     * cleanup step deletes it.
     */
    private static final String collectionName = "orderpatch";

    /**
     * The index of each entry is the step number that runTest switches on. The last, unnumbered
     * entry is the cleanup step reached through the default branch.
     */
    private static final String[] desc = {
        "00 OP create unordered collection",
        "01 OP PROPFIND on unordered collection",
        "02 OP set ordering to DAV:custom",
        "03 OP PROPFIND on ordered (DAV:custom) collection",
        "04 OP try removing DAV:orderingtype using PROPPATCH",
        "05 OP set DAV:orderingtype to a DAV:href",
        "06 OP PROPFIND on ordered (DAV:href) collection",
        "07 OP PUT four members",
        "08 OP PROPFIND on created collection with members",
        "09 OP move one element to start",
        "10 OP PROPFIND after moving 'four' to the beginning",
        "11 OP complete reorder",
        "12 OP PROPFIND with expected order four/three/two/one",
        "13 OP flip four/three",
        "14 OP PROPFIND with expected order three/four/two/one",
        "15 OP flip four/two",
        "16 OP PROPFIND with expected order three/two/four/one",
        "17 OP move non-existing resource",
        "18 OP move non-existing resource with absolute URI",
        "19 OP explicit reorder",
        "20 OP move second entry down",
        "21 OP check order after move down",
        "22 OP move third entry up",
        "23 OP check order after move up",
        "24 OP illegal reorder request, href to exist. resource in different collection",
        "25 OP illegal reorder request, reference to exist. resource in different collection",
        "   OP (cleanup)"
    };

    /**
     * Equals desc.length (27: steps 00 to 25 plus cleanup). Valid constructor arguments are 0 to
     * NrOfTests-1, because the constructor indexes desc directly and a larger number throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int NrOfTests = desc.length;
    
    /**
     * Any nr outside desc's range fails here, before a test object exists.
     */
    public OrderpatchTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }

    /**
     * Static so that the values step 0 reads from the OPTIONS response survive into the separate
     * instances that run later steps. A later step run without step 0 sees both false.
     */
    private static boolean supportsRFC = false;
    private static boolean supportsOldSapImpl = false;

    /**
     * Each case issues its requests in sequence and stops at the first failed check. Later cases
     * assume the server state left by the earlier ones, such as the member order after each
     * reorder.
     */
    protected void runTest() {
        // The identifier is logged once per series, by the first step only.
        if (nr == 0) logIdentifier("OP");
        String collname = "/" + collectionName;
        
        // Per-step name built from the step number through THREEDIGITS. Only the checkMultistatus
        // steps (17, 18, 24, 25) use it.
        String respfile = "ORDERPATCH-"+THREEDIGITS.format(nr)+".txt";

        IResponse response;
        try {
            // Parsed URIs let steps 1 and 3 compare the ordering-type href by IUri.equals rather
            // than by exact text.
            IUri UNORDERED = UriFactory.parseUri("dav:unordered");
            IUri CUSTOM = UriFactory.parseUri("dav:custom");

            switch (nr) {
            case 0: // create unordered collection
                clear(request);
                request.setMethod("MKCOL");
                request.setURI( getLocalpart()+collname );
                response = requester.perform( request );
                checkResponseCode(response, 201);
                assertMethodAllowed( getLocalpart()+collname, "ORDERPATCH" );

                clear(request);
                request.setMethod("OPTIONS");
                request.setURI( getLocalpart()+collname );
                response = requester.perform( request );
                checkResponseCode(response, 200);
                
                // The two flags come from independent substring tests on the DAV header, so both
                // can be true; later steps then send both request styles in turn. If neither is
                // true, steps 1 to 6 and 9 assert nothing. Steps 11 onward still send the older
                // order body, because they branch only on supportsRFC.
                supportsRFC = response.getHeader("DAV").indexOf("ordered-collections")>=0;
                supportsOldSapImpl = response.getHeader("DAV").indexOf("ordering")>=0;
                
                break;
            case 1: { // check for unordered
                Element ot;
                // The older property marks the ordering with a child element (unordered, custom).
                // The newer property holds a single href that is parsed and compared as a URI.
                if (supportsOldSapImpl) {
                    ot = getProperty(getLocalpart()+collname, Consts.N_orderingtype);
                    Assert.assertTrue(ot!=null && DomElement.hasChild(ot, Consts.N_unordered ));
                }
                   
                if (supportsRFC) {
                    ot = getProperty(getLocalpart()+collname, Consts.N_ordering_type);
                    Assert.assertTrue( UNORDERED.equals( UriFactory.parseUri(DomElement.getSingleHref(ot)) ));
                }
                break;
            }
            case 2: // set ordering to custom
                if (supportsOldSapImpl) {
                    clear(request);
                    request.setMethod("ORDERPATCH");
                    request.setURI( getLocalpart()+collname );
                    // The older style wraps an orderingtype element with a custom child inside
                    // order. The newer style, sent below, wraps an href inside ordering-type
                    // inside orderpatch. Each must return 200.
                    request.setBody("<order xmlns='DAV:'><orderingtype><custom /></orderingtype></order>");
                    response = requester.perform( request );
                    checkResponseCode(response, 200);
                }

                if (supportsRFC) {
                    clear(request);
                    request.setMethod("ORDERPATCH");
                    request.setURI( getLocalpart()+collname );
                    request.setBody("<orderpatch xmlns='DAV:'><ordering-type><href>DAV:custom</href></ordering-type></orderpatch>");
                    response = requester.perform( request );
                    checkResponseCode(response, 200);
                }

                break;
            case 3: { // check for custom
                Element ot;
                if (supportsOldSapImpl) {
                    ot = getProperty(getLocalpart()+collname, Consts.N_orderingtype);
                    Assert.assertTrue(ot!=null && DomElement.hasChild(ot, Consts.N_custom ));
                }
                if (supportsRFC) {
                    ot = getProperty(getLocalpart()+collname, Consts.N_ordering_type);
                    Assert.assertTrue( CUSTOM.equals( UriFactory.parseUri(DomElement.getSingleHref(ot)) ));
                }
                break;
            }
            case 4: { // try to delete it using PROPPATCH
                DavStatus s;
                if (supportsOldSapImpl) {
                    // Removing either ordering property through PROPPATCH must be refused with 403
                    // and the cannot-modify-protected-property condition; both parts are required.
                    s = removeProperty(getLocalpart()+collname, Consts.N_orderingtype);
                    Assert.assertTrue(s.getStatus()==403 &&
                               DavConditions.N_cannot_modify_protected_property.equals(s.getCondition()));
                }
                if (supportsRFC) {
                    s = removeProperty(getLocalpart()+collname, Consts.N_ordering_type);
                    Assert.assertTrue(s.getStatus()==403 &&
                               DavConditions.N_cannot_modify_protected_property.equals(s.getCondition()));
                }
                break;
            }
            case 5: // set to a mailto href
                if (supportsOldSapImpl) {
                    clear(request);
                    request.setMethod("ORDERPATCH");
                    request.setURI( getLocalpart()+collname );
                    // An arbitrary absolute URI as the ordering type, to check that the server
                    // stores a non-DAV href as given.
                    request.setBody("<order xmlns='DAV:'><orderingtype><href>mailto:jane.doe@mail.example?subject=orderpatch</href></orderingtype></order>");
                    response = requester.perform( request );
                    checkResponseCode(response, 200);
                }

                if (supportsRFC) {
                    clear(request);
                    request.setMethod("ORDERPATCH");
                    request.setURI( getLocalpart()+collname );
                    request.setBody("<orderpatch xmlns='DAV:'><ordering-type><href>mailto:jane.doe@mail.example?subject=orderpatch</href></ordering-type></orderpatch>");
                    response = requester.perform( request );
                    checkResponseCode(response, 200);
                }
                break;
            case 6: { // check
                Element ot;
                if (supportsOldSapImpl) {
                    
                    ot = getProperty(getLocalpart()+collname, Consts.N_orderingtype);
                    Assert.assertTrue(ot!=null);
                    
                    String href = DomElement.getSingleHref(ot);
                    // Compared as an exact string, unlike steps 1 and 3, so any rewriting of the
                    // stored href by the server fails this check.
                    Assert.assertTrue("mailto:jane.doe@mail.example?subject=orderpatch".equals(href));
                }
                
                if (supportsRFC) {
                    ot = getProperty(getLocalpart()+collname, Consts.N_ordering_type);
                    Assert.assertTrue(ot!=null);
                    
                    String href = DomElement.getSingleHref(ot);
                    Assert.assertTrue("mailto:jane.doe@mail.example?subject=orderpatch".equals(href));
                }
                break;
            }
            case 7: // PUT four members
                clear(request);
                request.setMethod("PUT");
                // After clear(request), the PUT goes out with no body set; only the 201 status is
                // checked.
                request.setURI( getLocalpart()+collname+"/one" );
                response = requester.perform( request );
                checkResponseCode(response, 201);
                
                clear(request);
                request.setMethod("MKRESOURCE");
                request.setURI( getLocalpart()+collname+"/two" );
                request.setBody("<propertyupdate xmlns='DAV:'><set><prop><resourcetype><redirectref/></resourcetype><reftarget><href>DAV:foobar</href></reftarget></prop></set></propertyupdate>");
                response = requester.perform( request );
                if (response.getStatus()>=300) {
                    // redirect references not supported, fall back to a plain resource
                    clear(request);
                    request.setMethod("PUT");
                    request.setURI( getLocalpart()+collname+"/two" );
                    response = requester.perform( request );
                    checkResponseCode(response, 201);
                }
                
                clear(request);
                request.setMethod("PUT");
                request.setURI( getLocalpart()+collname+"/three" );
                response = requester.perform( request );
                checkResponseCode(response, 201);
                
                clear(request);
                request.setMethod("PUT");
                request.setURI( getLocalpart()+collname+"/four" );
                response = requester.perform( request );
                checkResponseCode(response, 201);

                break;
            case 8: // check initial order
                // Expects the four members in the order step 7 created them, with nothing yet
                // reordered.
                checkOrdering(getLocalpart()+collname, new String[] { "one", "two", "three", "four" });
                break;
            case 9: // move "four" to the beginning
            {
                String body;

                // If neither flag is set, no request is sent here, yet step 10 still expects four
                // to be first.
                if (supportsOldSapImpl) {
                    clear(request);
                    request.setMethod("ORDERPATCH");
                    request.setURI( getLocalpart()+collname );
                    body = "<order xmlns='DAV:'><ordermember><href>four</href><position><first/></position></ordermember></order>";
                    request.setBody(body);
                    response = requester.perform( request );
                    checkResponseCode(response, 200);
                }

                if (supportsRFC) {
                    clear(request);
                    request.setMethod("ORDERPATCH");
                    request.setURI( getLocalpart()+collname );
                    body = "<orderpatch xmlns='DAV:'><order-member><segment>four</segment><position><first/></position></order-member></orderpatch>";
                    request.setBody(body);
                    response = requester.perform( request );
                    checkResponseCode(response, 200);
                }

                break;
            }
            case 10: // check order after moving "four" to the beginning
                checkOrdering(getLocalpart()+collname, new String[] { "four", "one", "two", "three" });
                break;
        
            case 11: // Complex, but complete
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );

                // The four moves are applied in document order. From four/one/two/three: one last
                // gives four/two/three/one; two first gives two/four/three/one; four before two
                // gives four/two/three/one; three after four gives four/three/two/one, which step
                // 12 checks.
                if (supportsRFC) {
                    body = "<orderpatch xmlns='DAV:'>"+
                    "<order-member><segment>one</segment><position><last/></position></order-member>"+
                    "<order-member><segment>two</segment><position><first/></position></order-member>"+
                    "<order-member><segment>four</segment><position><before><segment>two</segment></before></position></order-member>"+
                    "<order-member><segment>three</segment><position><after><segment>four</segment></after></position></order-member>"+
                    "</orderpatch>"; 
                } else {
                    // The older body names the moved member with href but its before/after anchors
                    // with segment, unlike step 9, which uses href only for the member.
                    body = "<order xmlns='DAV:'>"+
                    "<ordermember><href>one</href><position><last/></position></ordermember>"+
                    "<ordermember><href>two</href><position><first/></position></ordermember>"+
                    "<ordermember><href>four</href><position><before><segment>two</segment></before></position></ordermember>"+
                    "<ordermember><href>three</href><position><after><segment>four</segment></after></position></ordermember>"+
                    "</order>"; 
                }
                request.setBody(body);
                response = requester.perform( request );
                checkResponseCode(response, 200);
                break;
            }
            case 12: // check order after complete reorder
                checkOrdering(getLocalpart()+collname, new String[] { "four", "three", "two", "one" });
                break;
        
            case 13: // Single-rotate
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );

                // From four/three/two/one, moving three before four gives three/four/two/one,
                // checked in step 14.
                if (supportsRFC) {
                    body = "<orderpatch xmlns='DAV:'>"+
                    "<order-member><segment>three</segment><position><before><segment>four</segment></before></position></order-member>"+
                    "</orderpatch>";
                } else {
                    body = "<order xmlns='DAV:'>"+
                    "<ordermember><href>three</href><position><before><segment>four</segment></before></position></ordermember>"+
                    "</order>";
                }

                request.setBody(body);
                response = requester.perform( request );
                checkResponseCode(response, 200);
                break;
            }
            case 14: // check order after flipping four/three
                checkOrdering(getLocalpart()+collname, new String[] { "three", "four", "two", "one" });
                break;

            case 15: // flip four/two
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );

                // From three/four/two/one, moving four after two gives three/two/four/one, checked
                // in step 16.
                if (supportsRFC) {
                    request.setBody(
                         "<orderpatch xmlns='DAV:'>"+
                         "<order-member><segment>four</segment><position><after><segment>two</segment></after></position></order-member>"+
                         "</orderpatch>");
                } else {
                    request.setBody(
                         "<order xmlns='DAV:'>"+
                         "<ordermember><href>four</href><position><after><segment>two</segment></after></position></ordermember>"+
                         "</order>");
                }
                
                response = requester.perform( request );
                checkResponseCode(response, 200);
                break;
            case 16: // check order after flipping four/two
                checkOrdering(getLocalpart()+collname, new String[] { "three", "two", "four", "one" });
                break;

            case 17: 
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );
                
                // references the non-existing member "five"
                if (supportsRFC) {
                    body = "<orderpatch xmlns='DAV:'>"+
                    "<order-member><segment>four</segment><position><before><segment>two</segment></before></position></order-member>"+
                    "<order-member><segment>five</segment><position><after><segment>four</segment></after></position></order-member>"+
                    "<order-member><segment>two</segment><position><after><segment>five</segment></after></position></order-member>"+
                    "</orderpatch>";
                } else {
                    body = "<order xmlns='DAV:'>"+
                    "<ordermember><href>four</href><position><before><segment>two</segment></before></position></ordermember>"+
                    "<ordermember><href>five</href><position><after><segment>four</segment></after></position></ordermember>"+
                    "<ordermember><href>two</href><position><after><segment>five</segment></after></position></ordermember>"+
                    "</order>";
                }
                // The method and URI are already set on request, and checkMultistatus receives the
                // body and the step's response file name. Whatever order the server leaves after
                // this error case does not matter, because step 19 places every member again.
                checkMultistatus(body, respfile);
                break;
            }
           
            case 18: 
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );
                // Both segments contain path separators, one relative and one absolute, so neither
                // names a direct member of the collection. The server's multistatus answer is
                // checked against this step's response file.
                if (supportsRFC) {
                    body = "<orderpatch xmlns='DAV:'>"+
                    "<order-member><segment>somewhere_else/four</segment><position><first /></position></order-member>"+
                    "<order-member><segment>/absolute/somewhere_else/four</segment><position><first /></position></order-member>"+
                    "</orderpatch>";
                } else {
                    body = "<order xmlns='DAV:'>"+
                    "<ordermember><href>somewhere_else/four</href><position><first /></position></ordermember>"+
                    "<ordermember><href>/absolute/somewhere_else/four</href><position><first /></position></ordermember>"+
                    "</order>";
                }
                checkMultistatus(body, respfile);
                break;
            }

            case 19: // Complex, but complete
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );

                // Every member is positioned, so the result does not depend on the order steps 17
                // and 18 left. From three/two/four/one: one first gives one/three/two/four; four
                // last leaves it unchanged; three before four gives one/two/three/four; two after
                // one leaves it so. No check follows directly; steps 20 to 23 build on
                // one/two/three/four.
                if (supportsRFC) {
                    body = "<orderpatch xmlns='DAV:'>"+
                    "<order-member><segment>one</segment><position><first/></position></order-member>"+
                    "<order-member><segment>four</segment><position><last/></position></order-member>"+
                    "<order-member><segment>three</segment><position><before><segment>four</segment></before></position></order-member>"+
                    "<order-member><segment>two</segment><position><after><segment>one</segment></after></position></order-member>"+
                    "</orderpatch>"; 
                    } else {
                    body = "<order xmlns='DAV:'>"+
                    "<ordermember><href>one</href><position><first/></position></ordermember>"+
                    "<ordermember><href>four</href><position><last/></position></ordermember>"+
                    "<ordermember><href>three</href><position><before><segment>four</segment></before></position></ordermember>"+
                    "<ordermember><href>two</href><position><after><segment>one</segment></after></position></ordermember>"+
                    "</order>"; 
                }

                request.setBody(body);
                response = requester.perform( request );
                checkResponseCode(response, 200);
                break;
            }

            case 20:
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );
                // From one/two/three/four, moving two after three gives one/three/two/four,
                // checked in step 21.
                if (supportsRFC)
                    request.setBody(
                        "<orderpatch xmlns='DAV:'>"        +
                            "<order-member><segment>two</segment><position><after><segment>three</segment></after></position></order-member>"   +
                        "</orderpatch>");
                else
                    request.setBody(
                        "<order xmlns='DAV:'>"        +
                            "<ordermember><href>two</href><position><after><segment>three</segment></after></position></ordermember>"   +
                        "</order>");

                response = requester.perform( request );
                checkResponseCode(response, 200);
                break;

            case 21:
                checkOrdering(getLocalpart()+collname, new String[] {"one", "three", "two", "four" });
                break;

            case 22:
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );
                // From one/three/two/four, moving two before three restores one/two/three/four,
                // checked in step 23.
                if (supportsRFC)
                    request.setBody(
                        "<orderpatch xmlns='DAV:'>" +
                            "<order-member><segment>two</segment><position><before><segment>three</segment></before></position></order-member>"    +
                        "</orderpatch>");
                else
                    request.setBody(
                        "<order xmlns='DAV:'>" +
                            "<ordermember><href>two</href><position><before><segment>three</segment></before></position></ordermember>"    +
                        "</order>");
                response = requester.perform( request );
                checkResponseCode(response, 200);
                break;

            case 23:
                checkOrdering(getLocalpart()+collname, new String[] { "one", "two", "three", "four" });
                break;
                
            case 24: // illegal reorder request, href to existing resource
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );
                // The segment climbs out of the collection with .., so the member to be moved lies
                // in a different collection; the error response is compared with this step's file.
                if (supportsRFC)
                    body = "<orderpatch xmlns='DAV:'>" +
                        "<order-member><segment>../Worddatei.doc</segment><position><first /></position></order-member>" +
                    "</orderpatch>";
                else
                    body = "<order xmlns='DAV:'>" +
                        "<ordermember><href>../Worddatei.doc</href><position><first /></position></ordermember>" +
                    "</order>";

                checkMultistatus(body, respfile);
                break;
            }

            case 25: // illegal reorder request, reference to existing resource
            {
                String body;
                clear(request);
                request.setMethod("ORDERPATCH");
                request.setURI( getLocalpart()+collname );

                // Here the moved member is valid, but the after anchor is a full local path
                // outside the collection, built from getLocalpart().
                if (supportsRFC)
                    body = "<orderpatch xmlns='DAV:'>" +
                        "<order-member><segment>four</segment><position><after><segment>" +getLocalpart() + "/Worddatei.doc</segment></after></position>"    +
                    "</order-member>" +
                    "</orderpatch>";
                else 
                    body = "<order xmlns='DAV:'>" +
                        "<ordermember><href>four</href><position><after><segment>" +getLocalpart() + "/Worddatei.doc</segment></after></position>"    +
                    "</ordermember>" +
                    "</order>";

                checkMultistatus(body, respfile);
                break;
            }

                
            default: // DELETE collection
                // Reached by the cleanup index and by any other number without a case. Deleting
                // the collection removes the members created in step 7, and either 200 or 204 is
                // accepted.
                clear(request);
                request.setMethod("DELETE");
                request.setURI( getLocalpart()+collname );
                response = requester.perform( request );
                checkResponseCode(response, 200, 204);
                break;
            }
        } catch (Exception ex) {
            // Turns any checked or runtime exception into a test failure whose message is the full
            // stack trace. Assertion failures are Errors, not Exceptions, so they pass through
            // this catch unchanged.
            StringWriter sw = new StringWriter();
            ex.printStackTrace( new PrintWriter(sw) );
            Assert.fail(sw.getBuffer().toString());
        }
    }

    /**
     * Verifies member order by listing the collection and comparing the hrefs in the 207 response,
     * in sequence, with the expected names appended to the collection path.
     */
    private void checkOrdering(String collection, String[] names) throws Exception {
        request.setMethod("PROPFIND");
        request.setURI( collection );
        // Depth 1 makes the response include each member as well as the collection itself. The
        // prop asked for is only resourcetype, since only the order of the hrefs is compared.
        request.setHeader("Depth", "1");
        request.setBody(
             "<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>");
        IResponse response = requester.perform( request );
        checkResponseCode(response, 207);

        // Example: collection "/base/orderpatch" with names {"one", "two"} yields
        // "/base/orderpatch/one" and "/base/orderpatch/two".
        String[] uris = new String[names.length];
        for (int i=0;i<names.length;++i)
            uris[i] = collection+"/"+names[i];
        // The trailing-slash form of the collection path is passed separately from the expected
        // member URIs.
        checkSortedResultSet(response, uris, collection+"/");
    }

}
