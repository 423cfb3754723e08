/*
 * Builds JUnit suites from numbered test classes and holds the connection state they share. The
 * static initializer creates a single factory, context and requester from system properties.
 * suite() puts a setup case first, then creates one member for each test number and passes the
 * shared objects to it through init. The setup case runs SetUp, which creates the test collection
 * under base + "/test" once per JVM, guarded by m_first; later calls do nothing.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.http.UserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class WebTestSuite
  extends TestCase
{
  private static String m_host = null;
  private static String m_base = null;
  private static IRequesterFactory m_factory = null;
  private static IRequester m_requester = null;
  private static IContext m_context = null;
  private static boolean m_first = true;
  private static String m_user;
  private static String m_password;

  /**
   * Connection settings come from the system properties host, base, user and password, each with a
   * default. A failure here is printed and rethrown, so no test runs with m_requester null.
   */
  static
  {
    m_host = System.getProperty("host", "http://localhost:8080");
    m_base = System.getProperty("base", "/wcm/docs");
    m_user = System.getProperty("user", "user");
    m_password = System.getProperty("password", "user");

    // set up requester
    try
    {
      m_factory = RequesterFactory.newInstance();
      m_factory.setBaseURL(m_host);
      m_context = m_factory.getContext("user");
      // User info is set only on a new context, so a context that already exists keeps its
      // credentials.
      if (m_context.isNew()) m_context.setUserInfo(UserInfo.valueOf(m_user, m_password));
      m_requester = m_factory.getRequester(m_context);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace(System.err);
      throw new RuntimeException("requester initialization failed", ex);
    }
  }

  public WebTestSuite(String name)
  {
    super(name);
  }

  protected void setUp()
    throws Exception
  {
    SetUp();
  }

  public static void SetUp()
    throws Exception
  {
    // m_first is cleared before the collection setup runs, so a failing setup is not retried on
    // later calls.
    if (m_first)
    {
      m_first = false;
      // set up collection
      WebHelper wd = new WebHelper(m_requester, m_host,
                                   m_base + "/test");
      wd.setup();
    }
  }

  /**
   * memberClass must be a TestMember subclass and have a public (Integer) constructor. The suite
   * holds the setup case first, then one instance for each number from 0 to NrOfTests - 1.
   * Reflection failures are printed and rethrown, so no partial suite is returned.
   */
  public static TestSuite suite(Class memberClass, String name)
  {
    TestSuite suite = null;
    // Lazily loads and caches the TestMember class, then requires memberClass to be TestMember or
    // a subclass; any other class gets IllegalArgumentException.
    if ((testMemberClass == null ?
        (testMemberClass = classForName("com.torberel.wcm" +
                                           ".protocol.webdav.server.webtests" +
                                           ".TestMember")) :
           testMemberClass)
        .isAssignableFrom(memberClass))
    {
      suite = new TestSuite(name);
      suite.addTest(new WebTestSuite("Setting up..."));
      try
      {
        {
          Class[] consArgs = new Class[]{
                             integerClass == null ?
                             (integerClass = classForName("java.lang" +
                ".Integer")) : integerClass};
          Constructor cons = memberClass.getConstructor(consArgs);
          Field field = memberClass.getField("NrOfTests");
          // getInt(null) works only because NrOfTests is static; a count of 0 yields a suite with
          // just the setup case.
          int maxTests = field.getInt(null);
          for (int i = 0; i < maxTests; i++)
          {
            Object[] args = new Object[]{new Integer(i)};
            TestMember instance = (TestMember) cons.newInstance(args);
            // Each member shares the same factory, requester, host, base and user.
            instance.init(m_factory, m_requester, m_host, m_base, m_user);
            suite.addTest(instance);
          }
          return suite;
        }

      }
      catch (Exception ex)
      { ex.printStackTrace(System.err); throw new RuntimeException(ex.toString()); }
    }
    else throw new IllegalArgumentException("wrong class: " + memberClass);
  }

  /**
   * Empty, so the setup case passes as soon as setUp returns without an exception.
   */
  protected void runTest()
  {}

  public static IRequester getRequester()
  { return m_requester; }

  public static String getHost()
  { return m_host; }

  public static String getBaseURI()
  { return m_base; }

  /**
   * Class caches filled on first use by suite.
   */
  static Class testMemberClass;
  static Class integerClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked exception into an Error, so callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
