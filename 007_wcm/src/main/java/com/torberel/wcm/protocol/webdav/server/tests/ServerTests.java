/*
 * Builds the JUnit suite of WebDAV server checks. An FSTestSuite supplies the host and base URI
 * for the suite name, is set up, and then produces one subsuite per test class, added in a fixed
 * order.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ServerTests extends TestCase {

    public static final String DEFAULT_SUITE = "WDServlet";

    public ServerTests(String name) {
        super(name);
    }
 
    /**
     * The factory must be set up before it builds the subsuites, because each one is created from
     * it.
     */
    public static TestSuite suite() throws Exception {

        // initialize factory
        FSTestSuite factory = new FSTestSuite();
		String base = factory.getBaseURI();
		String host = factory.getHost();
        TestSuite tsBasic = new TestSuite("DAV-compliance" + " " + " at" + " " + "'" + host + base + "'");
            
        // ---------- Basic tests ----------
        
        factory.setUp(true);

        // add test members
        tsBasic.addTest( factory.suite(servletActionsTestClass == null ? (servletActionsTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.ServletActionsTest")) : servletActionsTestClass, "SERVLET ACTIONS"));

		// sap specific tests
		tsBasic.addTest( factory.suite(crossRepositoryTestClass == null ? (crossRepositoryTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.CrossRepositoryTest")) : crossRepositoryTestClass, "CROSS-REPOSITORY"));

		// web folder client tests
		tsBasic.addTest( factory.suite(webFolderTestClass == null ? (webFolderTestClass = classForName("com.torberel.wcm.protocol.webdav.server.tests.WebFolderTest")) : webFolderTestClass, "MS WEBFOLDER"));
	    	    		
        return tsBasic;
    }

	/**
	 * Each test class is looked up by name on first use and then cached in these fields.
	 */
	static Class servletActionsTestClass;
	static Class crossRepositoryTestClass;
	static Class webFolderTestClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so
     * building the suite stops at once when a class cannot be found.
     */
    static Class classForName(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
