// Stand-in for the external search engine behind the index management service (outside code not in
// this commit): an index kept on the in-memory SearchEngine. Indexing reads a resource's name, its
// text content (text/*, XML) and its property values, and takes the properties the index's query
// extender provides; the index service creates it by this class name.
package com.torberel.wcm.service.searchengine;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyIterator;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.IIndexFolderList;
import com.torberel.wcm.service.indexmanagement.IndexDoesNotExistOnServerException;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ITextminingTerm;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SearchEngineIndex extends AbstractIndex implements ISearchIndex
{
    private static final Location log = Location.getLocation(SearchEngineIndex.class);

    /** The form of dates in attribute queries. */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public SearchEngineIndex(String indexId, String indexName, String indexGroup, IIndexFolderList indexFolders, String serviceId, String serviceUserId, Properties indexServiceProperties) throws WcmException
    {
        this(indexId, indexName, indexGroup, indexFolders, serviceId, null, serviceUserId, indexServiceProperties);
    }

    public SearchEngineIndex(String indexId, String indexName, String indexGroup, IIndexFolderList indexFolders, String serviceId, String crawlerProfileId, String serviceUserId, Properties indexServiceProperties) throws WcmException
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

    protected void internalIndexDocuments(IResourceList resources, IResourceEvent resourceEvent) throws ResourceException, WcmException, IOException
    {
        engine();
        for (int i = 0; i < resources.size(); i++)
        {
            put(getIndexId(), resources.get(i));
        }
    }

    /**
     * Puts the resource (name, text content, property values and the properties the index's query
     * extender provides for it) in the engine's index; returns its text.
     */
    static String put(String indexId, IResource resource) throws WcmException
    {
        StringBuffer text = new StringBuffer(resource.getName());
        if (!resource.isCollection())
        {
            text.append(' ').append(textOf(resource));
        }
        Map properties = values(resource.getProperties());
        IIndex index = ((IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService")).getIndex(indexId);
        if (index instanceof AbstractIndex)
            properties.putAll(values(((AbstractIndex) index).getQueryExtender().provideProperties(resource)));
        SearchEngine.getInstance().put(indexId, resource.getRID().toString(), text.toString(), properties);
        return text.toString();
    }

    /** "namespace:name" -> List of String values of the properties (dates in DATE_FORMAT). */
    static Map values(IPropertyMap map) throws ResourceException
    {
        Map properties = new HashMap();
        for (IPropertyIterator it = map == null ? null : map.iterator(); it != null && it.hasNext();)
        {
            IProperty p = it.next();
            List values = new ArrayList();
            List raw = p.isMultivalued() ? p.getValues() : java.util.Collections.singletonList(PropertyType.DATE.equals(p.getType()) ? (Object) p.getDateValue() : p.getValueAsString());
            for (int v = 0; v < raw.size(); v++)
            {
                Object value = raw.get(v);
                // dates are compared in the form of the queries
                values.add(value instanceof java.util.Date ? new java.text.SimpleDateFormat(DATE_FORMAT).format((java.util.Date) value) : String.valueOf(value));
            }
            properties.put(SearchEngine.propertyKey(p.getPropertyName()), values);
        }
        return properties;
    }

    /** The values of the property in this index close to the given one, as terms (weight 1 for the same value). */
    public List getSimilarClasses(IPropertyName propName, String value, int maxResults) throws WcmException
    {
        return terms(engine().similarValues(getIndexId(), SearchEngine.propertyKey(propName), value, maxResults), value);
    }

    static List terms(List values, String value)
    {
        List terms = new ArrayList();
        for (int i = 0; i < values.size(); i++)
        {
            final String term = (String) values.get(i);
            final float weight = 1.0f / (1 + SearchEngine.editDistance(term.toLowerCase(), value.toLowerCase()));
            terms.add(new ITextminingTerm()
            {
                public String getTerm()
                {
                    return term;
                }

                public float getWeight()
                {
                    return weight;
                }
            });
        }
        return terms;
    }

    /**
     * Changes the indexed properties of the document: adds the values of addProperties, removes
     * those of deleteProperties and all values of the properties named in deleteValues.
     */
    public void changeIndexedDocumentProperties(RID rid, IPropertyMap addProperties, IPropertyMap deleteProperties, IPropertyNameList deleteValues, boolean testQueue) throws WcmException
    {
        checkIndexIsActive();
        List deleteAll = new ArrayList();
        for (int i = 0; deleteValues != null && i < deleteValues.size(); i++)
            deleteAll.add(SearchEngine.propertyKey(deleteValues.get(i)));
        if (!engine().changeProperties(getIndexId(), rid.toString(), values(addProperties), values(deleteProperties), deleteAll))
            throw new WcmException("document " + rid + " is not in index " + getIndexId());
    }

    /** The text content of a text or XML resource, else "". */
    static String textOf(IResource resource)
    {
        try
        {
            IContent content = resource.getContent();
            if (content == null)
                return "";
            String type = content.getContentType();
            if (type != null && !type.startsWith("text/") && type.indexOf("xml") == -1)
                return "";
            InputStream in = content.getInputStream();
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                String encoding = content.getEncoding();
                return out.toString(encoding == null ? "UTF-8" : encoding).replaceAll("<[^>]*>", " ");
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception x)
        {
            log.warningT("textOf()", "no text of " + resource + ": " + x.getMessage());
            return "";
        }
    }

    protected void internalDeindexDocuments(IRidList rids) throws ResourceException, WcmException
    {
        SearchEngine engine = engine();
        for (int i = 0; i < rids.size(); i++)
        {
            engine.remove(getIndexId(), rids.get(i).toString());
        }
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

    /** "indexed" if the resource is in the index, else null. */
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
}
