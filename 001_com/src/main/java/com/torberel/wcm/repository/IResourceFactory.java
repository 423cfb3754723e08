/*
 * Declares the entry points for looking up repository resources by URI or RID, either one at a
 * time or as a list, and for testing whether a resource exists. It also hands out the service,
 * manager, filter and archiving factories and the service contexts. The single lookups come in
 * overloads that add an overwrite flag or a readAllProps flag. The list lookups take a
 * ResourceErrors argument next to the URI or RID list, and can also take requested property names,
 * an overwrite map, or both. Only the URI lookups and both checkExistence overloads declare
 * AuthorizationRequiredException; the RID lookups declare only ResourceException.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.batch.IResourceBatch;
import com.torberel.wcm.repository.filter.IFilterFactory;
import com.torberel.wcm.repository.manager.IManagerFactory;
import com.torberel.wcm.repository.service.IRepositoryServiceFactory;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.util.Map;

public interface IResourceFactory {
  public IResource getResource(URI uri, IResourceContext resourceContext) throws ResourceException, AuthorizationRequiredException;
  
  public IResource getResource(URI uri, IResourceContext resourceContext, boolean overwrite) throws ResourceException, AuthorizationRequiredException;

  public IResource getResource(RID rid, IResourceContext resourceContext) throws ResourceException;

  /**
   * Takes the wanted interface as a raw Class and returns a plain Object, so the caller casts the
   * result to that interface.
   */
  public Object getObject(RID rid, IResourceContext resourceContext, Class manInterf) throws ResourceException;
  
  public IResource getResource(RID rid, IResourceContext resourceContext, boolean readAllProps) throws ResourceException;

  /**
   * Same parameter types as the overload above in a different order, so which method runs depends
   * only on where the boolean sits in the call.
   */
  public IResource getResource(RID rid, boolean readAllProps, IResourceContext resourceContext) throws ResourceException;

  public IResourceList getResources(IUriList uriList, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException;
  
  public IResourceList getResources(IRidList ridList, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException;
  
  public IResourceList getResources(IRidList ridList, ResourceErrors errors, String[] requestedProps, IResourceContext resourceContext) throws ResourceException;
  
  public IResourceList getResources(IRidList ridList, Map overwriteMap, ResourceErrors errors, IResourceContext resourceContext) throws ResourceException;
  
  public IResourceList getResources(IRidList ridList, Map overwriteMap, ResourceErrors errors, String[] requestedProps, IResourceContext resourceContext) throws ResourceException;
  
  public boolean checkExistence(URI uri, IResourceContext resourceContext) throws ResourceException, AuthorizationRequiredException;

  public boolean checkExistence(RID rid, IResourceContext resourceContext) throws ResourceException, AuthorizationRequiredException;
  
  public IRepositoryServiceFactory getServiceFactory() throws ResourceException;
  
  public IManagerFactory getManagerFactory() throws ResourceException;
  
  public IFilterFactory getFilterFactory() throws ResourceException;
  
  public IArchivingFactory getArchivingFactory() throws ResourceException;
  
  public IResourceContext getServiceContext() throws ResourceException;
  
  public IResourceContext getServiceContext(String domain) throws ResourceException;
  /**
   * Has the same parameter list as getServiceContext(String) and differs only in name, so callers
   * choose the variant by name.
   */
  public IResourceContext getServiceContextUME(String domain) throws ResourceException; 
  
  /**
   * The only method here that declares no checked exception.
   */
  public IResourceBatch getResourceBatch(IResourceList resList); 
  
  
}
