/*
 * Runs a numbered, ordered series of WebDAV redirect-reference checks against a server, one step
 * per run, with runTest picking the step by nr and sending requests through the shared request and
 * requester. The steps share server state, so they must run in ascending order. Step 0 makes the
 * container and step 7 places a redirect reference in it. The middle steps probe how each method
 * treats that reference with and without the Apply-To-Redirect-Ref header. The last index deletes
 * the container and the copy made in step 18, and multistatus answers are compared against a
 * response file named from the step number.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class RedirectrefTest extends TestMember {

    /**
     * Each entry labels the step whose number equals its index; the final unnumbered entry is
     * reached only through the default branch, and the array length becomes NrOfTests.
     */
    private static final String[] desc = {

        "00 RF MKCOL for container",
        "01 RF check OPTIONS",
        "02 RF (unused)",
        "03 RF (unused)",
        "04 RF (unused)",
        "05 RF (unused)",
        "06 RF (unused)",
		"07 RF MKREDIRECTREF redirectref resource",
        "08 RF PROPFIND on redirectref resource (standard)",
        "09 RF PROPFIND on redirectref resource (Apply-To-Redirect-Ref)",
        "10 RF HEAD on redirectref (standard)",
        "11 RF HEAD on redirectref (Apply-To-Redirect-Ref)",
        "12 RF PUT on redirectref (standard)",
        "13 RF PUT on redirectref (Apply-To-Redirect-Ref)",
        "14 RF PROPPATCH on redirectref (standard)",
        "15 RF PROPPATCH on redirectref (Apply-To-Redirect-Ref)",
		"16 RF PROPFIND redirectref resource",
		"17 RF DELETE redirectref resource",
		"18 RF COPY collection with redirectref",
		"19 RF MKRESOURCE redirect ref to external collection",
		"20 RF HEAD on child of ref to external collection",
		"21 RF MKREDIRECTREF / MKRESOURCE try overwrite",
		"22 RF DELETE redirectref resource (Apply-To-Redirect-Ref)",
		"23 RF (unused)",
        "   RF DELETE container resource(s)",
        
    };
    public static int NrOfTests = desc.length;


    // -------------------- Tests --------------------


    // CONSTRUCTOR
   
    public RedirectrefTest(Integer nr) {
        // The number indexes desc for the label, so a value outside 0 to desc.length - 1 throws
        // ArrayIndexOutOfBoundsException here.
        super(nr, desc[nr.intValue()]);
    }


    // RUNNER 
    
    protected void runTest() {

        // The suite identifier is logged once, on the first step only.
        if (nr == 0) {
            logIdentifier("RF");
        }
		// Response file name used by the steps that compare a multistatus body (9, 15, 16 and 18);
		// it is built from the step number.
		String respfile = "REDIRECTREF-" + THREEDIGITS.format(nr) + ".txt";
		String redirectTo = "http://www.docs.example/tech/webdav/draft-ietf-webdav-redirectref-protocol-02.html";
		// The container path is percent-encoded, so %20 stands for a space, and every later path
		// hangs under it.
		String container = "/redirectref%20container";

        try {

			// Resetting the request first keeps headers such as Depth or Apply-To-Redirect-Ref set
			// by an earlier step out of this one.
			clear(request);

			IResponse response;

			switch(nr) {

			case 0:

				clear(request);

				// create container
				request.setMethod("MKCOL");
				request.setURI(getLocalpart() + container);
				response = requester.perform(request);
				checkResponseCode(response, 201);
				break;

			// OPTIONS is asked of a sibling path that names no created resource (the container
			// name plus xyz), and MKREDIRECTREF must be among the methods allowed there.
			case 1:

				// retrieve options
				assertMethodAllowed(getLocalpart() + container + "xyz", "MKREDIRECTREF");
				break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				break;

			// MKREDIRECTREF at a new path inside the container carries the target in
			// reftarget/href; a 201 means the reference exists, and steps 8 through 22 rely on it.
			case 7:

                // create redirecting resource
				clear(request);
				request.setMethod("MKREDIRECTREF");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setBody("<mkredirectref xmlns='DAV:'><reftarget><href>" + redirectTo + "</href>" +
								"</reftarget>" +
								"</mkredirectref>");
				response = requester.perform(request);
				checkResponseCode(response, 201);
				break;
					
			case 8:

				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setHeader("Depth", "0");
				request.setBody("<propfind xmlns='DAV:'><allprop /></propfind>");
				response = requester.perform(request);
				// Without Apply-To-Redirect-Ref, PROPFIND on the reference must be answered with
				// 302, carrying the target in Redirect-Ref and some Location.
				checkResponseCode(response, 302);
				Assert.assertTrue(response.getHeader("Redirect-Ref").equals(redirectTo));
				Assert.assertTrue(response.getHeader("Location") != null);
                
				// The same request with the header set to F must behave exactly like the request
				// without the header.
				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setHeader("Depth", "0");
                request.setHeader("Apply-To-Redirect-Ref", "F");
				request.setBody("<propfind xmlns='DAV:'><allprop /></propfind>");
				response = requester.perform(request);
				checkResponseCode(response, 302);
				Assert.assertTrue(response.getHeader("Redirect-Ref").equals(redirectTo));
				Assert.assertTrue(response.getHeader("Location") != null);
                
				break;

			case 9:

				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setHeader("Depth", "0");
                // With T the PROPFIND applies to the reference itself, so its resourcetype,
                // reftarget and redirect-lifetime come back in a multistatus that is compared with
                // respfile.
                request.setHeader("Apply-To-Redirect-Ref", "T");
				checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/><reftarget/><redirect-lifetime/></prop></propfind>", respfile);
				break;

			case 10:

				clear(request);
				request.setMethod("HEAD");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				response = requester.perform(request);
                checkResponseCode(response, 302);
                // If a header is absent, getHeader returns null, so equals throws
                // NullPointerException and the catch below turns that into a failure.
                Assert.assertTrue("wrong Location header returned", response.getHeader("Location").equals(redirectTo));
                Assert.assertTrue("wrong Redirect-Ref header returned", response.getHeader("Redirect-Ref").equals(redirectTo));
				break;

			case 11:

				clear(request);
				request.setMethod("HEAD");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
                // With T, HEAD on the reference itself is refused with 403 and carries neither
                // redirect header.
                request.setHeader("Apply-To-Redirect-Ref", "T");
				response = requester.perform(request);
                checkResponseCode(response, 403);
                Assert.assertTrue("Location header returned", response.getHeader("Location") == null);
                Assert.assertTrue("Redirect-Ref header returned", response.getHeader("Redirect-Ref") == null);
				break;

			case 12:

				clear(request);
				request.setMethod("PUT");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setContentType("foo/bar");
                request.setBody("unfug");
				response = requester.perform(request);
                // Without the header the PUT is redirected rather than applied to the reference.
                checkResponseCode(response, 302);
                Assert.assertTrue("wrong Location header returned", response.getHeader("Location").equals(redirectTo));
                Assert.assertTrue("wrong Redirect-Ref header returned", response.getHeader("Redirect-Ref") != null);
				break;

			case 13:

				clear(request);
				request.setMethod("PUT");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setContentType("foo/bar");
                request.setBody("unfug");
                request.setHeader("Apply-To-Redirect-Ref", "T");
				response = requester.perform(request);
                // With T the PUT targets the reference itself and must be refused with 403.
                checkResponseCode(response, 403);
				break;

			case 14:

				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
                request.setBody("<propertyupdate xmlns='DAV:'><set><prop><another xmlns='foobar'>xyz</another></prop></set></propertyupdate>");
				response = requester.perform(request);
                // PROPPATCH without the header is redirected in the same way as PUT.
                checkResponseCode(response, 302);
				Assert.assertTrue("wrong Location header returned", response.getHeader("Location").equals(redirectTo));
                Assert.assertTrue("wrong Redirect-Ref header returned", response.getHeader("Redirect-Ref") != null);
				break;

			case 15:

				clear(request);
				request.setMethod("PROPPATCH");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
                // With T the property another in namespace foobar is set on the reference itself;
                // step 16 reads it back, so this step must pass first.
                request.setHeader("Apply-To-Redirect-Ref", "T");
                checkMultistatus("<propertyupdate xmlns='DAV:'><set><prop><another xmlns='foobar'>xyz</another></prop></set></propertyupdate>", respfile);
				break;

			case 16:

				clear(request);
				request.setMethod("PROPFIND");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setHeader("Depth", "0");
                request.setHeader("Apply-To-Redirect-Ref", "T");
				// Reads back the property set in step 15 alongside resourcetype and reftarget.
				checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/><reftarget/><another xmlns='foobar'/></prop></propfind>", respfile);
				break;

			case 17:
    
				// plain DELETE on a redirect-ref gets redirected
				clear(request);
				request.setMethod("DELETE");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				response = requester.perform(request);
                // Because the DELETE is redirected, the reference survives, and step 21 depends on
                // it still being there to get 409.
                checkResponseCode(response, 302);
				Assert.assertTrue("wrong Location header returned", response.getHeader("Location").equals(redirectTo));
                Assert.assertTrue("wrong Redirect-Ref header returned", response.getHeader("Redirect-Ref") != null);
				break;
				
			case 18:

				// collections should be copyable
				clear(request);
				request.setMethod("COPY");
				request.setURI(getLocalpart() + container);
				// Destination gets the base plus the local part, whereas the request URI holds
				// only the local part; the copy lands at /copy, which the cleanup step deletes.
				request.setHeader("Destination", getBaseAndLocalpart() + "/copy");
				// No request body is sent, and the resulting multistatus is compared with
				// respfile.
				checkMultistatus(null, respfile);
				break;

			case 19:

				// create redirect ref to an external collection
				clear(request);
				request.setMethod("MKRESOURCE");
				request.setURI(getLocalpart() + container + "/redirectref%20to%20collection");
				// MKRESOURCE creates a redirect reference by setting resourcetype to redirectref
				// and reftarget in one propertyupdate; its target is a collection, which step 20
				// uses.
				request.setBody("<propertyupdate xmlns='DAV:'><set><prop><resourcetype><redirectref /></resourcetype><reftarget><href>http://docs.example/tech/webdav/</href></reftarget></prop></set></propertyupdate>");
				response = requester.perform(request);
                checkResponseCode(response, 201);
				break;
				
			case 20:

				// a child of the redirected collection must redirect to the matching target child
				String expect = "http://docs.example/tech/webdav/rfc2518.html";
				clear(request);
				request.setMethod("HEAD");
				request.setURI(getLocalpart() + container + "/redirectref%20to%20collection" + "/rfc2518.html" );
				response = requester.perform(request);
                checkResponseCode(response, 302);
				// The request names rfc2518.html below the reference, so Location must be the
				// collection target href with that name appended, which is exactly expect.
				Assert.assertTrue("wrong Location header returned, expected <" + expect + ">, got <" + response.getHeader("Location") + ">", expect.equals(response.getHeader("Location")));
                Assert.assertTrue("wrong Redirect-Ref header returned", response.getHeader("Redirect-Ref") != null);
				break;
				
			case 21:

				// check that MKREDIRECTREF cannot overwrite an existing resource
				clear(request);
				request.setMethod("MKREDIRECTREF");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setBody("<mkredirectref xmlns='DAV:'><reftarget><href>" + redirectTo + "</href>" +
								"</reftarget>" +
								"</mkredirectref>");
				response = requester.perform(request);
                // The path still holds the reference from step 7, so creation must fail with 409
                // and the resource-must-be-null condition.
                checkResponseCode(response, 409);
                checkErrorElement(response, DavConditions.N_resource_must_be_null);
				
				// check if mkresource can overwrite redirect-refs
				clear(request);
				request.setMethod("MKRESOURCE");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				request.setBody("<propertyupdate xmlns='DAV:'><set><prop><resourcetype><redirectref /></resourcetype>" +
								"<reftarget><href>" + redirectTo + "</href></reftarget>" +
								"<another xmlns='foo'>" + "property" + "</another>" +
								"</prop>" +
								"</set>" +
                                "</propertyupdate>");
				response = requester.perform(request);
                // MKRESOURCE must not replace the existing reference either, even with a
                // well-formed redirect-reference body.
                checkResponseCode(response, 409);
                checkErrorElement(response, DavConditions.N_resource_must_be_null);
				break;
				
			case 22:

				// delete the redirect-ref itself
				request.setMethod("DELETE");
				request.setURI(getLocalpart() + container + "/a%20redirectref%20resource");
				// T makes DELETE remove the reference itself instead of being redirected; either
				// 200 or 204 counts as success.
				request.setHeader("Apply-To-Redirect-Ref", "T");
				response = requester.perform(request);
 				checkResponseCode(response, 200, 204);
           	 	break;
				
			case 23:
                break;

            // Reached for the final desc index: removes the container and then the copy from step
            // 18, each expecting 200 or 204.
            default:

                // cleanup stuff here
                clear(request);
                request.setMethod("DELETE");
				request.setURI(getLocalpart() + container);
                response = requester.perform(request);
                checkResponseCode(response, 200, 204);
                
                clear(request);
                request.setMethod("DELETE");
				request.setURI(getLocalpart() + "/copy/");
                response = requester.perform(request);
                checkResponseCode(response, 200, 204);
				break;
            }

        } catch(Exception ex) {
            // JUnit assertion failures are Errors and pass this catch untouched; only exceptions
            // land here, printed to stderr and reported as a failure whose message is the stack
            // trace.
            ex.printStackTrace(System.err);
            StringWriter sw = new StringWriter();
            ex.printStackTrace( new PrintWriter(sw) );
            Assert.fail(sw.getBuffer().toString());
        }
    }
}
