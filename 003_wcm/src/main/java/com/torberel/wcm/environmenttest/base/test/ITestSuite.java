package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.util.TestEnumeration;

/**
 * Represents a test suite that contains more than one test.
 */
public interface ITestSuite extends ITest {

    /**
     * Returns a TestEnumeration consisting of all the Tests
     * in this ITestSuite.
     */
    public TestEnumeration getTests();

}
