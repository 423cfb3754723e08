/*
 * Parses an environment description from a string with EnvironmentParser and runs it through a
 * bare AbstractTestRunner whose query hooks do nothing, so no dialog or applet is involved.
 * Results are then looked up by test id and compared, including their localized messages.
 */
package com.torberel.wcm.environmenttest.ext.env.parser;

import static org.junit.Assert.assertEquals;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.env.SimpleTestEnvironment;
import com.torberel.wcm.environmenttest.base.runner.AbstractTestRunner;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.TestResult;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * A description parsed and run without a GUI: version bounds with a %query% parameter,
 * dependencies on a failed test, and a JavaScript test without a command processor.
 */
public class EnvironmentRunTest {

    /**
     * "recent" takes its minimum from the query "min" (default 1.4), "ancient" allows at most
     * 1.3.1_02, the suite "props" with member "sep" depends on "ancient", and "js" evaluates 1+1
     * and expects the Integer 2.
     */
    private static final String DESCRIPTION =
        "userqueries=min\n" +
        "userquery.min.default=1.4\n" +
        "tests=recent,ancient,props,js\n" +
        "test.recent.type=simple\ntest.recent.test=JavaEnvironment\n" +
        "test.recent.params=minimumVersion\ntest.recent.param.minimumVersion=%min%\n" +
        "test.ancient.type=simple\ntest.ancient.test=JavaEnvironment\n" +
        "test.ancient.params=maximumVersion\ntest.ancient.param.maximumVersion=1.3.1_02\n" +
        "test.props.type=suite\ntest.props.depends=ancient\ntest.props.tests=sep\n" +
        "test.sep.type=simple\ntest.sep.test=SystemProperty\n" +
        "test.sep.params=propertyName,resultValue\n" +
        "test.sep.param.propertyName=file.separator\ntest.sep.param.resultValue=/\n" +
        "test.js.type=simple\ntest.js.test=JavaScript\n" +
        "test.js.params=command,resultValue,resultType\n" +
        "test.js.param.command=1+1\ntest.js.param.resultValue=2\ntest.js.param.resultType=Integer\n";

    @Test
    public void runsTheParsedTests() throws Exception {
        final SimpleTestEnvironment env = new SimpleTestEnvironment();
        // Given as ISO-8859-1 bytes, the encoding of Java properties files.
        new EnvironmentParser().addTests(new ByteArrayInputStream(DESCRIPTION.getBytes("ISO-8859-1")), env);
        // The query hooks are empty and checkQueries(environment) answers true, so the run goes
        // ahead with the query defaults.
        AbstractTestRunner runner = new AbstractTestRunner() {
            protected void checkRuntimeQueries(QueryEnumeration queries) { }
            protected void checkQueries(ITest test) { }
            protected boolean checkQueries(ITestEnvironment environment) { return true; }
            protected ITestEnvironment getEnvironment() { return env; }
        };
        runner.run();

        String version = System.getProperty("java.version");
        // %min% becomes the default 1.4, which a current runtime meets.
        assertEquals(TestResult.OK, result(env, "recent"));
        TestResult ancient = result(env, "ancient");
        assertEquals(TestResult.TEST_FAILED, ancient);
        // The message carries the actual runtime version, so the expected text is built from
        // java.version.
        assertEquals("The Java runtime version is " + version + "; it must be 1.3.1_02 at most.", ancient.getLocalizedMessage());
        // the suite depends on the failed test: neither it nor its member runs
        TestResult props = result(env, "props");
        assertEquals(TestResult.NOT_STARTED, props);
        assertEquals("This test depends on the test \"ancient\", which did not complete successfully.", props.getLocalizedMessage());
        assertEquals(TestResult.NOT_STARTED, result(env, "sep"));
        TestResult js = result(env, "js");
        assertEquals(TestResult.TEST_FAILED, js);
        assertEquals("There is no JavaScript command processor available in the current test environment.", js.getLocalizedMessage());
        // The runner counts three errors over these results.
        assertEquals(3, runner.getErrorCount());
    }

    @Test
    public void minimumWithoutUpdatePassesOnAnUpdateRuntime() throws Exception {
        String old = System.getProperty("java.version");
        // Fakes an update runtime so comparing "1.8.0" with "1.8.0_292" is checked whatever JVM
        // runs the test.
        System.setProperty("java.version", "1.8.0_292");
        try {
            final SimpleTestEnvironment env = new SimpleTestEnvironment();
            new EnvironmentParser().addTests(new ByteArrayInputStream(("tests=java8\ntest.java8.type=simple\n"
                + "test.java8.test=JavaEnvironment\ntest.java8.params=minimumVersion\n"
                + "test.java8.param.minimumVersion=1.8.0\n").getBytes("ISO-8859-1")), env);
            new AbstractTestRunner() {
                protected void checkRuntimeQueries(QueryEnumeration queries) { }
                protected void checkQueries(ITest test) { }
                protected boolean checkQueries(ITestEnvironment environment) { return true; }
                protected ITestEnvironment getEnvironment() { return env; }
            }.run();
            // A minimum without an update number is met by an update of that version.
            assertEquals(TestResult.OK, result(env, "java8"));
        } finally {
            // Restored in finally so a failure here does not leave the fake version for other
            // tests.
            System.setProperty("java.version", old);
        }
    }

    /**
     * Linear search over all tests of the environment, suite members included, as "sep" shows; an
     * unknown id fails with an AssertionError.
     */
    private static TestResult result(ITestEnvironment env, String id) {
        TestEnumeration en = env.getAllTests();
        while (en.hasMoreElements()) {
            ITest t = en.nextTest();
            if (id.equals(t.getId()))
                return env.getResult(t);
        }
        throw new AssertionError("no test " + id);
    }
}
