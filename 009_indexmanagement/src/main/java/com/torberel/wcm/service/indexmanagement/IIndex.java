package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.scheduler.ISchedulerTimeTable;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This interface represents an index. It provides means to create indexes.
 */
public interface IIndex
{

    /**
     * Unlike most getters here, this declares WcmException, so callers that merge maps across
     * indexes must handle a failure for each index.
     */
    public IPropertyMap getIndexedProperties() throws WcmException;

    /**
     * AbstractIndexCollection.getIndex matches this value with equals, so it must be non-null
     * there, and only the first index with a given id is found.
     */
    public String getIndexId();

    public String getIndexName();

    public void addFolderUri(URI m_folderUri);

    public IUriList getFolderUris();

    public IIndexFolderList getIndexFolders();

    /**
     * AbstractIndexCollection reads this from one index and caches the single value for the whole
     * collection.
     */
    public String getServiceId();

    public String getIndexGroup();

    public List getServiceTypes();

    public List getServiceTypes(Locale locale);

    public String getCrawlerProfileId();

    public void removeAllFolderUris();

    public void removeFolderUri(URI uri);

    public void setIndexName(String value);

    public void setIndexGroup(String value);
    
    /**
     * Unlike setIndexName and setIndexGroup, this setter declares WcmException, so a profile
     * change can fail.
     */
    public void setCrawlerProfileId(String profileId) throws WcmException;

    /**
     * This method indexes a collection of documents.
     *
     * @param documents is the collection of documents
     */
    public void indexDocuments(IResourceList documents) throws ResourceException, WcmException, IOException;


    /**
     * This method indexes a collection of documents. IT is executed during on resourceAdded, ..., events
     *
     * @param documents IResourceList contains IResources that have to be indexed.
     * @param event IResourceEvent is the original resource event, that caused this method to be invoked.
     */
    public void indexDocuments(IResourceList documents, IResourceEvent event) throws ResourceException, WcmException, IOException;

    /**
     * This method indexes a document.
     *
     * @param document IResource is the document
     */
    public void indexDocument(IResource document) throws ResourceException, WcmException, IOException;

     /**
     * This method indexes a document. IT is executed during on resourceAdded, ..., events
     *
     * @param document IResource that has to be indexed.
     * @param event IResourceEvent is the original resource event, that caused this method to be invoked.
     */
    public void indexDocument(IResource document, IResourceEvent event) throws ResourceException, WcmException, IOException;
    

    /**
     * This method removes a collection of documents.
     *
     * @param documents IResourceList consists of IResource's to remove.
     * @exception WcmException
     * @exception ResourceException
     */
    public void deindexDocuments(IResourceList documents) throws WcmException, ResourceException;

    /**
     * This method removes a collection of documents.
     *
     * @param documentRids List of URI's to remove.
     */
    public void deindexDocuments(IUriList documentRids) throws WcmException, ResourceException;

    /**
     * This method removes a collection of documents.
     *
     * @param documentRids List of RID's to remove.
     */
    public void deindexDocuments(IRidList documentRids) throws WcmException, ResourceException;

    /**
     * This method removes a document.
     *
     * @param document IResource is the document to remove.
     */
    public void deindexDocument(IResource document) throws WcmException, ResourceException;

    /**
     * This method removes a document.
     *
     * @param documentUri URI to the document
     */
    public void deindexDocument(URI documentUri) throws WcmException, ResourceException;

    /**
     * This method removes a document.
     *
     * @param documentRid RID is the document to remove.
     */
    public void deindexDocument(RID documentRid) throws WcmException, ResourceException ;


    /**
     * deletes the local instance of the index.
     *
     * It does not touch the physical index, but you need it if you want to delete the index from the system (IndexService.deleteIndex)
     */
    public void delete() throws WcmException;

    /**
     * like delete, only that connection parameters are transferred extra.
     */
    public void delete(IResourceContext context) throws WcmException;

    /**
     * clears the server for this index.
     */
    public void clear() throws WcmException;


    /** deletes the document storage on server side
     * e.g. removes all tables and directories related to the index
    */
    public void deleteOnServer() throws WcmException;

    /**
     * generates the document storage on server side
     */
    public void createIndexOnServer() throws WcmException;

    /**
     * inits the index
     */
    public void init(Properties properties);

    /**
     * sets the index properties
     */
    public void setProperties(Properties properties);

    /**
     *
     * @return the index properties
     */
    public Properties getProperties();

