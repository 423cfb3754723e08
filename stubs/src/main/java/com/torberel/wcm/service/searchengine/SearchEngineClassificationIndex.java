// Stand-in for the external search engine behind the index management service (outside code not in
// this commit): a search and classification index kept on the in-memory SearchEngine. Training
// documents are examples of their taxonomy classes; a document is classified by the similarity of
// its terms to those of each class's examples; a class of a query-based taxonomy holds the
// documents its query finds. Clustering, class features and the engine's generic operations are
// not available.
package com.torberel.wcm.service.searchengine;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IDocClassificationMap;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IQBClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IQueryFolder;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchSession;
import com.torberel.wcm.service.indexmanagement.retrieval.search.SearchResultList;
import com.torberel.wcm.util.uri.RidList;
import com.torberel.wcm.service.indexmanagement.IIndexFolderList;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.IndexDoesNotExistOnServerException;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.AbstractClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationClass;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationResult;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SearchEngineClassificationIndex extends AbstractClassificationIndex implements IClassificationIndex, ISearchIndex, IQBClassificationIndex
{
    private static final Location log = Location.getLocation(SearchEngineClassificationIndex.class);

    public SearchEngineClassificationIndex(String indexId, String indexName, String indexGroup, IIndexFolderList indexFolders, String serviceId, String serviceUserId, Properties indexServiceProperties) throws WcmException
    {
        this(indexId, indexName, indexGroup, indexFolders, serviceId, null, serviceUserId, indexServiceProperties);
    }

    public SearchEngineClassificationIndex(String indexId, String indexName, String indexGroup, IIndexFolderList indexFolders, String serviceId, String crawlerProfileId, String serviceUserId, Properties indexServiceProperties) throws WcmException
    {
        super(indexId, indexName, indexGroup, indexFolders, serviceId, crawlerProfileId, serviceUserId, indexServiceProperties);
        SearchEngine.getInstance().createIndex(indexId);
    }

    private SearchEngine engine() throws WcmException
    {
        if (!SearchEngine.getInstance().exists(getIndexId()))
        {
            throw new IndexDoesNotExistOnServerException(getIndexId());
        }
        return SearchEngine.getInstance();
    }

    /** The index service user's context. */
    private static IResourceContext serviceContext() throws WcmException
    {
        return ((IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService")).getIndexServiceUserContext();
    }

    /**
     * Indexes the documents for the search if they are search relevant (they then belong to this
     * classification index); with a taxonomy and classes they become the training examples of
     * these classes.
     */
    protected void internalIndexDocuments(IResourceList resourceList, String taxonomyName, IRidList taxonomyClasses, IResourceEvent resourceEvent,
        boolean isSearchRelevant, boolean isReindexMode, boolean isIndexThrift) throws ResourceException, WcmException, IOException
    {
        SearchEngine engine = engine();
        for (int i = 0; i < resourceList.size(); i++)
        {
            IResource resource = resourceList.get(i);
            String text = isSearchRelevant ? SearchEngineIndex.put(getIndexId(), resource) : resource.getName() + " " + SearchEngineIndex.textOf(resource);
            if (isSearchRelevant)
                addResourceToClassificationIndex(resource.getRID(), serviceContext());
            // as the inbox filler of a new taxonomy: a document still to classify (no status, no class) waits in the inbox
            for (Iterator t = getTaxonomies().iterator(); isSearchRelevant && t.hasNext();)
            {
                String taxonomy = (String) t.next();
                if (getDocumentClassificationStatus(resource, taxonomy) == ClassificationStatus.TO_CLASSIFY)
                    setOnlyAppPropertyDocClassificationStatus(resource, taxonomy, ClassificationStatus.TO_CLASSIFY);
            }
            if (taxonomyName != null && taxonomyClasses != null)
            {
                List classes = new ArrayList();
                for (int c = 0; c < taxonomyClasses.size(); c++)
                    classes.add(taxonomyClasses.get(c).toString());
                engine.train(getIndexId(), taxonomyName, resource.getRID().toString(), text, classes);
            }
        }
    }

    /**
     * Takes the documents out of the search and out of this classification index; a training
     * document stays an example of its classes until its training classes change or the index is
     * cleared.
     */
    protected void internalDeindexDocuments(IRidList rids) throws ResourceException, WcmException
    {
        SearchEngine engine = engine();
        for (int i = 0; i < rids.size(); i++)
        {
            engine.remove(getIndexId(), rids.get(i).toString());
            removeResourceFromClassificationIndex(rids.get(i), serviceContext());
        }
    }

    protected Collection internalClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
    {
        SearchEngine engine = engine();
        List results = new ArrayList();
        for (int i = 0; i < resourceDocuments.size(); i++)
        {
            IResource resource = resourceDocuments.get(i);
            Map ranks = engine.classify(getIndexId(), taxonomyName, resource.getName() + " " + SearchEngineIndex.textOf(resource), threshold, maxResults);
            results.add(new Result(resource.getRID(), classes(ranks)));
        }
        return results;
    }

    /** taxonomy name -> Collection of IClassificationClass */
    protected Map internalClassifyDocuments(IResource resource, List taxonomies, float threshold, int maxResults) throws WcmException
    {
        SearchEngine engine = engine();
        String text = resource.getName() + " " + SearchEngineIndex.textOf(resource);
        Map result = new LinkedHashMap();
        for (Iterator it = taxonomies.iterator(); it.hasNext();)
        {
            String taxonomy = (String) it.next();
            result.put(taxonomy, classes(engine.classify(getIndexId(), taxonomy, text, threshold, maxResults)));
        }
        return result;
    }

    private static List classes(Map ranks)
    {
        List classes = new ArrayList();
        for (Iterator it = ranks.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            classes.add(new ResultClass(RID.getRID((String) e.getKey()), ((Float) e.getValue()).floatValue()));
        }
        return classes;
    }

    private static final class ResultClass implements IClassificationClass
    {
        private final RID rid;
        private final float rank;

        ResultClass(RID rid, float rank)
        {
            this.rid = rid;
            this.rank = rank;
        }

        public RID getResultClassRid()
        {
            return rid;
        }

        public URI getResultClass()
        {
            return new URI(rid.toString());
        }

        public float getRankValue()
        {
            return rank;
        }

        public String toString()
        {
            return rid + "=" + rank;
        }
    }

    private static final class Result implements IClassificationResult
    {
        private final RID rid;
        private final Collection classes;

        Result(RID rid, Collection classes)
        {
            this.rid = rid;
            this.classes = classes;
        }

        public URI getUri()
        {
            return new URI(rid.toString());
        }

        public RID getRid()
        {
            return rid;
        }

        public Collection getResults()
        {
            return classes;
        }
    }

    /** The document is indexed again, so its classification reaches the search index. */
    protected void indexDocumentClassification(IResource resource, IIndexService service)
    {
        try
        {
            service.getTaskQueueHandler().indexDocument(this, resource, null);
        }
        catch (WcmException x)
        {
            log.errorT("indexDocumentClassification()", "can't index " + resource + ": " + x.getMessage());
        }
    }

    /**
     * Fills a class of a query-based taxonomy from its query: the documents the query finds get
     * the class, those that had it and are no longer found lose it; recursive: its subclasses as
     * well. category is the class's constant id or its RID.
     */
    public void updateCategoryContents(String category, boolean recursive, IResourceContext context) throws WcmException
    {
        RID classRid = category.startsWith("/") ? RID.getRID(category) : getRIDFromConstantID(category);
        IQueryFolder folder = getQueryFolder(classRid);
        String taxonomy = classRid.getPath().substring(getSpecialFolderRID("", SpecialFolder.TAXONOMY).getPath().length()).split("/")[1];
        Set found = new HashSet();
        ISearchResultList hits = folder.isQueryDefined(context) ? folder.getQueryDocuments(context) : new SearchResultList();
        for (int i = 0; i < hits.size(); i++)
        {
            IResource document = hits.get(i).getResource();
            found.add(document.getRID());
            if (!document.isCollection())
                assign(document, taxonomy, classRid, true);
        }
        IRidList had = getClassDocumentRids(classRid, context);
        for (int i = 0; i < had.size(); i++)
        {
            IResource document = found.contains(had.get(i)) ? null : ResourceFactory.getInstance().getResource(had.get(i), context);
            if (document != null)
                assign(document, taxonomy, classRid, false);
        }
        folder.setDirty(false, context);
        IRidList subclasses = getAffectedCategories(folder, context);
        for (int i = 1; recursive && i < subclasses.size(); i++)
            updateCategoryContents(subclasses.get(i).toString(), false, context);
    }

    /** Gives the document the class of the taxonomy, or takes it away. */
    private void assign(IResource document, String taxonomy, RID classRid, boolean assigned) throws WcmException
    {
        IDocClassificationMap classification = getDocClassification(document);
        IRidList classes = classification.getClasses(taxonomy);
        if (assigned == classes.contains(classRid))
            return;
        if (assigned)
            classes.add(classRid);
        for (int i = classes.size() - 1; !assigned && i >= 0; i--)
        {
            if (classes.get(i).equals(classRid))
                classes.remove(i);
        }
        setDocClassification(classification, false, false);
    }

    /** The engine keeps nothing of a query folder: its query is kept with the folder. */
    public void deleteQueryFolderExternal(IQueryFolder queryFolder) throws WcmException
    {
    }

    /** The class is filled from the query at once. */
    public void setQueryFolderExternal(IQueryFolder queryFolder, IQueryEntryList query) throws WcmException
    {
        updateCategoryContents(queryFolder.getRID().toString(), false, serviceContext());
    }

    /** The engine keeps nothing of a query folder: its query is kept with the folder. */
    public void moveQueryFolderExternal(IQueryFolder queryFolder, RID destination) throws WcmException
    {
    }

    /** The documents this index's search finds for the folder's query. */
    public ISearchResultList getQueryDocuments(IQueryFolder queryFolder, IResourceContext context) throws WcmException
    {
        return getNewSearchIndexCollection().executeQuery(queryFolder.getQuery(context), context, 0);
    }

    public ISearchSession getQueryDocumentsPreview(IQueryFolder queryFolder, IResourceContext context) throws WcmException
    {
        return getNewSearchIndexCollection().executeQueryWithSession(queryFolder.getQuery(context), context);
    }

    /** The folder's class and its subclasses, whose contents follow its query. */
    public IRidList getAffectedCategories(IQueryFolder queryFolder, IResourceContext context) throws WcmException
    {
        IRidList categories = new RidList();
        categories.add(queryFolder.getRID());
        IResource folder = ResourceFactory.getInstance().getResource(queryFolder.getRID(), context);
        IResourceList children = folder == null ? new ResourceList() : ((ICollection) folder).getChildren(true, false, false);
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i).isCollection())
                categories.add(children.get(i).getRID());
        }
        return categories;
    }

    public void clear() throws WcmException
    {
        engine().clearIndex(getIndexId());
    }

    public void createIndexOnServer() throws WcmException
    {
        SearchEngine.getInstance().createIndex(getIndexId());
    }

    public void delete() throws WcmException
    {
        SearchEngine.getInstance().deleteIndex(getIndexId());
    }

    public void delete(IResourceContext context) throws WcmException
    {
        delete();
    }

    public void generate() throws WcmException
    {
        SearchEngine.getInstance().createIndex(getIndexId());
    }

    public void generate(IResourceContext context) throws WcmException
    {
        generate();
    }

    public List getServiceTypes()
    {
        return Collections.unmodifiableList(Arrays.asList(new String[] { "reindex", "deleteonserver" }));
    }

    public String getResourceInfo(IResource resource) throws ResourceException
    {
        try
        {
            return engine().contains(getIndexId(), resource.getRID().toString()) ? "indexed" : null;
        }
        catch (WcmException x)
        {
            throw new ResourceException(x.getMessage(), x);
        }
    }

    public ISearchIndexCollection getNewSearchIndexCollection() throws WcmException
    {
        SearchEngineIndexCollection collection = new SearchEngineIndexCollection(new ArrayList());
        collection.addIndex(this);
        return collection;
    }

    /** The values of the property in this index close to the given one, as terms. */
    public List getSimilarClasses(IPropertyName propName, String value, int maxResults) throws WcmException
    {
        return SearchEngineIndex.terms(engine().similarValues(getIndexId(), SearchEngine.propertyKey(propName), value, maxResults), value);
    }

    public Collection getClassFeatures(Collection docIdList, String taxonomyName, int resultCount) throws WcmException
    {
        throw new NotSupportedException("class features are not available in this engine");
    }

    public Collection getClassFeatures(IRidList docRidList, String taxonomyName, int resultCount) throws WcmException
    {
        throw new NotSupportedException("class features are not available in this engine");
    }

    public Collection clusterDocuments(IResourceList docList, int numberOfClusters) throws WcmException
    {
        throw new NotSupportedException("clustering is not available in this engine");
    }

    public IClassificationIndexCollection getNewClassificationIndexCollection() throws ResourceException
    {
        throw new NotSupportedException("classification index collections are not available in this engine");
    }

    public Map doGeneric(String operation, Map param) throws WcmException
    {
        throw new NotSupportedException("generic operation " + operation + " is not available in this engine");
    }

    public void queueTaxonomyTrainingCrawler(String taxonomyName, ICollection trainingDocCollection, boolean includeSubfolders) throws WcmException
    {
        throw new NotSupportedException("the training crawler is not available");
    }

    public void createTaxonomyHierarchyByCopiing(String srcTaxonomyName, ICollection destClassificationIndexId) throws WcmException
    {
        throw new NotSupportedException("copying taxonomies is not available");
    }

    public void updateSearchCategoryAttributes(IResourceList cmList, IResourceList targetList, String taxonomyName, RID categoryRid) throws WcmException
    {
        throw new NotSupportedException("category attributes are not available in this engine");
    }
}
