package com.torberel.wcm.repository.service;

import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;

import java.util.Locale;
import java.util.Properties;

/**
 * Service bound to repository managers. getServiceType() is the key that
 * AbstractRepositoryService.notify() passes to the service factory to find this service for a
 * manager.
 */
public abstract interface IRepositoryService {

	public abstract String getServiceType();

	/**
	 * Returns the service ID.
	 * 
	 * @return service ID of this service instance
	 */
	public abstract String getID();

	public abstract String getDescription();
	
	/**
	 * AbstractRepositoryService ignores the locale and returns the plain description.
	 */
	public abstract String getDescription(Locale locale);

	/**
	 * Accepts calls from a servlet.
	 * 
	 * @param paramterProperties
	 *            Properties containing the submitted parameters.
	 * @param context
	 *            IResourceContext object containing all known information about
	 *            the current run time (login information, etc.).
	 * @return String containing the message to be send back to client.
	 * @throws ServiceCallException
	 *             May be thrown if the service was called with wrong
	 *             parameters, etc.
	 * @throws ResourceException
	 *             May be thrown for all other exceptions that might occur.
	 */

	public abstract String acceptServletCall(Properties paramterProperties,
			IResourceContext context) throws ServiceCallException,
			ResourceException;

}
