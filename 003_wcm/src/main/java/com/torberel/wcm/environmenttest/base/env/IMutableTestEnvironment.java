/*
 * Extends the read-only environment view with the methods that fill it: tests, dependencies
 * between tests, user queries, constants and descriptions. It is also a test container.
 */
package com.torberel.wcm.environmenttest.base.env;

import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestContainer;
import com.torberel.wcm.environmenttest.base.util.UserQuery;

public interface IMutableTestEnvironment extends ITestEnvironment, ITestContainer {
    void addDependency(ITest t1, ITest t2);

    void addUserQuery(UserQuery q);

    void addConstant(String key, String value);

    void addTestToEnvironment(ITest t1);

    void addTest(ITest t1);

    void setDescription(String description);

    void setLocalizedDescription(String description);
}
