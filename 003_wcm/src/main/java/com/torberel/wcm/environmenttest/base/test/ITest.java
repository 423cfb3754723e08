/*
 * Lifecycle of one environment check: init, test and finish each receive the environment; the rest
 * gives the id, display names, success and runtime-exception messages and declared user queries.
 * Shown implementations need init before test and fail by throwing TestException.
 */
package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;

public interface ITest {

    public void init(ITestEnvironment env);

    public void test(ITestEnvironment env);

    public void finish(ITestEnvironment env);

    public String getId();

    public String getName();

    public String getLocalizedName();

    public String getSuccessMessage();

    public String getLocalizedSuccessMessage();

    public String getRuntimeExceptionMessage();

    public String getLocalizedRuntimeExceptionMessage();

    public QueryEnumeration getUserQueries();
}
