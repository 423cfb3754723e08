/*
 * Declares the lookup contract for repository services and general services. Services are found by
 * repository manager or by resource together with a service type string, or directly by a single
 * string, and availability can be checked without fetching. AbstractRepositoryService.notify uses
 * getRepositoryService with a manager and a service type, and treats a null result as no service
 * of that type for that manager.
 */
package com.torberel.wcm.repository.service;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.service.IService;

import java.util.Collection;

public abstract interface IRepositoryServiceFactory
{

	public abstract Collection getAllRepositoryServices(IRepositoryManager paramIRepositoryManager)
		throws ResourceException;



	/**
	 * Returns null when the manager has no service of the given type; callers such as
	 * AbstractRepositoryService.notify check for this.
	 */
	public abstract IRepositoryService getRepositoryService(IRepositoryManager paramIRepositoryManager,
															String paramString) throws ResourceException;



	public abstract boolean isRepositoryServiceAvailable(IRepositoryManager paramIRepositoryManager,
														 String paramString) throws ResourceException;



	public abstract Collection getAllRepositoryServices(IResource paramIResource) throws ResourceException;



	public abstract IRepositoryService getRepositoryService(IResource paramIResource, String paramString)
		throws ResourceException;



	public abstract boolean isRepositoryServiceAvailable(IResource paramIResource, String paramString)
		throws ResourceException;



	public abstract IRepositoryService getRepositoryService(String paramString) throws ResourceException;



	public abstract IService getService(String paramString) throws ResourceException;



	public abstract Collection getAllServices() throws ResourceException;
}
