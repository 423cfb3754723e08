/*
 * Anything that can receive tests one at a time through addTest.
 */
package com.torberel.wcm.environmenttest.base.test;

public interface ITestContainer {

    public void addTest(ITest test);

}
