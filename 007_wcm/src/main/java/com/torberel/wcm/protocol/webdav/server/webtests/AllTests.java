/*
 * Builds the top-level JUnit suite for the web repository tests. It names the suite from
 * WebTestSuite's host and base URI and calls WebTestSuite.SetUp, then adds the GET and PROPFIND
 * test suites in that order.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

// ------------------------------------------------------------------------------------------------
public class AllTests extends TestCase {
  // ------------------------------------------------------------------------------------------------
  public AllTests(String name) {
    super(name);
  }
  // ------------------------------------------------------------------------------------------------
  public static TestSuite suite() throws Exception {
    String base = WebTestSuite.getBaseURI();
    String host = WebTestSuite.getHost();
    TestSuite suite = new TestSuite("Web Repository at '" + host + base + "'");
    // SetUp is called before either sub-suite is created.
    WebTestSuite.SetUp();
    // Errors while building the suites are printed and rethrown, so a partial or empty suite is
    // never returned.
    try {
      suite.addTest(WebTestSuite.suite(WebGetTest.class, "GET"));
      suite.addTest(WebTestSuite.suite(WebPropfindTest.class, "PROPFIND"));
    }
    catch (Exception ex) {
      ex.printStackTrace(System.err);
      throw ex;
    }
    catch (Throwable t) {
      t.printStackTrace(System.err);   
      throw new Exception(t);
    }
    return suite;
  }
}