    /**
     * checks if the supplied index properties are ok or not
     */
    public void checkProperties(Properties properties) throws WcmException;


    /**
     * starts a crawler which indexes all content under the indexed folders
     * @throws WcmException
     */
    public void generate() throws WcmException;

    /**
     *
     * @param context IResourceContext of the user
     * @throws WcmException
     */
    public void generate(IResourceContext context) throws WcmException;

    /**
     * reindexes the index = deletes all content from index and start crawler to reindex
     *
     * @throws WcmException
     */
    public void reindex() throws WcmException;

    /**
     * reindexes the index = deletes all content from index and start crawler to reindex
     *
     * @param withDispatch boolean, if true, then only one crawler should run in the whole cluster
     * @throws WcmException
     */
    public void reindex(boolean withDispatch) throws WcmException;

    /**
     * reindexes the index without clearing it.
     *
     * @throws WcmException
     */
    public void deltaReindex() throws WcmException;
    /**
     * Callers check isSupported on the returned set before using an optional feature.
     */
    public ISupportedOptionSet getSupportedOptions();

    public List getLanguagesOfIndexedDocuments() throws WcmException;

    /**
     * Takes a document RID. Per IIndexFolder, the returned folder carries the settings that are
     * reused for every unit below it.
     */
    public IIndexFolder getIndexFolderForDocument(RID rid);

    public String getResourceInfo(IResource resourceRid) throws ResourceException;
    
    public void setSchedulerTimeTable(ISchedulerTimeTable timeTablicBean) throws WcmException;
    
    public ISchedulerTimeTable getSchedulerTimeTable() throws WcmException;

    /**
     * AbstractIndexCollection drops any index that returns false here, both in its constructor and
     * in addIndex.
     */
    public boolean isActive();

    public boolean setActive(boolean active) throws WcmException;
    
    public void setActiveDuringStartup(boolean active) throws WcmException;
    
    public void setInactiveIndexHasChanged() throws WcmException, ResourceException;
    
    public RID getRID() throws WcmException;
    
    /**
     * Sets the state and the crawler count in one call. setIndexingState changes the state alone.
     */
    public void setStateAndNumberOfCrawler(AbstractIndex.IndexingState state, int nofTasks) throws WcmException;
    
    public void setIndexingState(AbstractIndex.IndexingState state) throws WcmException;

    public AbstractIndex.IndexingState getIndexingState() throws WcmException;
    
    
    /**
     * Returns an int, while setStateAndNumberOfCrawler takes the count as nofTasks.
     */
    public int reduceNumberOfCrawler() throws WcmException;
    
    public boolean typeShouldBeIndexed(IResource resourceRid);
    
    /**
     * getWhatToIndexString and setWhatToIndex exchange the same setting as a string.
     */
    public String getWhatToIndexString();

    public void setWhatToIndex(String whatToIndexString);
    /**
     *  Returns if the index is configured to index all links.
     *
     * @return  true if all links should be indexed, otherwise false.
     */
    public boolean indexInternalLinks();

    /**
     * Returns a list with urls of indexes that have similar classes for the given property name.
     *
     * @param name - property name of the search (must be a class property)
     * @param classID - id of the classification to be searched for
     * @param minNumberFound - minimal number of similar classes that should be found
     * @return - List of IIndex / AbstractClassificationIndex URLs with similar classes.
     * Only the part behind the base URL is returned
     */
    public List getSimilarClasses(IPropertyName name, String classID, int minNumberFound) throws WcmException;


    /**
     * Three overloads: this one takes an IProperty, the next takes a reindex flag, and the third
     * returns a List.
     */
    public void changeIndexedDocumentProperties(RID rid, IPropertyMap newProps, IPropertyMap deletedProps, IPropertyNameList securityPropNames, IProperty changeProperty) throws WcmException;
    public void changeIndexedDocumentProperties(RID rid, IPropertyMap newProps, IPropertyMap deletedProps, IPropertyNameList securityPropNames, boolean reindex) throws WcmException;
    /**
     * Declares only NotSupportedException, so an implementation can refuse this variant outright.
     */
    public List changeIndexedDocumentProperties(RID rid, IPropertyMap newProps, IPropertyMap deletedProps, IPropertyMap propsValue2removeForRelationDelete) throws NotSupportedException;
    /**
     * Removes documents selected by query entries rather than by resource, URI or RID.
     */
    public void deindex(IQueryEntryList docsToDeindex) throws WcmException;
}
