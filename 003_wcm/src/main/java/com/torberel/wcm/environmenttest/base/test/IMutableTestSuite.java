/*
 * A test suite that also accepts tests through addTest.
 */
package com.torberel.wcm.environmenttest.base.test;

public interface IMutableTestSuite extends ITestSuite, ITestContainer {

    public void addTest(ITest test);

}
