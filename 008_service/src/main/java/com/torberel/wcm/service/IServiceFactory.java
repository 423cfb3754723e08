/*
 * Declares lookup, availability check, listing and release of services by string ID, each of which
 * may throw WcmException.
 */
package com.torberel.wcm.service;

import com.torberel.wcm.WcmException;

import java.util.Collection;

public interface IServiceFactory
{
    public IService getService(String serviceId) throws WcmException;

    public boolean isAvailable(String serviceId) throws WcmException;

    public Collection getAllServices() throws WcmException;

    public void releaseService(IService service) throws WcmException;
}
