/*
 * Checks the running Java version, read from the java.version system property, against an optional
 * minimum and maximum, both inclusive. init reads both bounds with %query% substitution and
 * rejects a bound holding characters other than digits, '.' and '_'. test compares dot-separated
 * parts from left to right, each part a number with an optional '_' update number. Failures go
 * through fail with built-in and configured messages, and a pass records the version as the
 * success message.
 */
package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

/**
 * Checks the version of the Java runtime against a minimum and maximum version.
 */
public class JavaEnvironmentTest extends BuiltInTest {

    /** Sets the minimum java version. <i>String</i> */
    public final static String PARAM_MIN_VERSION = "minimumVersion";

    /** Sets the maximum java version. <i>String</i> */
    public final static String PARAM_MAX_VERSION = "maximumVersion";

    /**
     * Null means no lower bound is checked.
     */
    private String minVersion;

    private String maxVersion;

    public JavaEnvironmentTest(String id) {
        super(id);
    }

    public void init(ITestEnvironment env) {
        super.init(env);

        minVersion = getParameter(env, PARAM_MIN_VERSION);
        // testVersion accepts null and the empty string, so an absent bound passes here.
        if (!testVersion(minVersion)) {
            fail(prepareInitMessage("Cannot parse version string " + minVersion), prepareLocInitMessage(getBuiltInMessage(RESKEY_CANT_PARSE_VERSION, new Object[] { minVersion })));
            return;
        }
        maxVersion = getParameter(env, PARAM_MAX_VERSION);
        if (!testVersion(maxVersion)) {
            fail(prepareInitMessage("Cannot parse version string " + maxVersion), prepareLocInitMessage(getBuiltInMessage(RESKEY_CANT_PARSE_VERSION, new Object[] { maxVersion })));
            return;
        }

    }

    public void test(ITestEnvironment env) {
        String version = System.getProperty("java.version");
        if (minVersion != null) {
            try {
                // The lower value goes first: checkVersion(a, b) is true when a is at most b, so
                // this passes when minVersion is at most version.
                if (!checkVersion(minVersion, version)) {
                    fail(prepareTestMessage("Java Runtime Version is " + version + ", it must be " + minVersion + " at least"), prepareLocTestMessage(getBuiltInMessage(RESKEY_MINVERSION, new Object[] { version, minVersion })));
                    return;
                }
            }
            catch (NumberFormatException e) {
                // Reached when a part of either string is not something Integer.parseInt accepts.
                fail(prepareTestMessage("Cannot parse version string " + minVersion), prepareLocTestMessage(getBuiltInMessage(RESKEY_CANT_PARSE_VERSION, new Object[] { version })));
                return;
            }
        }

        if (maxVersion != null) {
            try {
                // Arguments are swapped against the minimum check, so this passes when version is
                // at most maxVersion.
                if (!checkVersion(version, maxVersion)) {
                    fail(prepareTestMessage("Java Runtime Version is " + version + ", it must be " + maxVersion + " at most"), prepareLocTestMessage(getBuiltInMessage(RESKEY_MAXVERSION, new Object[] { version, maxVersion })));
                    return;
                }
            }
            catch (NumberFormatException e) {
                fail(prepareTestMessage("Cannot parse version string " + maxVersion), prepareLocTestMessage(getBuiltInMessage(RESKEY_CANT_PARSE_VERSION, new Object[] { version })));
                return;
            }
        }
        setSuccessMessage("Java Runtime Version is " + version, getBuiltInMessage("xmsg_javaenv_version", new Object[] { version }));
    }

    /**
     * Example: checkVersion("1.4", "1.4.2") matches 1 and 4, then the first string runs out,
     * giving true; checkVersion("1.5", "1.4.2") stops at 5 > 4 with false. Equal strings end with
     * both empty and return true, which makes the bounds inclusive; an empty part, as in "1..2",
     * counts as running out.
     */
    private boolean checkVersion(String oldVersion, String newVersion) {
        while (true) {
            int oldIdx = oldVersion.indexOf('.');
            int newIdx = newVersion.indexOf('.');
            String oldVersionString = (oldIdx < 0) ? oldVersion : oldVersion.substring(0, oldIdx);
            String newVersionString = (newIdx < 0) ? newVersion : newVersion.substring(0, newIdx);
            if ("".equals(oldVersionString)) {
                return true;
            }
            if ("".equals(newVersionString)) {
                return false;
            }
            int r = compareVersionParts(oldVersionString, newVersionString);
            if (r < 0) {
                return true;
            }
            if (r > 0) {
                return false;
            }
            // A string with no more dots becomes empty, which ends the loop on the next pass.
            oldVersion = (oldIdx >= 0) ? oldVersion.substring(oldIdx + 1) : "";
            newVersion = (newIdx >= 0) ? newVersion.substring(newIdx + 1) : "";
        }
    }

    /**
     * Valid version strings must start with numbers, followed
     * by an underscore or the end of string
     */
    private int compareVersionParts(String v1, String v2) {
        // Example: "2_03" against "2" compares 2 with 2, then update 3 with the missing update
        // counted as 0, returning +1; a trailing "_" also counts as no update. Non-numeric text
        // makes Integer.parseInt throw NumberFormatException, which test catches.
        int idx1 = v1.indexOf('_');
        int idx2 = v2.indexOf('_');
        String pre1, post1, pre2, post2;
        if (idx1 < 0) {
            pre1 = v1;
            post1 = null;
        } else {
            pre1 = v1.substring(0, idx1);
            post1 = v1.substring(idx1 + 1);
            if ("".equals(post1))
                post1 = null;
        }

        if (idx2 < 0) {
            pre2 = v2;
            post2 = null;
        } else {
            pre2 = v2.substring(0, idx2);
            post2 = v2.substring(idx2 + 1);
            if ("".equals(post2))
                post2 = null;
        }
        int pre1Int = Integer.parseInt(pre1);
        int pre2Int = Integer.parseInt(pre2);
        if (pre1Int < pre2Int) {
            return -1;
        }
        if (pre1Int > pre2Int) {
            return +1;
        }
        if (post1 == null && post2 == null) {
            return 0;
        }
        int post1Int = (post1 == null) ? 0 : Integer.parseInt(post1);
        int post2Int = (post2 == null) ? 0 : Integer.parseInt(post2);
        if (post1Int < post2Int) {
            return -1;
        }
        if (post1Int > post2Int) {
            return +1;
        }
        return 0;
    }

    /**
     * Only a character check: "1.4_2" and "._" both pass, and parse errors surface later in test.
     */
    private boolean testVersion(String v) {
        if (v == null)
            return true;
        char[] ch = v.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (!Character.isDigit(ch[i]) && ch[i] != '.' && ch[i] != '_') {
                return false;
            }
        }
        return true;
    }

}
