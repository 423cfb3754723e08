package com.torberel.wcm.service.indexmanagement;

import com.sap.security.api.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.service.IService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.AbstractClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.ICompareTaxonomies;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.ITaxonomyTransport;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IPropertyDistributionList;
import com.torberel.wcm.service.propertyconfig.PropertyConfigurationServiceException;
import com.torberel.wcm.service.scheduler.ISchedulerTask;
import com.torberel.wcm.service.scheduler.ISchedulerTimeTable;
import com.torberel.wcm.service.xcrawler.XCrawlerException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This interface defines methods to get indexes from repository.
 */
public interface IIndexService extends IService {

    /**
     * Interface fields are implicitly public static final, so these flags are compile-time
     * constants. Javac copies their values into every class that reads them, so changing one means
     * recompiling those classes as well.
     */
    public static boolean ACTIVATE_SIEMENS = false;
    public static boolean VIRTUAL_TAXONOMIES = true;
    public static boolean TEST_NIRVANA_FLAG = false;
    public static boolean NEW_CRAWLER_FLAG = true;
    public static boolean NEW_CRAWLER_FLAG_TODO_1 = false;

    /* Resource attributes */
    public static final String CM_INDEXSERVICE_NS = new StringBuffer("http://torberel.com/xmlns/cm").append(":indexmanagement").toString();
    /**
     * These literals are also inlined into callers. CM_INDEXSERVICE_NS is built with a
     * StringBuffer at class initialization, so it is not a compile-time constant.
     */
    public static final String SERVICE_CLASS = "class";
    public static final String SERVICE_NAME = "displayname";

    /**
     * Deletes an index
     *
     * @param index to be removed
     */
    public void deleteIndex(IIndex index) throws WcmException;

    /**
     * This method creates a new index
     *
     * @param indexName, a human readable name of the index
     * @param serviceId, which is a fully qualified class name
     * @param indexGroup, which is used to group related indexes i.e. all indexes used in "indexedcontentservice"
     * @param actionBean is used to store service specific information in a variable-rich format
     */
    public IIndex createIndex(String indexName, String serviceId, String indexGroup, String actionBean) throws WcmException;

    /**
     * Deletes an index using the given resource context
     */
    public void deleteIndex(IIndex index, IResourceContext context) throws WcmException;

    /**
     * Attaches an index to a repository
     *
     * @param index to hold the name of the index and holds the name of the repository
     * @param resource is the folder in PCD, for which this index should be created.
     */
    public void attachIndexToRepository(IIndex index, IResource resource) throws WcmException;

    /**
     * Attaches an folder to an index and crawls it
     *
     * @param index to hold the name of the index and holds the name of the repository
     * @param indexFolder is the folder in PCD, which should be crawled
     */
    public void attachIndexFolder(IIndex index, IIndexFolder indexFolder) throws WcmException;

    /**
     * Attaches an folder to an index and don't crawls it
     *
     * @param index to hold the name of the index and holds the name of the repository
     * @param indexFolder is the folder in PCD, which should be crawled
     */
    public void attachIndexFolderWithoutIndexing(IIndex index, IIndexFolder indexFolder) throws WcmException;

    /**
     * Detaches an index from a repository
     *
     * @param index to hold the name of the index and holds the name of the repository
     * @param resource is the folder in PCD, from which this index should be detached.
     */
    public void detachIndexFromRepository(IIndex index, IResource resource) throws WcmException;

    /**
     * Detaches an index folder from an index
     *
     * @param index to hold the name of the index and holds the name of the repository
     * @param indexFolder
     */
    public void detachIndexFolder(IIndex index, IIndexFolder indexFolder) throws WcmException;
    
    /**
     * Detaches an index folder from an index
     * 
     * @param index to hold the name of the index and holds the name of the repository
     * @param indexFolder
     * @param stopCrawler stop an crawler that is running for this folder?
     */
    public void detachIndexFolder(IIndex index, IIndexFolder indexFolder, boolean stopCrawler) throws WcmException;

    /**
     * This method returns a List of all available indexes
     */
    public List getIndexes();

    /**
     * This method returns a List of all available indexes of a repository
     */
    public List getIndexes(IRepositoryManager repositoryManager);
    
    /**
     * This method returns a List of all available indexes for a node in 
     * the filesystem (primary key)
     */
    public List getIndexes(URI nodeUri);
    


