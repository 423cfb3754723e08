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
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexFolderList;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for classification indexes. Public entry points check read-only mode and active
 * status before delegating to internal methods that subclasses implement. The classify variants
 * throw NotSupportedException unless a subclass overrides them.
 */
public abstract class AbstractClassificationIndex extends AbstractIndex
{

  private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());

  /**
   * Static, so this setting is shared by every classification index instance in the VM;
   * useBestClasses() reports it.
   */
  protected static boolean m_useBestClasses = false;

  // thresholds for best classes
  private static float m_maxDeltaSumHigh = 250f;
  /**
   * The best-class thresholds and factors below are static and not final, so their getters return
   * whatever value is current for all instances.
   */
  private static float m_maxDeltaSumMedium = 500f;
  private static float m_maxDeltaSumLow = 700f;

  // linear values
  private static float m_raiseFactorHigh = 0.6f;
  private static float m_raiseFactorMedium = 0.6f;
  private static float m_raiseFactorLow = 0.8f;

  private static float m_offsetFactorHigh = 0.4f;
  private static float m_offsetFactorMedium = 0.2f;
  private static float m_offsetFactorLow = 0.2f;

  /**
   * Indexes a single document for the given taxonomy.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resource
   *          Document as IResource.
   * @param taxonomyName
   *          which taxonomy should classify the document
   * @param taxonomyClasses
   *          classes of taxonomy
   * @param isSearchRelevant
   *          whether the document is relevant for search
   * @throws WcmReadOnlyException
   *           read only mode is active
   * @throws ResourceException
   *           An error while accessing the resource
   * @throws WcmException
   *           The indexing failed for another reason, or if index is not in active mode
   */
  public void indexDocument(IResource resource, String taxonomyName, IRidList taxonomyClasses, boolean isSearchRelevant) throws ResourceException, WcmException,
      IOException
  {
    // Read-only mode is checked before the active status, so in read-only mode a
    // WcmReadOnlyException is thrown even when the index is not active.
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": indexDocument (line 2325) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // The single resource is wrapped in a list so it goes through the same batch path. There is no
    // triggering event, reindex mode is off and the thrift flag is on.
    IResourceList resources = new ResourceList();
    resources.add(resource);
    internalIndexDocuments(resources, taxonomyName, taxonomyClasses, null, isSearchRelevant, false, true);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy).<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param maxResults
   *          maximum number of results
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmReadOnlyException
   *           read only mode is active
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName, int maxResults) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": classifyDocuments (line 2355) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // A threshold of 0.0f keeps results of any confidence. Only this overload and the two-argument
    // one check read-only mode; the float-threshold overloads go straight to the active check.
    return classifyDocuments(resourceDocuments, taxonomyName, 0.0f, maxResults);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy), with at most
   * 20 results.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmReadOnlyException
   *           read only mode is active
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": classifyDocuments (line 2383) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // Default cap of 20 results with threshold 0.0f.
    return classifyDocuments(resourceDocuments, taxonomyName, 0.0f, 20);
  }

  /**
   * Classifies the documents without removing classes already assigned to them.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmException
   *           The classification failed, or if index is not in active mode
   */
  public Collection unfilteredClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
  {
    // Unlike classifyDocuments, results are returned as the subclass produces them. Already
    // assigned classes stay in the results, and read-only mode is not checked here.
    checkIndexIsActive();
    return internalClassifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults);
  }

  /**
   * Classifies a document in the given taxonomies without removing classes already assigned to
   * it.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resource
   *          document to classify as IResource
   * @param taxonomies
   *          taxonomies to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * 
   * @return Map of classification results
   * @throws WcmException
   *           The classification failed, or if index is not in active mode
   */
  public Map unfilteredClassifyDocuments(IResource resource, List taxonomies, float threshold, int maxResults) throws WcmException
  {
    checkIndexIsActive();

    // Results come back as a Map, one entry per taxonomy handling decided by the subclass; this
    // base class throws NotSupportedException.
    return internalClassifyDocuments(resource, taxonomies, threshold, maxResults);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy).<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
  {
    // checkIfInIndex is false, so the input documents are not checked against the index.
    return classifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults, false);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy). Classes that
   * are already assigned to a document are removed from its results.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * @param checkIfInIndex
   *          if true, check if input document is already in index
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  @SuppressWarnings("unchecked")
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults, boolean checkIfInIndex)
      throws WcmException
  {
    checkIndexIsActive();

    // Maps the RID string to the input resource so each result can be matched back to its
    // document. If the same RID occurs twice in the input, the later resource wins.
    Map ridResourceMap = new HashMap();
    IResourceListIterator docIterator = resourceDocuments.listIterator();
    IResource resource = null;
    while (docIterator.hasNext())
    {
      resource = docIterator.next();
      ridResourceMap.put(resource.getRID().toString(), resource);
    }

    // Each result's RID is looked up in this map. A RID that was not among the input documents
    // yields a null resource.
    Collection results = internalClassifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults, checkIfInIndex);

    Iterator resultsIterator = results.iterator();
    Iterator docClassesIterator = null;
    IClassificationResult clResultDoc = null;
    Collection docClasses = null;
    IClassificationClass docClass = null;
    RID docClassRid = null;
    IDocClassificationMap setClassification = null;
    List setClassesList = null;
    IRidList setClassesRidList = null;
    IRidIterator setClassesRidIterator = null;
    RID setClass = null;
    RID docRid = null;
    // process all classified documents
    while (resultsIterator.hasNext())
    {
      clResultDoc = (IClassificationResult) resultsIterator.next();
      docRid = clResultDoc.getRid();
      resource = (IResource) ridResourceMap.get(docRid.toString());
      // get classes from resource
      setClassification = getDocClassification(resource);
      setClassesRidList = setClassification.getClasses(taxonomyName);
      setClassesList = new ArrayList();
      // A document with no classes for this taxonomy is treated as having none assigned, so none
      // of its results are removed.
      if (setClassesRidList == null)
      {
        setClassesRidList = new RidList();
      }
      setClassesRidIterator = setClassesRidList.listIterator();
      while (setClassesRidIterator.hasNext())
      {
        setClass = setClassesRidIterator.next();
        // Class RIDs are compared as strings, so both sides go through RID.toString().
        setClassesList.add(setClass.toString());
      }
      // remove all assigned classes
      docClasses = clResultDoc.getResults();
      docClassesIterator = docClasses.iterator();
      while (docClassesIterator.hasNext())
      {
        docClass = (IClassificationClass) docClassesIterator.next();
        docClassRid = docClass.getResultClassRid();
        // Results whose class RID is null or empty are always kept. Removal goes through the
        // iterator, which changes the result collection in place; the returned collection is the
        // same object internalClassifyDocuments produced.
        if (docClassRid != null && docClassRid.length() > 0 && setClassesList.contains(docClassRid.toString()))
        {
          // remove entry
          docClassesIterator.remove();
        } // if
      } // while
    } // while
    return results;
  }

  protected Collection internalClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
  {
    throw new NotSupportedException("AbstractClassificationIndex.internalClassifyDocuments");
  }

  /**
   * The default ignores checkIfInIndex and falls back to the four-argument variant. A subclass
   * must override this method for the flag to have any effect.
   */
  protected Collection internalClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults, boolean checkIfInIndex)
      throws WcmException
  {
    return internalClassifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults);
  }

  protected Map internalClassifyDocuments(IResource resource, List taxonomies, float threshold, int maxResults) throws WcmException
  {
    throw new NotSupportedException("AbstractClassificationIndex.internalClassifyDocuments");
  }

  public boolean useBestClasses()
  {
    return m_useBestClasses;
  }

  /**
   * Indexes the documents for the given taxonomy.
   * 
   * @param resourceList
   *          IResourceList containing documents as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param taxonomyClasses
   *          RIDs of taxonomy classes
   * @param resourceEvent
   *          event that triggered the indexing, may be null
   * @param isSearchRelevant
   *          whether the documents are relevant for search
   * @param isReindexMode
   *          whether the documents are reindexed
   * @param isIndexThrift
   *          index thrift flag
   * @throws ResourceException
   *           An error while accessing the resources
   * @throws WcmException
   *           The indexing failed for another reason.
   * @throws IOException
   */
  protected abstract void internalIndexDocuments(IResourceList resourceList, String taxonomyName, IRidList taxonomyClasses, IResourceEvent resourceEvent,
      boolean isSearchRelevant, boolean isReindexMode, boolean isIndexThrift) throws ResourceException, WcmException, IOException;

  /**
   * Generic indexing path with no taxonomy name or classes. Documents are marked search relevant,
   * reindex mode is off and the thrift flag is on.
   */
  @Override
  protected void internalIndexDocuments(IResourceList resourceList, IResourceEvent resourceEvent) throws ResourceException, WcmException, IOException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": internalIndexDocuments (line 2617) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    internalIndexDocuments(resourceList, null, null, resourceEvent, true, false, true);
  }

  protected abstract void indexDocumentClassification(IResource resource, IIndexService service);

  public void finishXPostClear() throws WcmException
  {
    throw new NotSupportedException("AbstractClassificationIndex.finishXPostClear is not implemented");
  }

  /**
   * Returns true only when at least one taxonomy has a training folder and retrain crawlers were
   * started. Otherwise it returns false and starts nothing.
   */
  protected boolean reindexTrainingResources(IIndexFolderList preClearIndexFolders) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": reindexTrainingResources(IIndexFolderList preClearIndexFolders) "
          + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    IResourceContext context = getIndexServiceUserContext();
    List taxonomies = getTaxonomies();
    Iterator taxIterator = taxonomies.iterator();
    String taxName = null;
    RID trainingRid = null;
    ICollection taxonomyTrainingFolder = null;
    // get actual indexfolders
    IRidList indexFolderRids = preClearIndexFolders.getRidList();
    IRidIterator indexFolderRidIterator = null;
    RID indexFolderRid = null;
    boolean isSearchRelevant = false;
    int counter = 0;
    // first, determine how many crawlers are needed
    // only then start crawlers
    while (taxIterator.hasNext())
    {
      taxName = (String) taxIterator.next();
      trainingRid = getTaxonomyTrainingRid(taxName);
      if (trainingRid != null)
      {
        // Both loops skip taxonomies whose training RID is null, so this count equals the number
        // of crawlers started below.
        counter++;
      }
    }
    if (counter > 0)
    {
      setNumberOfCrawler(counter);
      // now start the crawler
      taxIterator = taxonomies.iterator();
      while (taxIterator.hasNext())
      {
        taxName = (String) taxIterator.next();
        trainingRid = getTaxonomyTrainingRid(taxName);
        // check if the training folder is one of the index folders, i.e.
        // check if trained documents shall be searchable
        indexFolderRidIterator = indexFolderRids.listIterator();
        // Reset for each taxonomy. The scan stops at the first index folder equal to the training
        // folder, so documents in that folder become searchable.
        isSearchRelevant = false;
        while (indexFolderRidIterator.hasNext() && !isSearchRelevant)
        {
          indexFolderRid = indexFolderRidIterator.next();
          // A null training RID never equals an index folder, so isSearchRelevant stays false for
          // it.
          if (indexFolderRid.equals(trainingRid))
          {
            isSearchRelevant = true;
          }
        }
        if (trainingRid != null)
        {
          // Assumes the training RID resolves to a collection; any other resource type fails the
          // cast.
          taxonomyTrainingFolder = (ICollection) ResourceFactory.getInstance().getResource(trainingRid, context);
          IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
          indexService.startXTaxRetrainCrawler(this, taxName, taxonomyTrainingFolder, isSearchRelevant);
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  public void indexManualTrainDocs() throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": indexManualTrainDocs() : ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    IResourceContext context = getIndexServiceUserContext();
    IRidList trainingDocs = getManualTrainingDocs();
    // With no manual training documents nothing is indexed. Exceptions from indexing are logged
    // and swallowed, but a read-only failure above is still thrown.
    if (trainingDocs.size() > 0)
    {
      // Null permissions are passed, so resources are fetched without a permission filter.
      IResourceList trainingResources = getResultDocListMultiThreaded(trainingDocs, null, context);
      try
      {
        if (trainingResources.size() > 0)
        {
          indexDocuments(trainingResources, true, false);
        }
      }
      catch (Exception e)
      {
        log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      }
    }
  }

  private ICollection getTaxonomyFolder(String taxonomyName) throws WcmException
  {
    RID taxFolderRid = getSpecialFolderRID(taxonomyName, SpecialFolder.TAXONOMY);
    // The taxonomy folder is read with the content admin context, not the index service context
    // used elsewhere.
    IResourceContext serviceContext = getContentAdminUserContext();
    ICollection taxFolder = (ICollection) ResourceFactory.getInstance().getResource(taxFolderRid, serviceContext);
    return taxFolder;
  }

  // returns the application properties services of the repository managers
  // that the index folders belong to; root folders are skipped
  private List getIndexAppServices() throws WcmException
  {
    List indexAppServices = new ArrayList();
    IRidList indexFolderRids = getIndexFolders().getRidList();
    IRidIterator folderRidsIterator = indexFolderRids.listIterator();
    RID folderRid = null;
    IApplicationProperties appService = null;
    String prefix = null;
    IResourceFactory resourceFactory = ResourceFactory.getInstance();
    Map rmPrefixMap = new HashMap();
    List ridPartList = null;
    IRepositoryManager rm = null;
    while (folderRidsIterator.hasNext())
    {
      folderRid = folderRidsIterator.next();
      // Root folders are skipped, since the prefix is taken from the first RID part.
      if (!folderRid.isRoot())
      {
        ridPartList = folderRid.split();
        ///// get prefix
        prefix = new StringBuffer("/").append(ridPartList.get(0)).toString();
        // skip repository managers already handled
        if (!rmPrefixMap.containsKey(prefix))
        {
          try
          {
            rm = resourceFactory.getManagerFactory().getRepositoryManager(RID.getRID(prefix));
          }
          catch (Exception e)
          {
            // rm does not exist, ignore
            log.warningT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
          }
          if (rm != null)
          {
            appService = getApplicationPropertiesService(rm);
            if (appService != null)
            {
              // A service shared by several repository managers is added only once.
              if (!indexAppServices.contains(appService))
              {
                indexAppServices.add(appService);
              }
            }
          }
          // The prefix is recorded even when the manager lookup failed, so each prefix is tried
          // only once per call.
          rmPrefixMap.put(prefix, prefix);
        }
      }
    }
    return indexAppServices;
  }

  // searches the application properties services for documents assigned to the given class
  private IRidList searchDbForClassDocuments(String taxonomyName, String classGuid, IResourceContext context, List inputAppServices) throws Exception
  {
    if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: start");
    List indexAppServices = null;
    // A null or empty list means the services are derived from this index's folders.
    if (inputAppServices == null || (inputAppServices.size() <= 0))
    {
      indexAppServices = getIndexAppServices();
    }
    else
    {
      indexAppServices = inputAppServices;
    }
    IApplicationProperties currAppPropService = null;
    IPropertyName taxPropName = getPropertyNameTaxonomy(taxonomyName);
    IRidList resultRids = new RidList();
    IRidList foundResourceRids = null;
    if (indexAppServices.size() > 0)
    {
      Iterator indexAppServicesIter = indexAppServices.iterator();
      while (indexAppServicesIter.hasNext())
      {
        currAppPropService = (IApplicationProperties) indexAppServicesIter.next();
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: search in DB");
        if (log.beDebug()) log.debugT("Property: " + taxPropName.getName());
        // Exact match of the taxonomy property against the class GUID.
        foundResourceRids = currAppPropService.search(taxPropName, null, classGuid, Operator.EQUAL, true, context);
        logSearchDB1_Guid(taxPropName, classGuid, foundResourceRids);
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: finished fetch in DB");
        if (log.beDebug()) logRids("Found Resources:", foundResourceRids);
        // Matches from all services are accumulated into resultRids.
        filterDBResultList(foundResourceRids, resultRids);
      } // while
    }
    if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: end Size:" + resultRids.size());
    if (log.beDebug()) logRids("All results:", resultRids);
    return resultRids;
  }

  private void filterDBResultList(IRidList foundResourceRids, IRidList resultRids) throws WcmException
  {
    // With no hits nothing is filtered and deleteIndexTaxDocClassification is not called.
    if (foundResourceRids != null && foundResourceRids.size() > 0)
    {
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: start");
      IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
      IRidIterator resultRidsIterator = foundResourceRids.listIterator();
      RID currRid = null;
      IRidList deleteList = new RidList();
      // filter out the documents that have this index
      while (resultRidsIterator.hasNext())
      {
        currRid = resultRidsIterator.next();
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: get index");
        IIndex ridIndex = indexService.getIndexForResource(currRid, "classification");
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: has index");
        // A RID is kept only if its classification index is this one and it lies outside
        // /taxonomies and the system folders. Every other RID goes to deleteList.
        if (ridIndex != null && ridIndex.equals(this))
        {
          if (currRid.root().equals("/taxonomies") || isInSystemFolder(currRid))
          {
            // documents in the taxonomies or a system folder are not taken as results
            deleteList.add(currRid);
          }
          else
          {
            resultRids.add(currRid);
          }
        }
        else
        {
          deleteList.add(currRid);
        }
      }
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: deleted list");
      // The taxonomy classification entries of all rejected RIDs are passed here in one call.
      deleteIndexTaxDocClassification(deleteList);
    }
    if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: stop");
  }

  private void logRids(String message, IRidList foundResourceRids)
  {
    log.debugT(message);
    IRidIterator it = foundResourceRids.listIterator();
    while (it.hasNext())
    {
      log.debugT(it.next().toString());
    }
  }

  private void logResources(String message, IResourceList foundResources)
  {
    try
    {
      log.debugT(message);
      // Null is logged and tolerated. Any exception while logging is caught, so debug output never
      // breaks the caller.
      if (foundResources == null)
      {
        log.debugT("AbstractClassificationIndex.logResources: no resources found");
        return;
      }
      IResourceListIterator it = foundResources.listIterator();
      while (it.hasNext())
      {
        log.debugT(it.next().getRID().toString());
      }
    }
    catch (Exception e)
    {
      log.errorT("AbstractClassificationIndex.logResources " + LoggingFormatter.extractCallstack(e));
    }
  }

  private IResourceList getResultDocListMultiThreaded(IRidList resultRids, String[] permissions, IResourceContext context) throws WcmException
  {
    try
    {
      if (log.beDebug()) logRids("AbstractClassificationIndex.getResultDocListMultiThreaded Rids:", resultRids);
      // The call passes null as the second argument and the given permissions and context.
      IResourceList returnList = ResourceFactory.getInstance().getResources(resultRids, null, permissions, context);
      if (log.beDebug()) logResources("AbstractClassificationIndex.getResultDocListMultiThreaded Resources:", returnList);
      return returnList;
    }
    catch (WcmException e)
    {
      // can happen if document does not exist anymore (deleted between search
      // in DB and now)
      log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      // The failure is logged and then rethrown, so callers still see the original exception.
      throw e;
    }
  }

  /**
   * The thread is a daemon, so it does not keep the JVM alive. Any exception while creating or
   * starting it is wrapped in a WcmException.
   */
  private Thread startDaemonThread(Runnable runnable) throws WcmException
  {
    Thread thread = null;
    try
    {
      thread = new Thread(runnable);
      thread.setDaemon(true);
      thread.start();
      return thread;
    }
    catch (Exception e)
    {
      throw new WcmException(e);
    }
  }

  private float getBestClassesMaxDeltaSumHigh()
  {
    return m_maxDeltaSumHigh;
  }

  private float getBestClassesMaxDeltaSumMedium()
  {
    return m_maxDeltaSumMedium;
  }

  private float getBestClassesMaxDeltaSumLow()
  {
    return m_maxDeltaSumLow;
  }

  private float getBestClassesRaiseFactorHigh()
  {
    return m_raiseFactorHigh;
  }

  private float getBestClassesRaiseFactorMedium()
  {
    return m_raiseFactorMedium;
  }

  private float getBestClassesRaiseFactorLow()
  {
    return m_raiseFactorLow;
  }

  private float getBestClassesOffsetFactorHigh()
  {
    return m_offsetFactorHigh;
  }

  private float getBestClassesOffsetFactorMedium()
  {
    return m_offsetFactorMedium;
  }

  private float getBestClassesOffsetFactorLow()
  {
    return m_offsetFactorLow;
  }

  /**
   * <p>
   * Determines whether a resource is properly classified on basis of a given taxonomy/taxonomies.
   * </p>
   * 
   * @param document
   *          The document to be checked
   * @param taxonomyName
   *          (optional) name of the taxonomy to be checked
   * @return The status of the classification
   * @throws WcmException
   *           The status could not be determined
   */
  public ClassificationStatus getDocumentClassificationStatus(IResource document, String taxonomyName) throws WcmException
  {
    // Delegates with the third flag set to false.
    return getDocumentClassificationStatus(document, taxonomyName, false);
  }

  /**
   * <p>
   * Determines whether a resource is properly classified on basis of a given taxonomy/taxonomies.
   * </p>
   * 
   * @param document
   *          The document to be checked
   * @param taxonomyName
   *          name of the taxonomy to be checked
   * @return The status of the classification
   * @throws WcmException
   *           The status could not be determined
   */
  public ClassificationStatus getDocumentClassificationStatusNewEnum(IResource document, String taxonomyName) throws WcmException
  {
    // Same call as getDocumentClassificationStatus, including the false flag.
    return getDocumentClassificationStatus(document, taxonomyName, false);
  }

}
