/*
 * Holds the state of one test run in hash tables: the root test list, a separate full test list,
 * dependencies between tests, one result per test, user queries and constants for input lookup,
 * and named global variables. Runners read results through getResult, which reports NOT_STARTED
 * for any test without a stored entry. checkDependencies relies on that, so a dependency that was
 * never run counts as failed. Subclasses supply only the command processor lookup.
 */
package com.torberel.wcm.environmenttest.base.env;

import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.TestResult;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.QueryList;
import com.torberel.wcm.environmenttest.base.util.TestEnumeration;
import com.torberel.wcm.environmenttest.base.util.TestList;
import com.torberel.wcm.environmenttest.base.util.UserQuery;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class AbstractTestEnvironment implements IMutableTestEnvironment {
    /**
     * Bundle supplying the localized text of the NOT_STARTED result that getResult builds.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.environmenttest.base.env.Res");
    private static final String RESKEY_MSG_NOT_STARTED = "xmsg_test_not_started";
    private String description;
    private String locdescription;

    /**
     * Root tests, returned by getRootTests; allTests below is a separate list, filled only through
     * addTestToEnvironment, that backs getAllTests and getAllTestCount.
     */
    private TestList tests = new TestList();
    private TestList allTests = new TestList();
    private QueryList queries = new QueryList();
    private Hashtable testsTable = new Hashtable();
    private Hashtable queriesTable = new Hashtable();
    /**
     * Maps a test to the Vector of tests it depends on, filled by addDependency.
     */
    private Hashtable dependencies = new Hashtable();
    /**
     * Maps each test to its latest TestResult; setResult replaces any earlier entry.
     */
    private Hashtable results = new Hashtable();
    private Hashtable constants = new Hashtable();
    private Hashtable globalVars = new Hashtable();

    public void checkDependencies(ITest test) throws DependencyException {
        Vector v = (Vector)dependencies.get(test);
        //If the test has a dependency list, check if the tests in
        //the list are finished successfully
        if (v != null) {
            // Every dependency without an OK result is collected, not only the first, so the
            // exception lists them all.
            TestList failedTests = new TestList();
            Enumeration en = v.elements();
            while (en.hasMoreElements()) {
                ITest d = (ITest)en.nextElement();
                // A dependency with no stored result reads as NOT_STARTED here, so it is collected
                // as failed too.
                if (!TestResult.OK.equals(getResult(d))) failedTests.addTest(d);
            }
            //Uh oh... a required test did not finish successfully
            if (!failedTests.isEmpty()) throw new DependencyException(failedTests);
        }
    }

    /**
     * Records that t1 depends on t2; calling it twice with the same pair stores t2 twice.
     */
    public void addDependency(ITest t1, ITest t2) {
        Vector v = (Vector)dependencies.get(t1);
        if (v == null) {
            v = new Vector();
            dependencies.put(t1, v);
        }
        v.addElement(t2);
    }

    public void addConstant(String key, String value) {
        constants.put(key, value);
    }

    public void addUserQuery(UserQuery q) {
        queries.addQuery(q);
        queriesTable.put(q.getKey(), q);
    }

    public QueryEnumeration getUserQueries() {
        return queries.getQueries();
    }

    public String getUserInput(String key) {
        // A user query with this key wins over a constant with the same key; with neither, null is
        // returned.
        UserQuery q = (UserQuery)queriesTable.get(key);
        if (q != null)
            return q.getValueAsString();
        else if (constants.containsKey(key))
            return (String)constants.get(key);
        else
            return null;
    }

    public void addTest(ITest t) {
        tests.addTest(t);
    }

    public void addTestToEnvironment(ITest t) {
        allTests.addTest(t);
    }

    public TestEnumeration getRootTests() {
        return tests.getTests();
    }

    public TestEnumeration getAllTests() {
        return allTests.getTests();
    }

    public int getAllTestCount() {
        return allTests.size();
    }

    public String getLocalizedDescription() {
        return locdescription != null ? locdescription : getDescription();
    }

    public void setLocalizedDescription(String description) {
        this.locdescription = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * This method clears all internal lists and maps
     */
    protected void clear() {
        // Dependencies and constants are not cleared here and survive a call.
        queries.clear();
        queriesTable.clear();
        results.clear();
        tests.clear();
        testsTable.clear();
        allTests.clear();
        globalVars.clear();
    }

    public TestResult getResult(ITest test) {
        TestResult result = (TestResult)results.get(test);
        // A new NOT_STARTED result is built on each call instead of being stored, so the results
        // table holds only tests that were given a result.
        if (result == null) {
            return TestResult.getResult(TestResult.NOT_STARTED, null, null, "The test was not started", res.getString(RESKEY_MSG_NOT_STARTED), null, null);
        } else
            return result;
    }

    public void setResult(ITest test, TestResult res) {
        results.put(test, res);
    }

    public void resetResults() {
        results.clear();
    }

    public Object getGlobalVar(String name) {
        return globalVars.get(name);
    }

    public void setGlobalVar(String name, Object value) {
        globalVars.put(name, value);
    }
}
