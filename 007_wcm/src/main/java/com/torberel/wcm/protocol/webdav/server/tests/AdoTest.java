/*
 * Runs an external ADO script through cscript as step 1 and passes only when the script's exit
 * code is 123; step 0 matches no case and does nothing. Any exception is turned into a failure
 * carrying its stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/** Test running an external ADO script */
public class AdoTest extends TestMember
{
    /** testcasenames */
    private final static String[] desc =
    {
        "00 AD Setup",
        "01 AD Connect and check record set"
    };
    
    public final static int NrOfTests = desc.length;
    
    public AdoTest(Integer nr)
    {
        super(nr, desc[nr.intValue()]);
    }
    
    // the actual test code is run here
    protected void runTest()
    {
        try {
            switch (nr) {
                case 1:
                    {
                        // The script directory comes from the adoHome system property, with a
                        // built-in default, and the server URL is the host and base system
                        // properties joined together.
                        String adoHome = System.getProperty("adoHome", "c:\\projects\\WCM3\\testcases");
                        String base = System.getProperty("host") + System.getProperty("base");
                        // The command passes the script directory, the server URL, a user name and
                        // a password of "user", and the path of the result file the script writes.
                        Process p = Runtime.getRuntime().exec(
                                "cscript /nologo " + adoHome + "\\propfind_ado.js "+
                                adoHome+" "+base+" "+"user"+" user "+adoHome+"\\adopropfindresult.xml");
                        // waitFor blocks until the script ends, so exitValue can be read right
                        // after without throwing.
                        p.waitFor();
                        Assert.assertTrue("exit value was: "+p.exitValue(), p.exitValue() == 123);
                    }
                    break;
            }
        }
        catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }
    
}