    /**
     * This method returns a IPropertyMap containing all available indexed Properties of
     * all indexes.
     */
    public IPropertyMap getIndexedProperties() throws WcmException;

    /**
     * This method returns a IPropertyMap containing all available indexed Properties of
     * all indexes. For the searchUserContext the security is also set on the indexHandler
     * of the indexes and copied to the map.
     */
    public IPropertyMap getIndexedProperties(IResourceContext searchUserContext) throws WcmException;



    /**
     * This method returns a IPropertyMap containing all available indexed Properties of
     * all indexes.
     */
    public IPropertyMap getIndexedProperties(List indexes) throws WcmException;
    /**
     * This method returns a IPropertyMap containing all available indexed Properties of
     * all indexes. For the searchUserContext the security is also set on the indexHandler
     * of the indexes and copied to the map. (@see getIndexedProperties(IResourceContext searchUserContext))
     *
     */
    public IPropertyMap getIndexedProperties(List indexes, IResourceContext searchUserContext) throws WcmException;
        
    /**
     * This method returns a List of all indexes assigned to a resource
     *
     * @param rid is the relative id of a resource for wich all assigned indexes are returned
     */
    public List getIndexes(RID rid);

    /**
     * This method returns the index which is identified by the index id
     *
     * @param indexId which uniquely identifies an index
     */
    public IIndex getIndex(String indexId) throws WcmException;

    /**
     * This method returns the first index that is directly on a resource, or if this not available returns 
     * the nearest index for this resource
     *
     * @param resource is the start resource
     * Returns first found on realm, else null
     */
    public IIndex getIndexForResource(IResource resource, String indexGroup) throws ResourceException;
    
    /**
     * Unlike the IResource overload, these declare no checked exception.
     */
    public IIndex getIndexForResource(URI resourceUri, String indexGroup);
    public IIndex getIndexForResource(RID resourceRid, String indexGroup);
    /**
     * This method returns a List of all Indexes that contain the resource.
     *
     * @param resource is the start resource
     * Returns first found on realm, else null
     */
    public List getIndexesForResource(IResource resource) throws ResourceException;
    
    /**
     * This method returns a List of all Indexes that contain the resource.
     *
     * @param resourceUri the uri of the resource
     * Returns first found on realm, else null
     */
    public List getIndexesForResource(URI resourceUri);
    
    /**
     * This method returns a List of all Indexes that contain the resource.
     *
     * @param resourceRid the rid of the resource
     * Returns first found on realm, else null
     */
    public List getIndexesForResource(RID resourceRid);
    
    /**
     * This method returns the indexGroups of all available indexes, concatenated with "." to
     * prevent duplicates in the returned list.
     */
    public List getIndexGroups();

    /**
     * This method returns serviceIds of all available indexes
     */
    public List getServiceIds();

    /**
     * This method returns the immutable service properties of the service holding the index with the specified
     * <i><b>indexId</b></i> followed by the properties of the specific index object.
     * The property names have a prefix (<b><i>service.</i></b> for general service properties and
     * <b><i>index.</i></b> for the index object specific ones) because they can be stored at one location.
     *
     * @return the properties available or an empty properties object.
     *
     * @param indexId Identifying an index. If available additional index props will be added
     */
    public Properties getServiceProperties(String indexId) throws WcmException;

    /**
     * This method returns a set of all available indexed languages in all indexes.
     */
    public Set getLanguagesOfIndexedDocuments(List indexes) throws WcmException;

    /**
     * updates an index with changes.
     */
    public void updateIndex(IIndex index) throws ResourceException;

    /**
     * stores the index again. THis should only be used when exceptions occur.
     */
    public void internalSaveIndex(IIndex index) throws WcmException;

    /**
     * groups a given list of indexes by service
     */
    public Map groupIndexesByService(List indexes);

    /**
     * returns the objectinstance given by the parameter
     */
    public Object getObjectInstance(String name) throws WcmException;

    /**
     * returns the UserId of the service
     */
    public String getServiceUserId();
    
    /**
     * Declares WcmException, unlike getServiceUserId.
     */
    public IResourceContext getIndexServiceUserContext() throws WcmException;

    /**
     * creates a delta crawler and puts it into the task queue
     */
    public void queueDeltaIndexCrawler(IIndexFolder folder) throws WcmException;

    /**
     * creates a crawler and puts it into the task queue
     */
    public void queueIndexCrawler(IIndexFolder folder) throws WcmException;

