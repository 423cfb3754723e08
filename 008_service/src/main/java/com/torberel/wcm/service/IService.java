package com.torberel.wcm.service;

import java.util.Locale;

/**
 * Common contract for services; callers identify a service by getID().
 */
public interface IService
{
    /**
     * returns the unique ID for this service
     *
     */
    public String getID();

    /**
     * returns the description of this service. This method may return null.
     *
     */
    public String getDescription();

    /**
     * returns the description of this service for the <code>Locale</code>
     * specified by the argument.
     *
     * @param locale
     *            the <code>Locale</code> the description should be returned for
     */
    public String getDescription(Locale locale);
}
