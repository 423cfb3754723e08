/*
 * Runs one test of the XML Forms Builder environment check end to end. Constants and tests are
 * read from classpath resources into a SimpleTestEnvironment, and the servlet is started in Jetty
 * on a free port. The server query is then pointed at that port, and the client version goes into
 * a global variable. A local runner runs only the test with ID version, whose result must be OK
 * and whose message must name both versions. tearDown clears the JVM-wide default authenticator
 * and stops Jetty.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.server.XFBuilderServlet;
import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.env.SimpleTestEnvironment;
import com.torberel.wcm.environmenttest.base.runner.AbstractTestRunner;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.TestResult;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;
import com.torberel.wcm.environmenttest.base.util.UserQuery;
import com.torberel.wcm.environmenttest.ext.env.parser.EnvironmentParser;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

/**
 * The shipped description of the XML Forms Builder environment check, with its constants, runs its
 * version check against the XML Forms Builder servlet in Jetty on 127.0.0.1: the client version of
 * the shipped ClientSettings.xml (which the JAR download test passes on) is accepted and the
 * server's version is read. The login is answered by the default authenticator, as the applet
 * host's login dialog would.
 */
public class XFBuilderEnvironmentCheckTest {

    /**
     * Classpath folder of the environment description; the file names are appended to it.
     */
    private static final String ENV = "com/torberel/wcm/app/xfbuilder/envtest/env/";

    private Server server;

    @After
    public void tearDown() throws Exception {
        // The default authenticator is JVM-wide, so it is cleared here to keep it from answering
        // logins in other tests.
        Authenticator.setDefault(null);
        // server stays null when the test failed before creating it.
        if (server != null)
            server.stop();
    }

    @Test
    public void versionCheckPassesAgainstTheServer() throws Exception {
        final SimpleTestEnvironment env = new SimpleTestEnvironment();
        Properties constants = new Properties();
        constants.load(resource(ENV + "constants.properties"));
        // Each constant is copied into the environment before the test description is parsed.
        for (String key : constants.stringPropertyNames())
            env.addConstant(key, constants.getProperty(key));
        new EnvironmentParser().addTests(resource(ENV + "environment.properties"), env);

        server = new Server();
        // No port is set, so Jetty binds a free one; getLocalPort below reads the port it chose.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The servlet is mapped at the path the environment holds as user input servletPath.
        context.addServlet(XFBuilderServlet.class, env.getUserInput("servletPath"));
        server.setHandler(context);
        server.start();
        // Answers any credential request during the run with the administrator login.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("administrator", "admin".toCharArray());
            }
        });

        for (QueryEnumeration en = env.getUserQueries(); en.hasMoreElements(); ) {
            UserQuery q = en.nextQuery();
            // Only the server query is changed, to the local Jetty address, so the version check
            // connects there.
            if ("server".equals(q.getKey()))
                q.setValue("http://127.0.0.1:" + connector.getLocalPort());
        }
        // The \A delimiter makes Scanner return the whole resource as one token.
        String settings = new Scanner(resource("com/torberel/wcm/app/xfbuilder/client/config/ClientSettings.xml"), "UTF-8")
            .useDelimiter("\\A").next();
        // (?s) lets .* cross line ends, and the greedy leading .* makes the last Version element
        // win; without a match, replaceAll returns the whole text.
        String clientVersion = settings.replaceAll("(?s).*<Version>(.*?)</Version>.*", "$1");
        // The version test runs alone, so the global variable that the JAR download test would
        // fill is set here.
        env.setGlobalVar(DownloadXFBuilderJarHandler.GLOBAL_VAR_XFBUILDER_CLIENT_VERSION, clientVersion);

        // The query checks do nothing and checkQueries(environment) reports success, so the run
        // needs no user input; runOne clears earlier results before runTest.
        class Runner extends AbstractTestRunner {
            protected void checkRuntimeQueries(QueryEnumeration queries) { }
            protected void checkQueries(ITest test) { }
            protected boolean checkQueries(ITestEnvironment environment) { return true; }
            protected ITestEnvironment getEnvironment() { return env; }
            void runOne(ITest test) { env.resetResults(); runTest(test); }
        }
        ITest version = test(env, "version");
        new Runner().runOne(version);

        TestResult result = env.getResult(version);
        // The localized message is the failure text, so a failed check shows its reason.
        assertEquals(result.getLocalizedMessage(), TestResult.OK, result);
        String msg = result.getLocalizedMessage();
        // The message must name the client version read above and a known server version.
        assertTrue(msg, msg.startsWith("The XML Forms Builder client version is " + clientVersion + ", the server version is ")
            && !msg.contains("UNKNOWN"));
    }

    private static InputStream resource(String name) {
        // getResourceAsStream returns null for a name that is not on the classpath.
        return XFBuilderEnvironmentCheckTest.class.getClassLoader().getResourceAsStream(name);
    }

    private static ITest test(ITestEnvironment env, String id) {
        // Linear search by ID over all tests of the environment; a missing ID fails the test with
        // an AssertionError.
        for (TestEnumeration en = env.getAllTests(); en.hasMoreElements(); ) {
            ITest t = en.nextTest();
            if (id.equals(t.getId()))
                return t;
        }
        throw new AssertionError("no test " + id);
    }
}