    /**
     * @return the task queue handler
     */
    public ITaskQueueHandler getTaskQueueHandler() throws WcmException;
    
    /**
     * Time tables are keyed here by a String id, while IIndexFolder holds them on each folder.
     */
    public void setSchedulerTimeTable(String id, ISchedulerTimeTable timeTable) throws WcmException;
    
    public ISchedulerTimeTable getSchedulerTimeTable(String id) throws WcmException;
    
    /**
     * Both entry id builders combine a schedule id with the crawler start RID.
     * createEmptySchedulerEntryId takes the schedule id alone.
     */
    public String createIndexSchedulerEntryId(String scheduleId, RID crawlerStartRid) throws WcmException;    
    public String createSchedulerEntryId(String scheduleId, RID crawlerStartRid) throws WcmException;
    public String createEmptySchedulerEntryId(String scheduleId) throws WcmException;
    public ISchedulerTask createDeltaIndexSchedulerTask();
 
    public RID getIndexmanagementRepositoryPrefixRID() throws WcmException;

    /**
     * Declares WcmException, unlike getIndexes. AbstractIndexCollection applies its own isActive
     * filter as well.
     */
    public List getActiveIndexes() throws WcmException;
    
    public boolean isReadAllowed(IResourceContext context, IIndex index) throws WcmException;

    /**
     * Has the same signature as isReadAllowed.
     */
    public boolean isReadAllowedFast(IResourceContext context, IIndex index) throws WcmException;
    
    public boolean isWriteAllowed(IResourceContext context, IIndex index) throws WcmException;

    /**
     * The List overloads of the permission checks return a List instead of a boolean for each
     * index.
     */
    public List isWriteAllowed(IResourceContext context, List indexes) throws WcmException;
    
    public boolean isDeleteAllowed(IResourceContext context, IIndex index) throws WcmException;
    
    /**
     * The setter declares no exception, so any range rule lies with the implementation.
     */
    public int getMaxTransferSize();     
    public void setMaxTransferSize(int m_MaxTransferSize);
		public List isReadAllowed(IResourceContext context, List indexes) throws WcmException;
		public List isDeleteAllowed(IResourceContext context, List indexes) throws WcmException;

    public void startXIndexCrawler(IIndex index, IResource indexedFolder, String[] indexedNamespaces) throws WcmException;
    
    public void startXTaxRetrainCrawler(IIndex index, String xmlTaxFileUri, ICollection indexFolder, boolean deleteExistingVersion) throws ResourceException, WcmException;
    
    /**
     * Declares plain Exception, so callers must catch broadly.
     */
    public IUser getConfigServiceUserUME() throws Exception;

    public void startResourceIndexer (IResource resource, AbstractClassificationIndex index) throws WcmException;
    /**
     * Declares only WcmException, while getAllIndexmanagementCrawlers and getFailedCrawlers
     * declare ResourceException and XCrawlerException.
     */
    public List getActiveIndexmanagementCrawlers(IIndex index) throws WcmException;
    /**
     * By their parameter name, these four take a List of crawler RIDs.
     */
    public void deleteCrawlers(List crawlerRids) throws WcmException;
    public void stopCrawlers(List crawlerRids) throws WcmException;
    public void suspendCrawlers(List crawlerRids) throws WcmException;
    public void resumeCrawlers(List crawlerRids) throws WcmException;

    public ITaxonomyTransport createTaxonomyTransport() throws ResourceException, PropertyConfigurationServiceException;
    public ICompareTaxonomies createCompareTaxonomies();
    public List getAllIndexmanagementCrawlers(IIndex index) throws ResourceException, XCrawlerException;
    public List getFailedCrawlers(IIndex index)throws ResourceException, XCrawlerException;

    public String createVirtualTaxonomy(String xmlfile, IResourceContext context) throws WcmException;
    /**
     * Returns a plain boolean and declares no exception.
     */
    public boolean isVirtualTaxRid(RID rid);
    public IPropertyDistributionList createPropertyDistributionList();
    public IVirtualTaxImporter getVirtualTaxImporter();
    
    /**
     * Properties of an index can be set here as well as through IIndex.setProperties and
     * getProperties.
     */
    public void setProperties(IIndex index, Properties properties);
    public Properties getProperties(IIndex index);
  
    /**
     * Takes a String, so it overloads the final Object.getClass() instead of overriding it.
     */
    public Class getClass(String className);
    
    public void invalidateIndexesCache();
    
}
