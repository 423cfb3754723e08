package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestList;

import java.util.ResourceBundle;

/**
 * A list of tests. The suite fails if one of its tests has not finished OK.
 */
public class TestSuite extends BuiltInTest implements IMutableTestSuite {

    private static final String RESKEY_MSG_TEST_IN_SUITE_FAILED = "xmsg_test_in_suite_failed";

    /**
     * Loaded once at class initialization. A missing bundle throws MissingResourceException, and
     * the class cannot be used.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.environmenttest.base.test.messages");

    /* variable fields */
    private TestList tests;


    /* Constructor */
    /**
     * Creates a new empty TestSuite. Add different tests to it using the {@link #addTest(ITest) addTest} method,
     * and start it using the {@link com.torberel.wcm.environmenttest.base.env.ITestEnvironment ITestEnvironment} object.
     *
     * @param id test id.
     */
    public TestSuite( String id ) {
        super(id);
        tests = new TestList();
    }


    /* public methods */
   
    /**
     * {@inheritDoc}
     *
     * @see com.torberel.wcm.environmenttest.base.test.IMutableTestSuite#addTest
     */
    public void addTest(ITest t) {
        tests.addTest(t);
    }


    public void test(ITestEnvironment env) {
        // Tests are checked in the order they were added. An empty suite never reaches fail.
        TestEnumeration en = getTests();
        while( en.hasMoreElements() ) {
            ITest t = en.nextTest();
            // OK is the receiver, so a null result counts as a failure, as do NOT_STARTED and
            // RUNNING. Results of member tests not yet run therefore fail the suite.
            if( !(TestResult.OK).equals(env.getResult(t)) )
                fail(
                    "A test in the suite failed",
                    res.getString(RESKEY_MSG_TEST_IN_SUITE_FAILED)
                );
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.torberel.wcm.environmenttest.base.test.IMutableTestSuite#getTests
     */
    public TestEnumeration getTests() {
        return tests.getTests();
    }

}
