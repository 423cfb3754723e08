package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.UserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * A "global" test suite
 */
public class MyTestSuite extends TestCase {

  // --------------------------------------------------------------------------

  private static boolean m_initialized = false;

  /**
   * Set once by init from system properties and shared by every test member.
   */
  private static String  m_host = null;
  private static String  m_base = null;

  private static IRequesterFactory m_factory = null;
  private static IRequester        m_requester = null;
  private static IContext          m_context = null;

  /**
   * Lets SetUp run init only on its first call.
   */
  private static boolean m_first = true;

  private static String m_user;
  private static String m_password;

  // --------------------------------------------------------------------------
  // Test Case stuff
  // --------------------------------------------------------------------------

    /**
     * Constructor for TestSuite object, which only forwards ct to superclass.
     * No futher initialization.
     *
     * @param name String name of TestSuite
     */
    public MyTestSuite(String name) {
        super(name);
    }

  /**
   * A test case has to call init methods
   *
   * @exception Exception something went wrong
   */
  protected void setUp() throws java.lang.Exception {
    // Every test case's setUp funnels into the static SetUp, so the setup work happens at most
    // once.
    SetUp();
  }//end SetUp

  /**
   * Call initialization methods
   *
   * @exception Exception something went wrong
   */
  public static void SetUp() throws java.lang.Exception {
    // The flag is consumed before init runs, so a later SetUp never calls init again, even if init
    // failed.
    if (m_first) {
      m_first = false;
    }//end if m_first
    else {
      return;
    }//end else m_first
    init();
  }//end SetUp

  private static void init() {
    if (!m_initialized) {
      // Double check under the class lock: the outer test skips locking once initialized, and the
      // inner one stops a second thread from repeating the work.
      synchronized (myTestSuiteClass==null ? myTestSuiteClass = loadClass("com.torberel.wcm.protocol.webdav.server.sqlbench.MyTestSuite") : myTestSuiteClass) {
        if (!m_initialized) {
          // Set before the lookups below; a failure there clears it again, so a later call
          // retries and reports the failure instead of leaving the requester null.
          m_initialized = true;

          // Each value can be overridden with -Dhost, -Dbase, -Duser or -Dpassword; otherwise the
          // defaults apply.
          m_host = System.getProperty("host", "http://localhost:8080");
          m_base = System.getProperty("base", "/wcm/docs/cm/test/Collection%231/Collection%231/Collection%231/Collection%231/Collection%231/Collection%231/Collection%232/Collection%231/Collection%231/Collection%231/Collection%232/Collection%231/Collection%231/Collection%231/Collection%231/Collection%231");

          m_user = System.getProperty("user", "user" );
          m_password = System.getProperty("password", "user" );

          try {

            // The factory implementation is loaded by name and needs a public no-argument
            // constructor.
            Class factoryClass = Class.forName("com.torberel.wcm.util.http.slim.SlimRequesterFactory");
            m_factory = (IRequesterFactory) factoryClass.newInstance();
            m_factory.setBaseURL( m_host );

            m_context = m_factory.getContext("user");
            // Credentials are attached only to a new context; a reused one keeps its existing user
            // info.
            if (m_context.isNew()) {
              m_context.setUserInfo(UserInfo.valueOf(m_user, m_password));
            }

            m_requester = m_factory.getRequester(m_context);
          }
          catch( Throwable ex ) {
            // Any failure, including a missing class, is printed and rethrown, so the tests fail
            // with the real cause.
            ex.printStackTrace( System.err );
            m_initialized = false;
            throw new RuntimeException( "requester initialization failed", ex );
          }
        }//end if !m_initialized
      }//end sync
    }//end if !m_initialized
  }//end init

  // --------------------------------------------------------------------------

  /**
   * Add multiple test cases of category to the test suite.
   *
   * @param memberClass Class of the test members
   * @param name String name of category
   */
  public static TestSuite suite( Class memberClass, String name ) {

    // Only TestMember subclasses are accepted, since each instance is cast to TestMember and
    // initialized below.
    if (!(testMemberClass==null ? testMemberClass = loadClass("com.torberel.wcm.protocol.webdav.server.sqlbench.TestMember") : testMemberClass).isAssignableFrom( memberClass)) {
      throw new IllegalArgumentException( "wrong class: "+memberClass );
    }

    init();

    TestSuite suite = new TestSuite( name );

    try {

      Class[] consArgs;
      Constructor cons;
      Object[] args;
      Field field;
      TestMember instance;
      int maxTests;

      consArgs = new Class[ 1 ];
      consArgs[0] = integerClass==null ? integerClass = loadClass("java.lang.Integer") : integerClass;
      // Each member class needs a public constructor taking one Integer and a public static int
      // field NrOfTests; getInt(null) works only on a static field.
      cons = memberClass.getConstructor( consArgs );

      field = memberClass.getField( "NrOfTests" );
      maxTests = field.getInt( null );

      // Creates members 0 to NrOfTests-1, e.g. 14 for GetTest.
      for (int i=0; i < maxTests; i++) {
        args = new Object[ 1 ];
        args[0] =  new Integer(i);
        instance = (TestMember) cons.newInstance( args );
        instance.init( m_requester, m_host, m_base );
        suite.addTest( instance  );
      }

    }
    catch( Exception ex ) {
      // A reflection failure is printed and rethrown, so no partial or empty suite is returned.
      ex.printStackTrace( System.err );
      throw new RuntimeException( "cannot build suite for " + memberClass + ": " + ex );
    }

    return suite;
  }

  // --------------------------------------------------------------------------

  /**
   * Access method for the IRequester object.
   *
   * @return IRequester
   */
  public static IRequester getRequester() {
    // init runs first, so the value is set even when this is called before SetUp.
    init();
    return m_requester;
  }

  // --------------------------------------------------------------------------

  /**
   * Access method for the host address.
   *
   * @return String host address
   */
  public static String getHost() {
    init();
    return m_host;
  }//end getHost

  /**
   * Access method for the base URI.
   *
   * @return String base URI
   */
  public static String getBaseURI() {
    init();
    return m_base;
  }//end getBaseURI


  /**
   * Implementation for real test case. No functionality as all actual tests
   * are keep in subclasses.
   */
  protected void runTest() {}

  // ------------------------------------------------------------------------
  // class cache

  static Class myTestSuiteClass;
  static Class testMemberClass;
  static Class integerClass;

  // ------------------------------------------------------------------------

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
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }//end loadClass


}//end class
