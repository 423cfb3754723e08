/*
 * Extends ITest with setters for names and string parameters, applied after construction.
 */
package com.torberel.wcm.environmenttest.base.test;

public interface IMutableTest extends ITest {

    public void setName(String name);

    public void setLocalizedName(String name);

    public void setParameter(String key, String value);

}
