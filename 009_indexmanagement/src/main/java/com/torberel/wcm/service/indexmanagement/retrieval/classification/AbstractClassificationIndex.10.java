package com.torberel.wcm.service.indexmanagement.retrieval.classification;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.repository.service.appproperties.IResourceAppPropertyMap;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexFolderList;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import com.torberel.wcm.util.uri.URICodec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps classification data as application properties on the resources themselves rather than in
 * the index. Each property lives in the CM_TAX_NS namespace, so renaming that namespace or any
 * local name would leave existing stored values unreachable.
 */
public abstract class AbstractClassificationIndex extends AbstractIndex
{
  /** trace & log */
  private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());

  /** namespace used to identify classification index properties */
  private static final String CM_TAX_NS = new StringBuffer("http://torberel.com/xmlns/cm").append(":tax").toString();

  /**
   * Instead of indexmanagement this index uses IAppServices to store and access
   * categorization information - and stores it on the object. This method deletes the categorization
   * information from a document.
   *
   * @param documentIDs the documents
   * @throws WcmException if something went wrong
   */
  public void deleteIndexTaxDocClassification(IRidList documentIDs) throws WcmException
  {
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: start");
    }
    try {
    	// The read-only check runs before the index-active check and before any lookup, so in
    	// read-only mode nothing is read or deleted. The cause is kept inside the
    	// WcmReadOnlyException.
    	com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
    {
    	if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": deleteIndexTaxDocClassification (line 5177) :" +" ReadOnly ON");
    	throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();

    IApplicationProperties appPropService = null;
    IRidList appPropServiceRids = null;
    RID documentID = null;
    String taxonomyName = null;

    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: fetch taxonomies");
    }

    List taxonomies = getTaxonomies();

    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: create service map");
    }

    // Groups the given documents by the application properties service responsible for them. Each
    // service can then be read in one batch per property instead of once per document.
    Map appPropServiceRidMap = createAppPropServiceRidListMap(documentIDs);

    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: created service map");
    }

    // If getTaxonomies() returns an empty list, nothing is deleted at all, not even the training,
    // declassified or classification index properties, because every delete happens inside this
    // loop.
    Iterator taxIterator = taxonomies.listIterator();
    while (taxIterator.hasNext())
    {
      if (log.beDebug())
      {
        log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: walk taxes");
      }

      taxonomyName = (String) taxIterator.next();

      IPropertyName propNameTaxonomy = getPropertyNameTaxonomy(taxonomyName);
      IPropertyName propNameTaxStatus = getPropertyNameTaxonomyStatus(taxonomyName);
      // Unlike the first two names, these three do not depend on the taxonomy. They are removed
      // during the first taxonomy pass, and later passes re-read them and find nothing left to
      // delete.
      IPropertyName propNameTrainigClass = getPropertyNameTrainingClasses();
      IPropertyName propNameDeclassified = getPropertyNameManuallyDeclassifiedClasses();
      IPropertyName propNameClassIndex = getPropertyNameClassificationIndex();

      Iterator appPropServiceIt = appPropServiceRidMap.keySet().iterator();
      while (appPropServiceIt.hasNext())
      {

        appPropService = (IApplicationProperties) appPropServiceIt.next();
        appPropServiceRids = (IRidList) appPropServiceRidMap.get(appPropService);

        if (log.beDebug())
        {
          log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: get properties");
        }

        // All five properties are read for the whole batch before any delete. The containsProperty
        // checks below test this snapshot, not the live state.
        IResourceAppPropertyMap ridsTaxonomyProps = appPropService.getProperty(propNameTaxonomy, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxStatusProps = appPropService.getProperty(propNameTaxStatus, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxTrainingProps = appPropService.getProperty(propNameTrainigClass, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxDeclassifiedProps = appPropService.getProperty(propNameDeclassified, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxClassIndexProps = appPropService.getProperty(propNameClassIndex, appPropServiceRids);

        if (log.beDebug())
        {
          log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: has properties");
        }

        // An empty rid list for a service skips it without any delete.
        for (int i = 0; i < appPropServiceRids.size(); i++)
        {
        	try {
            	// Read-only mode is checked again before each document, so a long run stops as
            	// soon as the mode turns on. Deletions already done for earlier documents and
            	// taxonomies stay in place.
            	com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
            } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
            {
            	if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": deleteIndexTaxDocClassification (line 5226) :" +" ReadOnly ON");
            	throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
            }
          documentID = appPropServiceRids.get(i);

          if (ridsTaxonomyProps.containsProperty(documentID))
          {
            logGetPropertyGuids(ridsTaxonomyProps.get(documentID), propNameTaxonomy, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 1");
            }

            appPropService.deleteProperty(propNameTaxonomy, documentID);
          }

          if (ridsTaxStatusProps.containsProperty(documentID))
          {
            logGetPropertyStandart(ridsTaxStatusProps.get(documentID), propNameTaxStatus, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 2");
            }

            appPropService.deleteProperty(propNameTaxStatus, documentID);
          }

          if (ridsTaxTrainingProps.containsProperty(documentID))
          {
            logGetPropertyGuids(ridsTaxTrainingProps.get(documentID), propNameTrainigClass, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 3");
            }

            appPropService.deleteProperty(propNameTrainigClass, documentID);
          }

          if (ridsTaxDeclassifiedProps.containsProperty(documentID))
          {
            logGetPropertyGuids(ridsTaxDeclassifiedProps.get(documentID), propNameDeclassified, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 4");
            }

            appPropService.deleteProperty(propNameDeclassified, documentID);
          }

          // This property is deleted without logging its old value, unlike the four above.
          if (ridsTaxClassIndexProps.containsProperty(documentID))
          {

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 5");
            }

            appPropService.deleteProperty(propNameClassIndex, documentID);
          }
        }
      }
    }
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: stop");
    }

  }


  /**
   * Returns the Property Name that is used to store the category Guid of a categorized document
   * (little helper, pls ignore :) )
   */
  protected IPropertyName getPropertyNameTaxonomy(String taxonomyName) throws WcmException
  {
    // The local name is the URI-encoded taxonomy name. For example, a taxonomy "Products" gives
    // the property Products in CM_TAX_NS, and its status property is Products_status.
    return PropertyName.getPN(CM_TAX_NS, URICodec.Encode(taxonomyName));
  }

  /**
   * Returns the Property Name that is used to store status of a categorized document
   * (little helper, pls ignore :) )
   */
  private IPropertyName getPropertyNameTaxonomyStatus(String taxonomyName) throws WcmException
  {
    return PropertyName.getPN(CM_TAX_NS, new StringBuffer(URICodec.Encode(taxonomyName)).append("_status").toString());
  }

  /**
   * Returns the Property Name that is used to store the training documents of a category
   * (little helper, pls ignore :) )
   */
  public static IPropertyName getPropertyNameTrainingClasses() throws WcmException
  {
    // A fixed name shared by all taxonomies. Its value is a category's constant ID, which is what
    // getClassTrainingDocuments matches with Operator.EQUAL.
    return PropertyName.getPN(CM_TAX_NS, "trainingClasses");
  }

  /**
   * Returns the Property Name that is used to store the manually declassified categories of a document
   */
  public static IPropertyName getPropertyNameManuallyDeclassifiedClasses() throws WcmException
  {
    // A fixed name shared by all taxonomies. getClassDeclassifiedDocuments matches its value
    // against the category's constant ID.
    return PropertyName.getPN(CM_TAX_NS, "manDeclassClasses");
  }

  /**
   * Get training documents of a classification category declaring them as belonging to this category
   * @param categoryRid RID of the category for which training documents will be searched
   * @param context Context of the documents request browsing rights
   * @return List of training documents declaring them as belonging to the category
   */
  public IRidList getClassTrainingDocuments(RID categoryRid, IResourceContext context) throws WcmException
  {
    List appPropServices = getIndexAppServices();
    Iterator appPropServiceIterator = appPropServices.iterator();
    IApplicationProperties appPropService = null;
    IPropertyName trainingClassesPropName = getPropertyNameTrainingClasses();
    IRidList allTrainingRids = new RidList();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    // The category RID is turned into the constant ID stored in trainingClasses, so the search
    // below matches documents that name this category.
    String taxClassGuid = uriMapper.getCreateConstantID(categoryRid);

    while (appPropServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropServiceIterator.next();
      // The context is passed to the search, and raw hits go through filterDBResultList into a new
      // list before they are merged.
      IRidList tmpTrainingRids = appPropService.search(
        trainingClassesPropName, null, taxClassGuid,
        Operator.EQUAL, true, context
      );
     logSearchDB1_Guid(trainingClassesPropName, taxClassGuid, tmpTrainingRids);
      IRidList trainingRids = new RidList();
      filterDBResultList(tmpTrainingRids, trainingRids);
      // Hits from each service are appended in service order. No duplicate removal happens here.
      allTrainingRids.addAll(trainingRids);
    }
    return allTrainingRids;
  }

  /**
   * Get training documents of a classification category declaring them as belonging to this category
   * @param categoryRid RID of the category for which training documents will be searched
   * @param context Context of the documents request browsing rights
   * @param appPropService application properties service that is searched
   * @return List of training documents declaring them as belonging to the category
   */
  public IRidList getClassTrainingDocuments(RID categoryRid, IResourceContext context, IApplicationProperties appPropService) throws WcmException
  {
    IPropertyName trainingClassesPropName = getPropertyNameTrainingClasses();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    String taxClassGuid = uriMapper.getCreateConstantID(categoryRid);

    IRidList tmpTrainingRids = appPropService.search(
      trainingClassesPropName, null, taxClassGuid,
      Operator.EQUAL, true, context
    );
    logSearchDB1_Guid(trainingClassesPropName, taxClassGuid, tmpTrainingRids);
    IRidList trainingRids = new RidList();
    filterDBResultList(tmpTrainingRids, trainingRids);
    return trainingRids;
  }

  /**
   * Get documents that were manually declassified from a classification category
   * @param categoryRid RID of the category for which declassified documents will be searched
   * @param context Context of the documents request browsing rights
   * @return List of documents declassified from the category
   */
  public IRidList getClassDeclassifiedDocuments(RID categoryRid, IResourceContext context) throws WcmException
  {
    List appPropServices = getIndexAppServices();
    Iterator appPropServiceIterator = appPropServices.iterator();
    IApplicationProperties appPropService = null;
    IPropertyName trainingClassesPropName = getPropertyNameManuallyDeclassifiedClasses();
    IRidList allTrainingRids = new RidList();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    // The constant ID comes from getConstantID here, whereas the training lookups call
    // getCreateConstantID.
    String taxClassGuid = uriMapper.getConstantID(categoryRid);

    while (appPropServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropServiceIterator.next();
      IRidList tmpTrainingRids = appPropService.search(
        trainingClassesPropName, null, taxClassGuid,
        Operator.EQUAL, true, context
      );
      logSearchDB1_Guid(trainingClassesPropName, taxClassGuid, tmpTrainingRids);
      IRidList trainingRids = new RidList();
      filterDBResultList(tmpTrainingRids, trainingRids);
      allTrainingRids.addAll(trainingRids);
    }
    return allTrainingRids;
  }

  /**
   * Get documents that were manually declassified from a classification category
   * @param categoryRid RID of the category for which declassified documents will be searched
   * @param context Context of the documents request browsing rights
   * @param appPropService application properties service that is searched
   * @return List of documents declassified from the category
   */
  public IRidList getClassDeclassifiedDocuments(RID categoryRid, IResourceContext context, IApplicationProperties appPropService) throws WcmException
  {
    IPropertyName trainingClassesPropName = getPropertyNameManuallyDeclassifiedClasses();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    String taxClassGuid = uriMapper.getConstantID(categoryRid);

    IRidList tmpTrainingRids = appPropService.search(
      trainingClassesPropName, null, taxClassGuid,
      Operator.EQUAL, true, context
    );
    IRidList trainingRids = new RidList();
    filterDBResultList(tmpTrainingRids, trainingRids);
    return trainingRids;
  }


  /**
   * Searches all application property services for training documents that do not lie
   * below the training folder of a taxonomy and that are indexed by this index.
   */
  private IRidList getManualTrainingDocs() throws WcmException
  {
    if (log.beDebug())
    {
      log.debugT("Searching for training documents that are not indexed by a TaxonomyTrainingCrawler.");
    }

    List appPropServices = getIndexAppServices();
    Iterator appPropServiceIterator = appPropServices.iterator();
    IApplicationProperties appPropService = null;
    IIndexService indexService = null;
    indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    IPropertyName trainingClassesPropName = getPropertyNameTrainingClasses();
    RID rid = null;
    IIndex index = null;
    IRidList allTrainingRids = new RidList();
    int ridListSize = 0;

    // collect the paths of all training folders; training docs
    // within those hierarchies are removed from the result
    List trainingHierarchies = new ArrayList();
    // Collects the training folder path of each taxonomy. A taxonomy without a training RID adds
    // nothing, and with no training folders every hit is tested only against the index check
    // below.
    Iterator taxIt = getTaxonomies().listIterator();
    RID trainingRid = null;
    while (taxIt.hasNext())
    {
      trainingRid = getTaxonomyTrainingRid((String) taxIt.next());
      if (trainingRid != null)
      {
      // add the path of the trainingFolder to list
        trainingHierarchies.add(trainingRid.getPath());
      }
    }

    // iterator for removing the ignored documents
    Iterator trainingHierarchyIt = null;
    // flag holding the information if training docs is not within
    // a taxonmy hierarchy
    boolean manuallyClassified = true;

    while (appPropServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropServiceIterator.next();
      // The pattern ".*" matches any value, so this returns every resource that has a
      // trainingClasses property at all. Unlike the category lookups, no resource context is
      // passed.
      IRidList tmpTrainingRids = appPropService.search(
          trainingClassesPropName, null, ".*",
          Operator.REGEXP, true
        );
        logSearchDB(trainingClassesPropName, tmpTrainingRids, null);
        IRidList trainingRids = new RidList();
        filterDBResultList(tmpTrainingRids, trainingRids);

        ridListSize = trainingRids.size();
        // walk through all rids and remove the ones that come from a trainingFolder
        for (int i = ridListSize - 1; i >= 0; i--)
        {
          rid = trainingRids.get(i);
          // the document is manually classified if its path does not start with the
          // path of any training folder
          trainingHierarchyIt = trainingHierarchies.listIterator();
          manuallyClassified = true;
          while (trainingHierarchyIt.hasNext())
          {
            // A plain string prefix test on the path: any path that starts with a training
            // folder's path counts as inside it. The loop does not stop at the first match, which
            // does not change the result.
            if (rid.getPath().startsWith((String) trainingHierarchyIt.next()))
            {
              manuallyClassified = false;
            }
          }
          // keep only documents whose classification index is this index
          if (manuallyClassified)
          {
            // A document outside all training folders is kept only if the classification index the
            // index service reports for it is this index. A null result removes it.
            index = indexService.getIndexForResource(rid,"classification");
            if (index == null || !index.equals(this))
            {
              trainingRids.remove(i);
            }
          }
          else
          {
            trainingRids.remove(i);
          }
        }

        allTrainingRids.addAll(trainingRids);
    }

    return allTrainingRids;
  }


  /**
   * Retrieves new content objects for the specified category from the repository and adds them to the category. This method
   * will be used by the indexing service.
   * @param categoryId GUID of the category for which new objects are searched.
   */
  public abstract void updateCategoryContents(String categoryId, boolean trainingIndex, IResourceContext context) throws WcmException;


  /**
   * Adds resource to this classification index by setting the
   * property that holds the id of this index
   *
   * @param resourceRID Rid of resource to be added.
   * @param context
   * @throws WcmException
   */
  protected void addResourceToClassificationIndex(RID resourceRID, IResourceContext context) throws WcmException
  {
     try {
     	 com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
     } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
     {
     	 if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": addResourceToClassificationIndex (line 5493) :" +" ReadOnly ON");
     	 throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
     }
    checkIndexIsActive();
    IPropertyName appPropName = getPropertyNameClassificationIndex();
    IApplicationProperties appPropService = getApplicationPropertiesService(getRMForRid(resourceRID));
    // A resource whose repository manager has no application properties service is skipped without
    // an error and stays outside the index.
    if (appPropService != null)
    {
      // The value is this index's id. getResourcesOfClassificationIndex searches for exactly this
      // value to list the index's members.
      IAppProperty property = new AppProperty(appPropName, getIndexId(), null, true);
      logSetPropertyStandart(property, resourceRID);
      appPropService.setProperty(property, resourceRID, context);
    }
  }

  /**
   * Removes resource from this classfication index by deleting the
   * property needed to search for the resource within the index
   *
   * @param resourceRID
   * @param context
   * @throws WcmException
   */
  protected void removeResourceFromClassificationIndex(RID resourceRID, IResourceContext context) throws WcmException
  {
     try {
     	 com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
     } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
     {
     	 if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": removeResourceFromClassificationIndex (line 5522) :" +" ReadOnly ON");
     	 throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
     }
    checkIndexIsActive();
    IPropertyName appPropName = getPropertyNameClassificationIndex();
    IApplicationProperties appPropService = getApplicationPropertiesService(getRMForRid(resourceRID));
    if (appPropService != null)
    {
      // The value is read first so it can be logged, and the delete runs only when the property
      // exists. A missing property makes this a no-op.
      IAppProperty property = appPropService.getProperty(appPropName, resourceRID, context);
      logGetPropertyStandart(property, appPropName, resourceRID);
      if (property != null)
      {
        logDeleteProperty(appPropName, resourceRID);
        appPropService.deleteProperty(appPropName, resourceRID, context);
      }
    }
  }

  /**
   * Do a search over all application property tables for resources having a property containing this
   * index guid.
   *
   * @param context
   * @return
   * @throws WcmException
   */
  private IRidList getResourcesOfClassificationIndex(IResourceContext context) throws WcmException
  {
    IRidList ridList = new RidList();
    IPropertyName appPropName = getPropertyNameClassificationIndex();
    IApplicationProperties appPropService = null;
    IIndexFolderList indexFolders = getIndexFolders();

    // we do it for every component service partition
    Map appPropServiceRidListMap = createAppPropServiceRidListMap(indexFolders.getRidList());
    Iterator appPropIterator = appPropServiceRidListMap.keySet().iterator();

    // do search for every component service
    while (appPropIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropIterator.next();

      // Every resource these services report with this property equal to the index id is
      // collected. Resources outside the index folders are included if a covering service holds
      // them.
      IRidList tmpFoundList = appPropService.search(appPropName, null, getIndexId(), Operator.EQUAL, false, context);
      logSearchDB(appPropName, tmpFoundList, getIndexId());
      IRidList foundList = new RidList();
      filterDBResultList(tmpFoundList, foundList);
      if (foundList != null)
      {
        ridList.addAll(foundList);
      }
    }
    return ridList;
  }

  /**
   * Note this is an async operation!
   *
   * @throws WcmException
   */
  private void clearResourcesOfClassificationIndex(IResourceContext context) throws WcmException
  {
    try {
    	com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
    {
    	if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": clearResourcesOfClassificationIndex (line 5578) :" +" ReadOnly ON");
    	throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
    }

    // The resource list is fixed here. Resources added to the index after this call are not
    // removed by this run.
    IRidList allIndexedResources = getResourcesOfClassificationIndex(context);

    ClassResRemover remover = new ClassResRemover(allIndexedResources, context);
    // The removal continues after this method returns, as the method's note says. The read-only
    // check above covers only the start.
    remover.start();
  }
}
