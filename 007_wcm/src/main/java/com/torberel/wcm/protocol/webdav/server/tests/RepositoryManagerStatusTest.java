/*
 * Reads configuration properties of the repository behind the server's local root in ordered steps
 * and logs short forms of them. Step 0 finds the repository's configurable URI, step 1 reads the
 * manager class into RM, and later steps read settings chosen by RM. The static fields
 * CONFIGURABLEURI and RM carry state from earlier steps, so the steps must run in order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.Name;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class RepositoryManagerStatusTest extends TestMember {

    /**
     * The index of each entry matches the step number.
     */
    private static final String[] desc = {

        "00 RS setup",
        "01 RS check repository manager",
		"02 RS check ACL manager",
		"03 RS fsmount status",
		"04 RS RM specific settings",

        "   RS cleanup",
    };
    public static int NrOfTests = desc.length;


    // -------------------- Tests --------------------


    // CONSTRUCTOR
   
    public RepositoryManagerStatusTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }


    // RUNNER 
    
    protected void runTest() {

        if (nr == 0) {
            logIdentifier("RS");
        }

        try {

			Element e;

			switch(nr) {

			case 0:

				e = getProperty(getLocalpart(), Consts.N_SAP_repository);
				Assert.assertTrue("live property sap:repository missing", e != null);
				// Every later step reads its settings from this URI, so it stays null if this step
				// fails.
				CONFIGURABLEURI = getRelativeUriFromPropertyHrefs(e);
				break;

			case 1:

				e = getProperty(CONFIGURABLEURI, PN_CRT_cfgClass);
				Assert.assertTrue("live property crt:config-class missing", e != null);
				// The full class name becomes a short code such as SFS or CM, which steps 3 and 4
				// test.
				RM = getShortName(DomElement.getText(e));
				logComment(RM);
				break;

			case 2:

				e = getProperty(CONFIGURABLEURI, PN_CRT_cfgSecurityManagerRef);
				// The security manager reference is optional; when it is missing nothing is
				// logged.
				if (e != null) {
					logComment(getShortName(DomElement.getText(e)));
				}
				break;

			case 3:

				// read crt:type of the mountinfo entry for sfs repositories
				if ("SFS".equals(RM)) {
					String mi = CONFIGURABLEURI + "/mountinfo";
					e = getProperty(mi, new Name(NS_CRT,"type"));
					Assert.assertTrue("live property crt:type missing on mountinfo entry", e != null);
					logComment(getShortName(DomElement.getText(e)));
				}
				break;

			case 4:

				// read crt:config-lookupmode for sfs repositories
				if ("SFS".equals(RM)) {
					String comment = "";
					e = getProperty(CONFIGURABLEURI, new Name(NS_CRT,"config-lookupmode"));
					Assert.assertTrue("live property crt:config-lookupmode missing", e != null);
					comment += getShortName(DomElement.getText(e));
					logComment(comment);
					// Breaking here skips the CM branch for SFS repositories.
					break;
				}

				// read persistence mode and version history setting for CM repositories
				if ("CM".equals(RM)) {
					String comment = "";
					Element pm = getProperty(CONFIGURABLEURI, new Name(NS_CRT,"config-persistence.mode"));
					Assert.assertTrue("live property crt:config-persistence.mode missing", pm != null);
					comment += getShortName(DomElement.getText(pm));
					Element kv = getProperty(CONFIGURABLEURI, new Name(NS_CRT,"config-keepVersionHistory"));
					Assert.assertTrue("live property crt:config-keepVersionHistory missing", kv != null);
					// Example: a persistence mode text x and a keepVersionHistory of true give the
					// comment "x t".
					comment = comment + " " + getShortName(DomElement.getText(kv));
					logComment(comment);
				}

				break;

			default:
			}

        } catch(Exception ex) {
            // Assertion failures are Errors and are not caught; any other exception becomes a
            // failure whose message holds the stack trace.
            StringWriter sw = new StringWriter();
            ex.printStackTrace( new PrintWriter(sw) );
            Assert.fail(sw.getBuffer().toString());
        }
    }
    
    
    // NAME DEFINITIONS

    public static final String NS_CRT = "http://torberel.com/xmlns/cm/crt";
    public static final Name PN_CRT_cfgClass = new Name(NS_CRT, "config-class");
	public static final Name PN_CRT_cfgSecurityManagerRef = new Name(NS_CRT, "config-securitymgr.ref");
        
	/**
	 * Set by step 0 and shared by all later instances.
	 */
	private static String CONFIGURABLEURI;
	/**
	 * Short code of the manager class from step 1, or the full name when it is not mapped.
	 */
	private static String RM;
       
	/**
	 * Maps manager and file implementation class names, and the strings true and false, to short
	 * log forms; it is made unmodifiable once built.
	 */
	private static Map SHORTNAMES;
    static {
        Map tmp = new HashMap();
        tmp.put("com.torberel.wcm.repository.manager.reporting.RPRepositoryManager", "RP");
        tmp.put("com.torberel.wcm.repository.manager.webdav.WDRepositoryManager", "WD");
        tmp.put("com.torberel.wcm.repository.manager.sfs.FSRepositoryManager", "SFS");
        tmp.put("com.torberel.wcm.repository.manager.cm.CmRepositoryManager", "CM");
        tmp.put("com.torberel.wcm.repository.util.file.StdFileImpl", "Java File I/O");
        tmp.put("com.torberel.wcm.repository.util.file.SmbFileImpl", "JCifs");

        tmp.put("false", "f");
        tmp.put("true", "t");
        SHORTNAMES = Collections.unmodifiableMap(tmp);
    }
    /**
     * A name with no entry, null included, comes back unchanged.
     */
    private static String getShortName(String n) {
        String mapped = (String)SHORTNAMES.get(n);
        return (mapped == null)
            ? n
            : mapped;
    }

}
