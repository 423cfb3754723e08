/*
 * Builds JUnit suites of numbered TestMember instances and gives each one connection settings read
 * from system properties. suite creates one instance per test number by reflection and passes each
 * to init, which hands over the factory, one shared requester, the host, base URI, servlet path
 * and user. The factory, context and requester are created lazily on first use and then reused by
 * every test built from this object. setUp can first create test files on the server through
 * WDHelper.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.RID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import junit.framework.TestSuite;

public class FSTestSuite {

    private String m_host = null;
    private String m_base = null;
    private String servletPath = null;
    private String m_result = null;
    private String m_user;
    private String m_password;
    private IRequesterFactory m_factory = null;
    private IRequester m_requester = null;
    private IContext m_context = null;
    /**
     * FSTestSuite constructor
     */
    public FSTestSuite() {
        init();
    }

    public void setUp(boolean createFiles)
        throws Exception
    {
            if (createFiles)
            {
                WDHelper wd = new WDHelper(getRequester(), getHost(), m_base);
                wd.setup();
            }
    }

    private void init() 
    {
        // Defaults apply when a property is unset. The result property stays null if absent.
        m_host = System.getProperty("host", "http://localhost:8080");
        m_base = System.getProperty("base", "/wcm/docs/test");
        m_result = System.getProperty("result");

        m_user = System.getProperty("user", "user");
        m_password = System.getProperty("password", "user");

        servletPath = System.getProperty("servletPath", null);
        if ((servletPath == null) && (m_base != null))
        {
           // Without an explicit servletPath, the base path two levels up, computed by RID, is
           // used instead.
           servletPath = RID.getRID(m_base).parent().parent().toString();
        }
    }

   /**
    * Cached by the ternary assignments in suite, so each class is looked up once per JVM.
    */
   static Class testMemberClass;
   static Class integerClass;

   /**
    * Builds a suite with one instance of memberClass per test number,
    * using its (Integer) constructor and its static NrOfTests field.
    */
   public TestSuite suite(Class memberClass, String name)
   {
      // Rejects classes not derived from TestMember before any reflection, with an
      // IllegalArgumentException instead of the RuntimeException used below.
      if (!(testMemberClass == null ? testMemberClass = loadClass("com.torberel.wcm.protocol.webdav.server.tests.TestMember") : testMemberClass).isAssignableFrom(memberClass))
         throw new IllegalArgumentException("wrong class: " + memberClass);
      TestSuite suite = new TestSuite(name);
      try
      {
         // The member class needs a public constructor taking an Integer and a public static int
         // field NrOfTests. If either is missing, a reflection exception is raised and handled
         // below.
         Class[] consArgs = new Class[] { integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass };
         Constructor cons = memberClass.getConstructor(consArgs);

         Field field = memberClass.getField("NrOfTests");
         int maxTests = field.getInt(null);
         // Instances are added in number order 0 to NrOfTests-1, the order that step-dependent
         // tests such as EntityTagTest rely on.
         for (int i = 0; i < maxTests; i++)
         {
            Object[] args = new Object[] { new Integer(i) };
            TestMember instance = (TestMember) cons.newInstance(args);
            init(instance);
            suite.addTest(instance);
         }

         return suite;
      }
      catch (Exception ex)
      {
         // A reflection failure prints its trace and stops the suite from being built, so no
         // partial or empty suite is returned.
         ex.printStackTrace(System.err);
         StringWriter sw = new StringWriter();
         ex.printStackTrace(new PrintWriter(sw));
         throw new RuntimeException(sw.toString());
      }
   }

    public void init(TestMember test) 
    {
        test.init(getFactory(), getRequester(), getHost(), getBaseURI(), servletPath, m_user);
    }

    public IRequester getRequester() 
    {
        if (m_requester == null) {
            try
            {
                // getFactory() is evaluated before getContext(), which reads m_factory directly,
                // so the factory already exists by then.
                m_requester = getFactory().getRequester(getContext());
            }
            catch (Exception ex)
            {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                // On failure m_requester stays null, so the next call tries again.
                throw new RuntimeException(sw.toString());
            }
        }
        return m_requester;
    }

    public String getHost()
    {
        return m_host;
    }

    public String getBaseURI()
    {
        return m_base;
    }

    private IRequesterFactory getFactory() 
    {
        if (m_factory == null) {
            try
            {
                m_factory = RequesterFactory.newInstance();
                m_factory.setBaseURL(getHost());
            }
            catch(Exception ex)
            {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                throw new RuntimeException(sw.toString());
            }
        }
        return m_factory;
    }

    private IContext getContext() 
    {
        if (m_context == null) 
        {
            // Only a new context gets the user and password set; an existing one keeps whatever
            // credentials it has.
            m_context = m_factory.getContext("user");
            if (m_context.isNew()) {
               m_context.setUserInfo(UserInfo.valueOf(m_user, m_password));
            }
        }
        return m_context;
    }

    /**
     * Returns segment nr of the dot-separated list after [identifier] in the result property,
     * including its leading dot. It returns "-" when the tag or segment is missing, or null
     * without the property. For " [ETAG].ok.fail.ok [X].y", nr 1 gives ".ok", nr 2 gives ".fail"
     * and nr 0 gives " [ETAG]".
     */
    private String extractResult(String identifier, int nr) {
        if (m_result == null) {
            return null;
        }
        String r = m_result;
        int index = r.indexOf("[" + identifier + "]");
        // A tag at position 0 also counts as missing, because the one character before the tag is
        // kept.
        if (index < 1) {
            return "-";
        }
        r = r.substring(index - 1);
        index = r.indexOf("[", 2);
        if (index > -1) {
            // Cuts before the next bracketed tag and also drops the one character in front of it.
            r = r.substring(0, index - 1);
        }
        for (int i = 0; i < nr; i++) {
            index = r.indexOf(".", 1);
            if (index <= -1) {
                return "-";
            }
            r = r.substring(index);
        }
        index = r.indexOf(".", 1);
        if (index > -1) {
            return r.substring(0, index);
        }
        return r;
    } 

   static Class loadClass(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // Rethrown as an Error so that suite needs no checked-exception handling.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
