/*
 * Signals that a test cannot run because tests it depends on did not finish OK, and carries the
 * list of those tests.
 */
package com.torberel.wcm.environmenttest.base.env;

import com.torberel.wcm.environmenttest.base.util.TestEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestList;

public class DependencyException extends Exception {
    private TestList failedTests;

    public DependencyException(TestList failedTests) {
        this.failedTests = failedTests;
    }

    public TestEnumeration getFailedTests() {
        return failedTests.getTests();
    }
}
