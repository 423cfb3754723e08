package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.http.UserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/** General test setup framework for the WebDAV resource tests */
public class MyTestSuite extends TestCase {
    /**
     * Guards init() so the properties are read and the requesters are built at most once per class
     * loading. Every public accessor calls init() first, so the order of access does not matter.
     */
    private static boolean m_initialized;

    private static String m_host, m_host2;
    private static String m_base, m_base2;
    private static String m_user, m_password;
    private static IRequesterFactory m_factory, m_factory2;
    private static IRequester m_requester, m_requester2;
    private static IContext m_context, m_context2;

    private static boolean m_first;
    static {
        m_initialized = false;
        m_host = null;
        m_host2 = null;
        m_base = null;
        m_base2 = null;
        m_factory = null;
        m_factory2 = null;
        m_requester = null;
        m_requester2 = null;
        m_context = null;
        m_context2 = null;
        m_first = true;
    }

    public MyTestSuite(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        SetUp();
    }

    /**
     * m_first only saves the synchronized call after the first test. init() keeps its own flag, so
     * a repeated call still does nothing.
     */
    public static void SetUp() throws Exception {
        if(m_first) {
            m_first = false;
            init();
        }
    }


    /**
     * Reads the host, base, host2, base2, user and password properties, falling back to the
     * defaults shown. It then builds two independent factory, context and requester chains. The
     * flag is set before the work starts and cleared again on a failure, which is printed and
     * rethrown, so no test runs with the fields left null.
     */
    private static synchronized void init() {
        if(m_initialized)
            return;
        m_initialized = true;

        m_host = System.getProperty("host", "http://localhost:8080");
        m_base = System.getProperty("base", "/wcm/docs");
        m_host2 = System.getProperty("host2", "http://localhost:8081");
        m_base2 = System.getProperty("base2", "/wcm/docs");
        m_user = System.getProperty("user", "user");
        m_password = System.getProperty("password", "user");
        try {
            // first requester
            m_factory = RequesterFactory.newInstance();
            // 180000 ms is a three-minute read timeout. It is set on the first factory only.
            m_factory.setSoTimeout(180000);
            m_factory.setBaseURL(m_host);
            m_context = m_factory.getContext("user");
            // Credentials are set only on a new context, so a context that already exists keeps
            // its user info.
            if(m_context.isNew()) {
                m_context.setUserInfo(UserInfo.valueOf(m_user, m_password));
            }
            m_requester = m_factory.getRequester(m_context);
            // second requester
            m_factory2 = RequesterFactory.newInstance();
            m_factory2.setBaseURL(m_host2);
            m_context2 = m_factory2.getContext("user");
            if(m_context2.isNew()) {
                m_context2.setUserInfo(UserInfo.valueOf(m_user, m_password));
            }
            m_requester2 = m_factory2.getRequester(m_context2);
        } catch(Throwable e) {
            e.printStackTrace(System.err);
            m_initialized = false;
            throw new RuntimeException("requester initialization failed", e);
        }
    }

    /**
     * memberClass must be a TestMember that has a public constructor taking an Integer and a
     * public static int field NrOfTests. One instance is added for each index 0..NrOfTests-1.
     * Reflection failures are printed and then rethrown as a RuntimeException, so no partial suite
     * is returned.
     */
    public static TestSuite suite(Class memberClass, String name) {

        if(!testMemberClass.isAssignableFrom(memberClass))
            throw new IllegalArgumentException("wrong class: " + memberClass);

        init();

        TestSuite ts = new TestSuite(name);
        try {
            Class[] consArgs = new Class[] { integerClass };
            Constructor cons = memberClass.getConstructor(consArgs);
            Field field = memberClass.getField("NrOfTests");
            // A null target is enough because NrOfTests is read as a static field.
            int maxTests = field.getInt(null);
            for(int i = 0; i < maxTests; i++) {
                Object[] args = new Object[] { new Integer(i) };
                TestMember instance =
                    (TestMember) cons.newInstance(args);
                instance.init(m_factory, m_context, m_requester, m_host,
                              m_base,m_factory2, m_context2, m_requester2, m_host2, m_base2);
                ts.addTest(instance);
            }
        } catch(Exception e2) {
            e2.printStackTrace(System.err);
            throw new RuntimeException("cannot build suite for " + memberClass + ": " + e2);
        }
        return ts;
    }


    public static IRequester getRequester() {
        init();
        return m_requester;
    }

    public static IRequester getRequester2() {
        init();
        return m_requester2;
    }

    public static String getHost() {
        init();
        return m_host;
    }

    public static String getBaseURI() {
        init();
        return m_base;
    }

    public static String getHost2() {
        init();
        return m_host2;
    }

    public static String getBase2URI() {
        init();
        return m_base2;
    }

    /**
     * Empty, so running this class on its own as a TestCase performs no checks.
     */
    protected void runTest() {
    }

    static Class testMemberClass;
    static {
        testMemberClass = loadClass("com.torberel.wcm.protocol.webdav.server.loadtests.TestMember");
    }

    static Class integerClass;
    static {
        integerClass = loadClass("java.lang.Integer");
    }

    /**
     * Turns the checked ClassNotFoundException into an error so that it can be called from the
     * static initializers above.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
