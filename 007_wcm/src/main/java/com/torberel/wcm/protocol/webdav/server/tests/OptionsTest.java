/*
 * Runs one of five WebDAV OPTIONS checks, picked by the test number given to the constructor. Each
 * run resets the reused request, sets the OPTIONS method, aims the URI at the local part or a path
 * built from it, sends it through the requester and asserts on the status code and, in some cases,
 * a response header. Any exception becomes a test failure carrying the full stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class OptionsTest extends TestMember {
    public OptionsTest(Integer nr) {
        // The number indexes desc, so it must lie between 0 and NrOfTests - 1 or the lookup
        // throws.
        super(nr, desc[nr.intValue()]);
    }

    private static final String[] desc =
        new String[]
            {
                "00 Options",
                "01 Options on null-resource, with parent",
                "02 Options on null-resource, without parent",
                "03 unknown method name",
                "04 OPTIONS on repository root"};

    /**
     * Five descriptions match the five cases handled in runTest.
     */
    public static int NrOfTests = desc.length;

    protected void runTest() {
        // The identifier is logged only when nr is 0.
        if (nr == 0)
            super.logIdentifier("OP");
        try {
            // The request object is reused, so it is cleared before each test sets its method and
            // URI.
            clear(request);
            request.setMethod("OPTIONS");
            IResponse response;
            switch (nr) {
                case 0 :
                    {
                        request.setURI(getLocalpart());
                        response = requester.perform(request);
                        checkResponseCode(response, 200);
                        String srv = response.getHeader("MS-Author-Via");
                        Assert.assertTrue(srv != null);
                        // A missing header fails the previous assertion before indexOf could be
                        // called on null.
                        Assert.assertTrue(srv.indexOf("DAV") >= 0);
                        break;
                    }
                case 1 :
                    {
                        request.setURI(getLocalpart() + "/doesnotexist");
                        response = requester.perform(request);
                        checkResponseCode(response, 200);
                        break;
                    }
                case 2 :
                    {
                        // Neither the resource nor its parent exists, yet OPTIONS must still
                        // answer 200.
                        request.setURI(getLocalpart() + "/doesnotexist2/another");
                        response = requester.perform(request);
                        checkResponseCode(response, 200);
                        break;
                    }
                case 3 :
                    {
                        // Replaces the OPTIONS method set above with an unknown name, which must
                        // yield 501.
                        request.setMethod("PROPFOUND");
                        request.setURI(getLocalpart() + "/");
                        response = requester.perform(request);
                        checkResponseCode(response, 501);
                        break;
                    }
                case 4 :
                    {
                        // strip the last path segment to address the repository root
                        int i = getLocalpart().lastIndexOf('/');
                        // For a local part /dav/files, i is 4 and the root becomes /dav; a slash
                        // only at index 0, or none, fails here.
                        Assert.assertTrue("strange uri: " + getLocalpart(), i > 0);
                        String localpart1 = getLocalpart().substring(0, i);
                        request.setURI(localpart1);
                        response = requester.perform(request);
                        checkResponseCode(response, 200);
                        String s = response.getHeader("Allow");
                        Assert.assertTrue(
                            "DELETE should not be supported: " + s,
                            s != null && s.indexOf("DELETE") < 0);
                        break;
                    }                    
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            // The stack trace text becomes the failure message, so the cause shows in the test
            // report.
            Assert.fail(sw.getBuffer().toString());
        }
    }
}
