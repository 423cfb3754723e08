/*
 * Static failure helpers: every fail overload throws a new TestException built from its arguments
 * and never returns, so a test aborts in one call. Since no throws clause is declared,
 * TestException is unchecked. Overloads differ only in which of message, localized message, detail
 * text and cause they pass.
 */
package com.torberel.wcm.environmenttest.base.test;

public class Assert {

    public static void fail() {
        throw new TestException();
    }

    public static void fail(String msg) {
        throw new TestException(msg);
    }

    public static void fail(Throwable t) {
        throw new TestException(t);
    }

    public static void fail(String msg, Throwable t) {
        throw new TestException(msg, t);
    }

    public static void fail(String msg, String locMsg) {
        throw new TestException(msg, locMsg);
    }


    public static void fail(String msg, String locMsg, String detailed) {
        throw new TestException(msg, locMsg, detailed);
    }

    public static void fail(String msg, String locMsg, String detailed, Throwable t) {
        throw new TestException(msg, locMsg, detailed, t);
    }

    public static void fail(String msg, String locMsg, Throwable t) {
        throw new TestException(msg, locMsg, t);
    }

}
