package com.torberel.wcm.service.indexmanagement.retrieval.classification;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.landscape.ILandscapeService;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractClassificationIndex extends AbstractIndex
{
  /**
   * Default Logging
   */
  private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());

  /**
   * Namespace shared by every taxonomy update-state property and the ClassificationIndex property;
   * values written under one namespace are not found under another.
   */
  private static final String CM_TAX_NS = new StringBuffer("http://torberel.com/xmlns/cm").append(":tax").toString();

  /* Constant Classificationindex for ApplicationProperty */
  private static final String CLASSIFICATIONINDEX = "ClassificationIndex";

  /**
   * Taxonomy names whose first getUpdateTaxonomyState call has already run the startup check. It
   * is static, so it is shared by all instances. Entries are never removed, so the check runs at
   * most once per name while the class stays loaded. Only the presence of a key matters.
   */
  private static Map firstUpdateCallMap = new HashMap();

    /**
     * Static cache from document RID to its constant ID, shared by getDocumentTaxRMRid and
     * getDocumentTaxRMRids.
     */
    private static UriMapperCache umc = null;

  /**
   * Background thread that removes the classification-index properties of a fixed RID list under
   * the given context. run() cannot throw checked exceptions, so a failure is only logged to the
   * application log and to the location.
   */
  private class ClassResRemover extends Thread
  {

    private IResourceContext context = null;

    private IRidList indexResourceRIDs = null;

    public ClassResRemover(IRidList indexResourceRIDs, IResourceContext context)
    {
      this.context = context;
      this.indexResourceRIDs = indexResourceRIDs;
    }

    public void run()
    {
      try
      {
        logToAppLog(2, "Deletion of '" + CLASSIFICATIONINDEX + "' application properties for index " + getIndexId() + " started.", null);
        removeClassificationIndexResources();
        logToAppLog(2, "Deletion of '" + CLASSIFICATIONINDEX + "' application properties for index " + getIndexId() + " finished.", null);
      }
      catch (Exception e)
      {
        logToAppLog(0, "Deletion of '" + CLASSIFICATIONINDEX + "' properties for index " + getIndexId() + " failed: " + e.getMessage(), null);
        log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      }
    }

    private void removeClassificationIndexResources() throws WcmException
    {
      try
      {
        // Checked once before any removal, so nothing is touched if read-only mode is already on.
        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
      }
      catch (ReadOnlyException e)
      {
        if (log.beInfo())
        {
          log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": removeClassificationIndexResources (line 5620):").append(" ReadOnly ON").toString());
        }
        throw new WcmReadOnlyException("Read Only Mode Activated", e);
      }
      // The size is read once, so the RID list must not change while the thread runs.
      int numberResources = indexResourceRIDs.size();
      RID rid = null;
      for (int i = 0; i < numberResources; i++)
      {
        try
        {
          // Checked again before each resource, so switching to read-only mid-run stops the loop.
          // Resources already processed stay cleaned and the rest are left as they are.
          ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        }
        catch (ReadOnlyException e)
        {
          if (log.beInfo())
          {
            log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": removeClassificationIndexResources (line 5636):").append(" ReadOnly ON").toString());
          }
          throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        rid = indexResourceRIDs.get(i);
        removeResourceFromClassificationIndex(rid, context);
      }
    }
  }

  private IPropertyName getPropertyNameClassificationIndex() throws WcmException
  {
    return PropertyName.getPN(CM_TAX_NS, CLASSIFICATIONINDEX);
  }

  private IRepositoryManager getRMForRid(RID rid) throws WcmException
  {
    return ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(rid);
  }

  /**
   * doPrivileged makes the UME lookup run with this class's permissions, not those of the callers
   * on the stack. A WcmException thrown in run() arrives wrapped in PrivilegedActionException and
   * is wrapped again as WcmException.
   */
  private IResourceContext getIndexServiceUserContext() throws WcmException
  {
    Object serviceContext = null;
    try
    {
      serviceContext = AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws WcmException
        {
          IResourceFactory instance = ResourceFactory.getInstance();
          return instance.getServiceContextUME(m_serviceUserId);
        }
      });

    }
    catch (PrivilegedActionException ex)
    {
      throw new WcmException(ex);
    }
    return (IResourceContext) serviceContext;
  }

  /**
   * Same pattern as getIndexServiceUserContext, but for the fixed service user "cmadmin_service".
   */
  private IResourceContext getContentAdminUserContext() throws WcmException
  {
    Object serviceContext = null;
    try
    {
      serviceContext = AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws WcmException
        {
          return ResourceFactory.getInstance().getServiceContextUME("cmadmin_service");
        }
      });

    }
    catch (PrivilegedActionException ex)
    {
      throw new WcmException(ex);
    }
    return (IResourceContext) serviceContext;
  }

  //May be overriden
  public void synchronizeTaxonomyMetaData(String taxonomyName) throws WcmException
  {
    //Do nothing
  }

  /**
   * Removes all classification data of one resource. Read-only is checked before the first delete,
   * so read-only mode never produces a partial removal. Any failing deleteProperty propagates and
   * skips the deletes after it.
   */
  public void deleteClassificationProperties(IResource resource) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo())
      {
        log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": deleteClassificationProperties(IResource resource) :").append(" ReadOnly ON").toString());
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    IApplicationProperties propertiesManager = getApplicationPropertiesService(resource);

    List taxonomies = getTaxonomies();

    // First pass removes the status property of every taxonomy.
    Iterator taxIt = taxonomies.iterator();
    while (taxIt.hasNext())
    {
      // Removing status Information on Collection
      IPropertyName appPropertyName = getPropertyNameTaxonomyStatus((String) taxIt.next());
      logDeleteProperty(appPropertyName, resource.getRID());
      propertiesManager.deleteProperty(appPropertyName, resource);

    }

    // A new iterator is needed because the first one is exhausted. This second pass removes the
    // assignment properties.
    taxIt = taxonomies.iterator();
    while (taxIt.hasNext())
    {
      // Removing Assigned Information on Collection
      IPropertyName taxAppPropertyName = getPropertyNameTaxonomy((String) taxIt.next());
      logDeleteProperty(taxAppPropertyName, resource.getRID());
      propertiesManager.deleteProperty(taxAppPropertyName, resource);

    }

    IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
    logDeleteProperty(propNameTrainingClasses, resource.getRID());
    propertiesManager.deleteProperty(propNameTrainingClasses, resource);

    IPropertyName propNameManDeclassClasses = getPropertyNameManuallyDeclassifiedClasses();
    logDeleteProperty(propNameManDeclassClasses, resource.getRID());
    propertiesManager.deleteProperty(propNameManDeclassClasses, resource);

    // The ClassificationIndex marker is deleted last, after all per-taxonomy and class properties.
    IPropertyName propNameInClassIndex = getPropertyNameClassificationIndex();
    logDeleteProperty(propNameInClassIndex, resource.getRID());
    propertiesManager.deleteProperty(propNameInClassIndex, resource);
  }

  /**
   * Depth-first: adds col first, then recurses into each child, and every child returned is cast
   * to ICollection. resources must be non-null. A ResourceException is logged rather than thrown,
   * and it stops only that level's remaining children; collections already added stay in the list.
   */
  public static void getAllCollections(ICollection col, IResourceList resources)
  {
    resources.add(col);
    try
    {
      IResourceList list = col.getChildren(false, true, false);
      IResourceListIterator it = list.listIterator();
      while (it.hasNext())
      {
        getAllCollections((ICollection) it.next(), resources);
      }
    }
    catch (ResourceException e)
    {
      log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
    }
  }

  /**
   * Get the state of update process for the given taxonomy.  
   */
  public UpdateTaxonomyState getUpdateTaxonomyState(String taxonomyName) throws WcmException
  {
    // Delegates with a null locale.
    return getUpdateTaxonomyState(taxonomyName,null);
  }


  /**
   * Get the state of update process for the given taxonomy.  
   */
    public UpdateTaxonomyState getUpdateTaxonomyState(String taxonomyName, Locale locale) throws WcmException
    {
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getUpdateTaxonomyState: start Tax: " + taxonomyName);

        // first update call for this taxonomy?
        if (!firstUpdateCallMap.containsKey(taxonomyName))
        {
          firstUpdateCallMap.put(taxonomyName, taxonomyName);
          checkUpdateTaxonomyStateDuringStartUp();
        }
    
        RID taxRid = RID.getRID(getTaxonomyRmPrefix()).add(taxonomyName);
    
        IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(RID.getRID(getTaxonomyRmPrefix()));
        IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
    
        IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "updateStatus");
        IAppProperty prop = propertiesManager.getProperty(propName, taxRid);
    
        String status = null;
        // Whether an updateStatus property exists decides the result. Each counter or time
        // property that is missing independently stays null.
        if (prop != null)
        {
          status = prop.getValueAsString();
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateVisitedCategories");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Integer visitedCats = null;
          if (prop != null)
          {
            visitedCats = prop.getIntegerValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateToUpdateCategories");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Integer toUpdateCats = null;
          if (prop != null)
          {
            toUpdateCats = prop.getIntegerValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateAllCategories");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Integer allCats = null;
          if (prop != null)
          {
            allCats = prop.getIntegerValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateLastTime");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Long lastTime = null;
          if (prop != null)
          {
            lastTime = prop.getLongValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateStartTime");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Long startTime = null;
          if (prop != null)
          {
            startTime = prop.getLongValue();
          }
    
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getUpdateTaxonomyState: finished Tax: " + taxonomyName + " Status: " + status);
          
          return new UpdateTaxonomyState(taxonomyName, status, visitedCats, toUpdateCats, allCats, startTime, lastTime,locale);
        }
        else
        {
          // No update was ever recorded for this taxonomy, so all counters and times are null.
          status = "noUpdate";
    
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getUpdateTaxonomyState: interrupt with NO_UPDATE");
          
          return new UpdateTaxonomyState(taxonomyName, status, null, null, null, null, null,locale);
        }
    }

  /**
   * Sets the state of update process for the given taxonomy.  
   */
    public void setUpdateTaxonomyState(String state, String taxonomyName, int visitedCategories, int catgoriesToUpdate, int allCategories) throws WcmException
    {
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.setUpdateTaxonomyState: start Tax: " + taxonomyName + " State: " + state + " vis: " + visitedCategories + " to update: " + catgoriesToUpdate + " all: " + allCategories);
    
        // Read-only is checked before the first write. After that each property is written on its
        // own, so a failure midway leaves the earlier ones stored.
        try
        {
          ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        }
        catch (ReadOnlyException e)
        {
          if (log.beInfo())
          {
            log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": setUpdateTaxonomyState (line 5891):").append(" ReadOnly ON").toString());
          }
          throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(RID.getRID(getTaxonomyRmPrefix()));
    
        IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
        ILandscapeService landscapeService = (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService("LandscapeService");
        String systemId = landscapeService.getSystemFactory().getLocalSystem().getId();
    
        IAppProperty property;
        RID taxRid = RID.getRID(getTaxonomyRmPrefix()).add(taxonomyName);
    
        IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "updateStatus");
        property = new AppProperty(propName, state, null, false);
        propertiesManager.setProperty(property, taxRid);
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateVisitedCategories");
        property = new AppProperty(propName, new Integer(visitedCategories), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateToUpdateCategories");
        property = new AppProperty(propName, new Integer(catgoriesToUpdate), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateAllCategories");
        property = new AppProperty(propName, new Integer(allCategories), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        // One timestamp is used for both times, so on "startUpdate" updateStartTime equals
        // updateLastTime.
        long time = System.currentTimeMillis();
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateLastTime");
        property = new AppProperty(propName, new Long(time), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        // Only a start records the owning system and start time. Later states keep the values from
        // the last start, and checkUpdateTaxonomyStateDuringStartUp relies on that system id.
        if (state.equals("startUpdate"))
        {
          propName = PropertyName.getPN(CM_TAX_NS, "updateSystemId");
          property = new AppProperty(propName, systemId, null, false);
          propertiesManager.setProperty(property, taxRid);
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateStartTime");
          property = new AppProperty(propName, new Long(time), null, false);
          propertiesManager.setProperty(property, taxRid);
        }
    
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.setUpdateTaxonomyState: finished");
      }
    
    /**
     * For every taxonomy whose update was started by this local system and is still marked
     * "startUpdate" or "activeUpdate", records "failedUpdate" with all counters set to -1. Updates
     * owned by other systems are left alone.
     */
    public void checkUpdateTaxonomyStateDuringStartUp() throws WcmException
    {
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: start");
      
      ILandscapeService landscapeService = (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService("LandscapeService");
      String systemId = landscapeService.getSystemFactory().getLocalSystem().getId();
    
      IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(RID.getRID(getTaxonomyRmPrefix()));
    
      List taxonomies = getTaxonomies();
    
      Iterator it = taxonomies.iterator();
      while (it.hasNext())
      {
        String tax = (String) it.next();
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: handle tax: " + tax);
         
        IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
    
        RID taxRid = RID.getRID(getTaxonomyRmPrefix()).add(tax);
    
        IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "updateSystemId");
        IAppProperty prop = propertiesManager.getProperty(propName, taxRid);
        if (prop != null)
        {
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: prop available");
          
          String storedID = prop.getStringValue();
          if (storedID != null && storedID.equals(systemId))
          {
            if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: id: " + storedID);
    
            propName = PropertyName.getPN(CM_TAX_NS, "updateStatus");
            prop = propertiesManager.getProperty(propName, taxRid);
    
            if (prop != null)
            {
              String status = prop.getStringValue();
    
              if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: status: " + status);
              if (status.equals("startUpdate") || status.equals("activeUpdate"))
              {
                // The new state is not "startUpdate", so updateSystemId and updateStartTime keep
                // their previous values.
                setUpdateTaxonomyState("failedUpdate", tax, -1, -1, -1);
                if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: set status on failed ");
              }
            }
          }
        }
      }
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: finished");
    }
    
    


    /**
     * Not supported at this level; subclasses may override it.
     */
    public void setQueryFolderExternalFast(IQueryFolder queryFolder, IQueryEntryList query) throws WcmException
    {
      throw new NotSupportedException();
    }
    
    /**
     * Default is false; subclasses may override it.
     */
    public boolean multiTaxonomyClassificationPossible()
    {      
      return false;
    }
    
    /**
     * Calculates the document specific resource URI in the Taxonomy RepositoryManager 
     * 
     * pre-calculates and caches the constant ids from UriMapperService
     */
    public static Map getDocumentTaxRMRids(RID taxonomyClassRid, IResourceList documents) throws WcmException
    {
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: start");
      
      // The result is keyed by document RID, so duplicate documents yield one entry. An empty list
      // yields an empty map and no mapper lookup of IDs.
      Map result = new HashMap(documents.size());

      IRidList notInCache = new RidList();

      // Phase one serves hits from the cache and only collects misses.
      for (int i=0; i<documents.size(); i++)
      {
        RID rid = documents.get(i).getRID();

        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: try from cache");
        String docGuid = umc.get(rid);              
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: get from cache");
        
        if (docGuid==null)
        {
          // Not in cache yet
          notInCache.add(rid);
        }
        else
        {
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: makeDocTaxRmRid");
          result.put(rid, makeDocTaxRmRid(taxonomyClassRid, rid, docGuid));
        }
      }
      
      IUriMapperService m_uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
      
      // Phase two resolves all misses with one batch call. For example, 5 documents with 3 cached
      // give one getConstantIDs call for 2 RIDs.
      if (notInCache.size()>0)
      {
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: get ids");
        String[] constIDs = m_uriMapper.getConstantIDs(notInCache);        
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: got ids");
        
        // constIDs[i] belongs to notInCache.get(i) by position, so the batch result must follow
        // the order of notInCache.
        for (int i=0; i<constIDs.length; i++)
        {
          RID rid = notInCache.get(i);
          if (constIDs[i]==null)
          {
            // Not known yet, create
            if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: create id");
            // The batch lookup returns null for RIDs without an ID. Only those are created, one
            // call each.
            constIDs[i] = m_uriMapper.getCreateConstantID(rid);
          }
          
          // Cached so later calls for this RID skip the mapper.
          umc.add(rid, constIDs[i]);
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: add result");
          result.put(rid, makeDocTaxRmRid(taxonomyClassRid, rid, constIDs[i]));
        }
      }

      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: stop");
      
      return result;
    }
    
    /**
     * Calculates the document specific resource URI in the Taxonomy RepositoryManager 
     * 
     * caches the constant id from UriMapperService
     */
    public static RID getDocumentTaxRMRid(RID taxonomyClassRid, RID documentRid) throws WcmException
    {
      // Single-document variant. Every exception, including a WcmException, is wrapped in a new
      // WcmException.
      try
      {
        String docGuid = umc.get(documentRid);

        if (docGuid==null)
        {        
          // Not in cache yet
          IUriMapperService m_uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
          docGuid = m_uriMapper.getCreateConstantID(documentRid);
          umc.add(documentRid, docGuid);
        }
        
        return makeDocTaxRmRid(taxonomyClassRid, documentRid, docGuid);
      }
      catch (Exception e)
      {
        throw new WcmException(e);
      }
    }

}
