/*
 * Read side of a test environment used by runners: dependency checks before a test, results keyed
 * by test, user input looked up by key, root and full test lists, descriptions, shared global
 * variables, and a command processor chosen by language name.
 */
package com.torberel.wcm.environmenttest.base.env;

import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.TestResult;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;

public interface ITestEnvironment {
    ICommandProcessor getCommandProcessor(String language);

    void checkDependencies(ITest t1) throws DependencyException;

    QueryEnumeration getUserQueries();

    String getUserInput(String key);

    TestEnumeration getRootTests();

    TestEnumeration getAllTests();

    int getAllTestCount();

    String getDescription();

    String getLocalizedDescription();

    TestResult getResult(ITest t1);

    void setResult(ITest t1, TestResult res);

    void resetResults();

    Object getGlobalVar(String name);

    void setGlobalVar(String name, Object value);
}
