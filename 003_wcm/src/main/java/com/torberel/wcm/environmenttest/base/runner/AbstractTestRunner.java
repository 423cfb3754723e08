/*
 * Runs a tree of tests against an environment and records one TestResult per test in it. run()
 * resets the error count and the stored results, checks the environment's queries, then walks the
 * root tests. For each test, its queries are checked first. runTest then checks dependencies and
 * runs init. For a suite, it runs the sub-tests recursively before the suite's own test method,
 * and it always runs finish. Each failure at any level, including a failed dependency, adds one to
 * the error count. Subclasses provide the environment and the query handling, including queries
 * that a test raises while it runs.
 */
package com.torberel.wcm.environmenttest.base.runner;

import com.torberel.wcm.environmenttest.base.env.DependencyException;
import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestSuite;
import com.torberel.wcm.environmenttest.base.test.TestException;
import com.torberel.wcm.environmenttest.base.test.TestResult;
import com.torberel.wcm.environmenttest.base.test.event.IRuntimeQueryObject;
import com.torberel.wcm.environmenttest.base.test.event.RuntimeQueryEvent;
import com.torberel.wcm.environmenttest.base.test.event.RuntimeQueryListener;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

public abstract class AbstractTestRunner implements ITestRunner {
    /**
     * Bundle for the localized failed-dependency and runtime-exception messages.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.environmenttest.base.runner.Res");
    private static final String RESKEY_FAILED_DEPENDENCY = "xmsg_failed_dependency";
    private static final String RESKEY_RUNTIME_EXCEPTION = "xmsg_runtime_exception";
    /**
     * Forwards query events raised by a running test to checkRuntimeQueries; runTest attaches it
     * only while that test runs.
     */
    private RuntimeQueryListener runtimeQueryListener = new RuntimeQueryListener() {
        public void runtimeQuery(RuntimeQueryEvent e) {
            checkRuntimeQueries(e.getQueries());
        }
    };
    /**
     * Failures counted since the last init(), one per failed step of a test, summed over nested
     * suites.
     */
    protected int errors;

    protected abstract void checkRuntimeQueries(QueryEnumeration queries);

    protected abstract void checkQueries(ITest test);

    protected abstract boolean checkQueries(ITestEnvironment environment);

    protected abstract ITestEnvironment getEnvironment();

