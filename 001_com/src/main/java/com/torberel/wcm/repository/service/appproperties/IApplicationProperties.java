/*
 * Declares the service that reads, writes, deletes and searches application properties stored per
 * resource RID. Getting, setting and deleting for a single resource each come in three forms: by
 * RID, by RID with an explicit resource context, and by resource handle. Reading also has a
 * batched form over an RID list, with and without a context, and search comes with and without a
 * context.
 */
package com.torberel.wcm.repository.service.appproperties;

import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

/**
 * The application properties repository service ("AppPropertiesRepositoryService"): keeps
 * application properties per resource RID.
 */
public interface IApplicationProperties
{
  public IAppProperty getProperty(IPropertyName name, RID rid) throws ResourceException;

  public IAppProperty getProperty(IPropertyName name, RID rid, IResourceContext context) throws ResourceException;

  public IAppProperty getProperty(IPropertyName name, IResource resource) throws ResourceException;

  /**
   * Reads the property of this name for every RID in the list in one call; each result is looked
   * up in the returned map by RID.
   */
  public IResourceAppPropertyMap getProperty(IPropertyName name, IRidList rids) throws ResourceException;

  public IResourceAppPropertyMap getProperty(IPropertyName name, IRidList rids, IResourceContext context) throws ResourceException;

  /**
   * The name to write under comes from the property itself, so there is no separate name
   * parameter.
   */
  public void setProperty(IAppProperty property, RID rid) throws ResourceException;

  public void setProperty(IAppProperty property, RID rid, IResourceContext context) throws ResourceException;

  public void setProperty(IAppProperty property, IResource resource) throws ResourceException;

  public void deleteProperty(IPropertyName name, RID rid) throws ResourceException;

  public void deleteProperty(IPropertyName name, RID rid, IResourceContext context) throws ResourceException;

  public void deleteProperty(IPropertyName name, IResource resource) throws ResourceException;

  /**
   * The RIDs of the resources whose property of this name compares to the value with the
   * operator (e.g. EQUAL, LIKE with '%').
   */
  public IRidList search(IPropertyName name, String userId, String value, Operator operator, boolean ignoreCase, IResourceContext context) throws ResourceException;

  /**
   * The same search as above, but without a resource context.
   */
  public IRidList search(IPropertyName name, String userId, String value, Operator operator, boolean ignoreCase) throws ResourceException;
}
