package com.torberel.wcm.protocol.webdav.server.sqlbench;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Suite of tests for SQL Bench
 */
public class AllTests extends TestCase {

        // Variables
    /** Name of the default suite */
    public static final String DEFAULT_SUITE = "SQL Bench Tests";

    /** Constructor for test suite */
    public AllTests(String name) {
        super(name);
    }

    //
    // clients for adding tests
    //

  /**
   * Add multiple test cases of category to the test suite.
   *
   * @param suite  TestSuite the tests are added to
   * @param c      Class class of test case
   * @param name   String name of test case
   */
  private static void addTests(TestSuite suite, Class c, String name) {
    // NR is how often the same category is added; with 1, each test class contributes exactly one
    // sub-suite.
    final int NR = 1;

    for(int i=0; i < NR; i++) {
      suite.addTest( MyTestSuite.suite(c, name) );
    }
  }//end addTests


    //
    // main test suite
    //

    /**
     * returns a suite of tests
     */
    public static TestSuite suite() throws Exception {
        final int NR = 1;

        String base = MyTestSuite.getBaseURI();
        String host = MyTestSuite.getHost();

        TestSuite suite = new TestSuite("SQL Bench Test at '" +host+base+"'");

        // make sure initialization happens...
        MyTestSuite.SetUp();

        // Test queries
        for (int i=0; i < NR; i++ ) {
          // The class is resolved once and cached in queryTestClass; if it cannot be found, a
          // NoClassDefFoundError is raised.
          addTests(suite, queryTestClass==null ? queryTestClass = loadClass("com.torberel.wcm.protocol.webdav.server.sqlbench.QueryTest") : queryTestClass, "QUERY" );
        }

        return suite;
    }//end suite


    /**
     * runs a simple test case with the console
     */
    public static void main(String args[]) throws Exception {
        junit.textui.TestRunner.run(suite());
    }//end main



    // ------------------------------------------------------------------------
    // class cache

  static Class queryTestClass;

  // ------------------------------------------------------------------------

    //
    // private helper methods
    //

  /**
   * return a class
   *
   * @param className name of class to be loaded
   * @return     Class representing the class
   * @exception NoClassDefFoundError class not found error
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Turning the checked exception into an Error lets loadClass be used inside the caching
      // expressions.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }//end loadClass


}//end class