    protected void runTest(ITest test) {
        // The dependency check throws before any result is written and is handled at the bottom.
        // The test then runs only if its stored result counts as NOT_STARTED, so a test reached a
        // second time, for example through two suites, keeps its first result.
        try {
            //Check if the test is ready to be run
            getEnvironment().checkDependencies(test);
            //Run the test if it NOT_STARTED
            if (TestResult.NOT_STARTED.equals(getEnvironment().getResult(test))) {
                boolean doRunTest = true;
                boolean ok = true;
                // Start time shared by whichever result this run produces, whatever step fails.
                Date start = new Date(System.currentTimeMillis());
                TestResult r, r1;
                String msg, locmsg;
                // The RUNNING result stays in place while a suite's sub-tests run, so a sub-test
                // that depends on its suite finds it not OK.
                try {
                    //Mark the test as running
                    getEnvironment().setResult(test, TestResult.RUNNING);
                    // The listener is set here and removed again in the innermost finally,
                    // whatever the outcome.
                    if (test instanceof IRuntimeQueryObject) {
                        ((IRuntimeQueryObject)test).setRuntimeQueryListener(runtimeQueryListener);
                    }
                    //Try to run the init method on the test
                    try {
                        // An init failure below is recorded as INIT_FAILED and skips the test
                        // method, but finish still runs from the finally block.
                        test.init(getEnvironment());
                    } catch (TestException e) {
                        errors++;
                        TestResult r_ = TestResult.getResult(TestResult.INIT_FAILED,
                                start,
                                new Date(System.currentTimeMillis()),
                                e.getMessage(),
                                e.getLocalizedMessage(),
                                e.getDetailedLocalizedMessage(),
                                e.getNestedException());
                        getEnvironment().setResult(test, r_);
                        doRunTest = false;
                        ok = false;
                    } catch (RuntimeException e) {
                        errors++;
                        // The test may supply its own messages; null ones fall back to a fixed
                        // text and the bundle text, and the exception itself is kept as the nested
                        // cause.
                        String msg_ = test.getRuntimeExceptionMessage();
                        String locmsg_ = test.getLocalizedRuntimeExceptionMessage();
                        if (msg_ == null) msg_ = "A RuntimeException occured";
                        if (locmsg_ == null) locmsg_ = res.getString(RESKEY_RUNTIME_EXCEPTION);
                        TestResult r_ = TestResult.getResult(TestResult.INIT_FAILED,
                                start,
                                new Date(System.currentTimeMillis()),
                                msg_,
                                locmsg_,
                                null,
                                e);
                        getEnvironment().setResult(test, r_);
                        doRunTest = false;
                        ok = false;
                    }
                    //If the init method has been successfully run,
                    //try to run the test
                    if (doRunTest) {
                        try {
                            //If the test is a test suite, run the sub tests.
                            if (test instanceof ITestSuite) {
                                ITestSuite s = (ITestSuite)test;
                                // Sub-tests go through the same loop as root tests, query checks
                                // included, before the suite's own test method. Their failures add
                                // to the error count but do not by themselves fail the suite.
                                run(s.getTests());
                            }
                            //Then run the test itself
                            test.test(getEnvironment());
                        } catch (TestException e) {
                            //Catch test exceptions and generate an appropriate TestResult
                            errors++;
                            TestResult r_ = TestResult.getResult(TestResult.TEST_FAILED,
                                    start,
                                    new Date(System.currentTimeMillis()),
                                    e.getMessage(),
                                    e.getLocalizedMessage(),
                                    e.getDetailedLocalizedMessage(),
                                    e.getNestedException());
                            getEnvironment().setResult(test, r_);
                            ok = false;
                        } catch (RuntimeException e) {
                            errors++;
                            String msg_ = test.getRuntimeExceptionMessage();
                            String locmsg_ = test.getLocalizedRuntimeExceptionMessage();
                            if (msg_ == null) msg_ = "A RuntimeException occured";
                            if (locmsg_ == null) locmsg_ = res.getString(RESKEY_RUNTIME_EXCEPTION);
                            TestResult r_ = TestResult.getResult(TestResult.TEST_FAILED,
                                    start,
                                    new Date(System.currentTimeMillis()),
                                    msg_,
                                    locmsg_,
                                    null,
                                    e);
                            getEnvironment().setResult(test, r_);
                            ok = false;
                        }
                    }
                } finally {
                    //Run the finish method of the test
                    try {
                        // Runs even when init or the test failed, since it sits in the finally
                        // block.
                        test.finish(getEnvironment());
                        //If the test was running successfully until now, create
                        //an OK TestResult
                        if (ok) {
                            // OK is written only after finish returns, so a passing test keeps its
                            // RUNNING result until now.
                            r = TestResult.getResult(TestResult.OK,
                                    start,
                                    new Date(System.currentTimeMillis()),
                                    test.getSuccessMessage(),
                                    test.getLocalizedSuccessMessage(),
                                    null, null);
                            getEnvironment().setResult(test, r);
                        }
                    } catch (TestException e) {
                        //Catch any TestException involved in the finish method    
                        if (ok) {
                            // If an earlier step failed, an exception from finish is ignored, so
                            // the earlier result stays and errors is not raised twice. For
                            // example, if init throws, errors goes from 0 to 1; if finish then
                            // throws too, errors stays 1.
                            errors++;
                            r1 = TestResult.getResult(TestResult.FINISH_FAILED,
                                    start,
                                    new Date(System.currentTimeMillis()),
                                    e.getMessage(),
                                    e.getLocalizedMessage(),
                                    e.getDetailedLocalizedMessage(),
                                    e.getNestedException());
                            getEnvironment().setResult(test, r1);
                        }
                    } catch (RuntimeException e) {
                        if (ok) {
                            errors++;
                            msg = test.getRuntimeExceptionMessage();
                            locmsg = test.getLocalizedRuntimeExceptionMessage();
                            if (msg == null) msg = "A RuntimeException occured";
                            if (locmsg == null) locmsg = res.getString(RESKEY_RUNTIME_EXCEPTION);
                            TestResult r_ = TestResult.getResult(TestResult.FINISH_FAILED,
                                    start,
                                    new Date(System.currentTimeMillis()),
                                    msg,
                                    locmsg,
                                    null,
                                    e);
                            getEnvironment().setResult(test, r_);
                        }
                    } finally {
                        //Unregister the runner from runtime query events
                        if (test instanceof IRuntimeQueryObject) {
                            ((IRuntimeQueryObject)test).setRuntimeQueryListener(null);
                        }
                    }
                }
            }
        } catch (DependencyException e) {
            errors++;
            //Mark the test as not started because a dependency did not complete successfully
            ITest d = e.getFailedTests().nextTest();
            String msg = res.getString(RESKEY_FAILED_DEPENDENCY);
            msg = MessageFormat.format(msg, d.getLocalizedName());
            // Stored as NOT_STARTED with no dates, since neither init, the test nor finish ran.
            TestResult r = TestResult.getResult(TestResult.NOT_STARTED,
                    null,
                    null,
                    "This test depends on the test \"" + d.getName() + "\", which did not complete successfully",
                    msg,
                    null, null);
            getEnvironment().setResult(test, r);
        }
    }

    protected void run(TestEnumeration tests) {
        while (tests.hasMoreElements()) {
            ITest t = tests.nextTest();
            // Each test's queries are checked right before runTest, in list order.
            checkQueries(t);
            runTest(t);
        }
    }

    protected void init() {
        // Called by run() before each pass, so getErrorCount reports only the latest pass.
        this.errors = 0;
    }

    protected void finish() {

    }

    public int getErrorCount() {
        return this.errors;
    }

    public void run() {
        // With no environment, nothing runs and the error count is left as it was.
        if (getEnvironment() != null) {
            init();
            // Clearing the results first makes every test read as NOT_STARTED, so the whole tree
            // runs again on each call.
            getEnvironment().resetResults();
            checkQueries(getEnvironment());
            run(getEnvironment().getRootTests());
            finish();
        }
    }
}
