/*
 * Extends Runnable, so a runner fits wherever a Runnable is accepted.
 */
package com.torberel.wcm.environmenttest.base.runner;

public interface ITestRunner extends Runnable {
    void run();
}
