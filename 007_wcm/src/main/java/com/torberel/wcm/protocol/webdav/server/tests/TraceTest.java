/*
 * Checks that a TRACE response echoes three request headers unchanged: one with an empty value,
 * one sent twice, and one with a 2500-character value. Test 0 sends the single TRACE request,
 * scans the echoed body and stores what it finds in static fields. Tests 1 to 3 are separate
 * instances that only assert on those fields, so they see values only if test 0 ran before them.
 * Test 4 does nothing, and any exception becomes a failure carrying its stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public class TraceTest
    extends TestMember
{
    /**
     * One description per test number; its length sets NrOfTests, and the constructor indexes it
     * with the test number, so a number outside 0 to 4 throws.
     */
    private static final String[] desc = {
        "00 TR Setup",
        "01 TR empty header",
        "02 TR multiline header",
        "03 TR long header",
        "04 TR cleanup"
    };
    /** Number of test methods to perform */
    public static int NrOfTests=desc.length;


    public TraceTest(Integer nr)
    {
        super(nr,desc[nr.intValue()]);
    }
    
    /**
     * Set by test 0 from the echoed lines; null means the header never appeared in the echo, which
     * makes the matching assertion fail.
     */
    private static String emptyHeader = null;
    private static String longHeader = null;
    /**
     * Collects every echoed mult-header value; as a set, two identical values count once.
     */
    private static Set multHeaders = new HashSet();
    private static final String MA = "A-12345678901234567890123456789012345678901234567890123456789012345678901234567890";
    private static final String MB = "B-12345678901234567890123456789012345678901234567890123456789012345678901234567890";
    private static String longtemplate;

    static{
    	// Builds the long header value from 250 repetitions of ten digits, giving 2500 characters.
    	StringBuffer sb = new StringBuffer();
    	for(int i=0;i<250;i++)
    		sb.append("0123456789");
    	longtemplate = sb.toString();
    }

    protected void runTest()
    {
        if (nr==0) logIdentifier("TR"); // initialization of test

        try {
            switch(nr) {
            case 0: // setup
                clear(request);
                request.setMethod("TRACE");
                request.setURI(getLocalpart());
                request.setHeader("empty-header","");
                request.addHeader("mult-header",MA);
                request.addHeader("mult-header",MB);
                request.addHeader("long-header",longtemplate);
                
                request.expectsResponseStream(true);
                IResponse response = requester.perform(request);
                checkResponseCode(response, 200);
                                
                LineNumberReader reader = new LineNumberReader(new InputStreamReader(response.getStream()));
                String s;
                try {
                // Each body line is matched case-insensitively against the header name plus colon
                // and the remainder is trimmed, so "Empty-Header: " yields an empty string rather
                // than null; a later line with the same name overwrites the stored empty or long
                // value.
                while ((s = reader.readLine()) != null) {
                    if (s.toLowerCase().startsWith("empty-header:"))
                        emptyHeader = s.substring("empty-header:".length()).trim();
                    if (s.toLowerCase().startsWith("mult-header:"))
                        multHeaders.add(s.substring("mult-header:".length()).trim());
                    if (s.toLowerCase().startsWith("long-header:"))
                        longHeader = s.substring("long-header:".length()).trim();
                }                               
                } finally {
                    // Closed in finally so the stream is released even when reading throws.
                    reader.close();
                }
                break;
            case 1:            	
                // Non-null proves test 0 saw the line, and length 0 proves no value was added to
                // it.
                Assert.assertTrue(emptyHeader != null && emptyHeader.length()==0);
                break;
            case 2:
                // The repeated header may come back as two lines or merged into one.
                Assert.assertTrue(multHeaders.contains(MA) && multHeaders.contains(MB) || multHeaders.contains(MA + ", " + MB));
                break;
            case 3:
                // equals compares all 2500 characters, so a truncated or altered echo fails here.
                Assert.assertTrue(longHeader != null && longHeader.equals(longtemplate));
                break;                
         
            default:
                // nothing special to do.
            }
        } catch (Exception ex) {
            // The stack trace goes into the failure message so the report shows where the request
            // or read broke.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }
}
