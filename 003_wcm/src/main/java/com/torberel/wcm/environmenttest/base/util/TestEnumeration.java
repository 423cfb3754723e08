package com.torberel.wcm.environmenttest.base.util;

import com.torberel.wcm.environmenttest.base.test.ITest;

import java.util.Enumeration;

/**
 * Enumeration for iterating over {@link com.torberel.wcm.environmenttest.base.test.ITest ITest objects}.
 */
public interface TestEnumeration extends Enumeration {

    /**
     * Gets the next test in the enumeration.
     *
     * @return an {@link com.torberel.wcm.environmenttest.base.test.ITest ITest object}.
     */
    ITest nextTest();
}
