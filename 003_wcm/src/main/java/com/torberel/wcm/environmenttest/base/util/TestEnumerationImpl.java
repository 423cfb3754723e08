package com.torberel.wcm.environmenttest.base.util;

import com.torberel.wcm.environmenttest.base.test.ITest;

import java.util.Enumeration;

/**
 * {@link TestEnumeration} over an enumeration of {@link com.torberel.wcm.environmenttest.base.test.ITest ITest objects}.
 */
class TestEnumerationImpl implements TestEnumeration {

    private Enumeration en;

    /**
     * Creates a new TestEnumerationImpl object.
     *
     * @param en an enumeration holding only ITest objects.
     */
    TestEnumerationImpl(Enumeration en) {
        this.en = en;
    }

    public boolean hasMoreElements() {
        return en.hasMoreElements();
    }

    public Object nextElement() {
        return en.nextElement();
    }

    public ITest nextTest() {
        return (ITest) en.nextElement();
    }
}
