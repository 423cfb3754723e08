/*
 * Tests the index management service against a temporary repository that holds three text
 * documents, two in a folder and one in its sub folder, all created once before the tests run. The
 * main test creates a search index over that folder and searches it with query lists from the
 * federated search instance, run on index collections. It then deindexes a document, reindexes and
 * filters by attributes. It also changes indexed properties and checks that the index and its
 * folder state survive a cache invalidation. Further tests cover an index id that is rejected and
 * the query extender and security manager hooks named in the index properties.
 */
package com.torberel.wcm.service.indexmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.api.UMFactory;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.MutablePropertyMap;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.PropertyNameList;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.service.indexmanagement.helperclasses.IndexCreationHelper;
import com.torberel.wcm.service.indexmanagement.retrieval.search.DefaultQueryExtender;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IFederatedSearch;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.QueryEntryList;
import com.torberel.wcm.util.jdbc.connectionpool.InMemoryPools;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index management service from the registry: an index over a repository folder is created
 * (through IndexCreationHelper), the folder is crawled and its documents indexed, and a search by
 * term finds them; deindexing a document takes it out of the hits.
 */
public class IndexmanagementServiceTest
{
    /**
     * Administrator context shared by the setup and every search.
     */
    private static IResourceContext context;
    /**
     * Indexed folder, named with System.nanoTime() so reruns in one repository start fresh.
     */
    private static ICollection folder;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // configuration and repository in fresh folders
        InMemoryPools.setUp();
        // A root given from outside is kept; otherwise each run uses a new temporary directory.
        if (System.getProperty("wcm.repository.root") == null)
        {
            System.setProperty("wcm.repository.root", Files.createTempDirectory("wcm-repository").toString());
        }
        context = ResourceContext.getInstance(UMFactory.getUserFactory().getUserByLogonID("administrator"), Locale.ENGLISH, true);
        ICollection documents = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID("/documents"), context);
        folder = documents.createCollection("indexed" + System.nanoTime(), null);
        // "apples" is in apples.txt and boats.txt, "road" only in cars.txt, and "the" in all
        // three, which is what the hit counts below depend on.
        create(folder, "apples.txt", "Apples and pears grow in the orchard.");
        create(folder, "boats.txt", "Boats sail on the lake; apples float.");
        create(folder.createCollection("sub", null), "cars.txt", "Cars drive on the road.");
    }

    private static IResource create(ICollection in, String name, String text) throws Exception
    {
        byte[] data = text.getBytes("UTF-8");
        return in.createResource(name, null, new Content(new ByteArrayInputStream(data), "text/plain", data.length));
    }

    /**
     * Builds a fresh one-term exact query and runs it on a new collection of the index, returning
     * at most 10 hits.
     */
    private static ISearchResultList search(IIndex index, String term) throws Exception
    {
        IIndexService service = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        IQueryEntryList query = ((IFederatedSearch) service.getObjectInstance("federatedSearchInstance")).getNewQueryEntryList();
        query.addTermQuery(term, IQueryEntry.ACTION_EXACT);
        ISearchIndexCollection collection = ((ISearchIndex) index).getNewSearchIndexCollection();
        return collection.executeQuery(query, context, 10);
    }

    @Test
    public void createIndexOverFolderIndexAndSearch() throws Exception
    {
        String id = "test" + System.nanoTime();
        ResourceList sources = new ResourceList();
        sources.add(folder);
        // The searches that follow rely on the folder's documents being indexed once this call
        // returns.
        IIndex index = IndexCreationHelper.createTrexSearchIndex(id, "Test index", null, null, null, sources);

        IIndexService service = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        assertSame(index, service.getIndex(id));
        assertEquals("Test index", index.getIndexName());
        assertEquals(1, index.getIndexFolders().size());
        // cars.txt lies two levels below folder in sub, yet it still resolves to this index.
        assertSame(index, service.getIndexForResource(folder.getRID().add("sub/cars.txt"), null));

        // Searched with a capital, while later searches use "apples"; both find the same two
        // documents.
        ISearchResultList hits = search(index, "Apples");
        assertEquals(2, hits.size());
        // "apples" is a larger part of the shorter text
        assertEquals("apples.txt", hits.get(0).getResource().getName());
        assertEquals(1, search(index, "road").size());

        // Takes only apples.txt out of the hits; the document stays in the repository, so the
        // reindex below finds it again.
        index.deindexDocument(folder.getRID().add("apples.txt"));
        hits = search(index, "apples");
        assertEquals(1, hits.size());
        assertEquals("boats.txt", hits.get(0).getResource().getName());

        // a reindex clears the index and crawls its folder again
        index.reindex();
        assertEquals(2, search(index, "apples").size());
        assertEquals(1, search(index, "road").size());

        // an attribute condition on the last modification (dates in the form of the queries)
        IQueryEntryList recent = ((IFederatedSearch) service.getObjectInstance("federatedSearchInstance")).getNewQueryEntryList();
        recent.addTermQuery("boats", IQueryEntry.ACTION_EXACT);
        recent.addAndOperator();
        // Tomorrow, 24 h from now, in the yyyy-MM-dd HH:mm:ss form; boats.txt was last modified
        // before that.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        recent.addAttributeQuery(PropertyName.createLastModified(), tomorrow, IQueryEntry.ACTION_LESS_OR_EQUAL);
        ISearchIndexCollection collection = ((ISearchIndex) index).getNewSearchIndexCollection();
        // boats AND last modified <= tomorrow gives 1 hit.
        assertEquals(1, collection.executeQuery(recent, context, 10).size());
        // Entry 0 is the term, 1 the AND operator and 2 the attribute condition; turning it into
        // >= tomorrow leaves no hit.
        recent.get(2).setTermAction(IQueryEntry.ACTION_GREATER_OR_EQUAL);
        assertEquals(0, collection.executeQuery(recent, context, 10).size());

        // an indexed property is changed on the index only
        IPropertyName color = PropertyName.getPN("urn:test", "color");
        MutablePropertyMap add = new MutablePropertyMap();
        add.put(new Property(color, "red"));
        RID boats = folder.getRID().add("boats.txt");
        // Only the map of properties to add is given, so color=red is added to boats.txt's index
        // entry.
        index.changeIndexedDocumentProperties(boats, add, null, null, true);
        IQueryEntryList red = ((IFederatedSearch) service.getObjectInstance("federatedSearchInstance")).getNewQueryEntryList();
        red.addAttributeQuery(color, "red", IQueryEntry.ACTION_EXACT);
        assertEquals(boats, collection.executeQuery(red, context, 10).get(0).getResource().getRID());
        // similar values of the property, as the portal connector asks for them
        assertEquals(java.util.Arrays.asList(new String[] { "red" }), PortalServiceConnector.getSimilarClasses(id, "{urn:test}color", "rad", 5));
        PropertyNameList names = new PropertyNameList();
        names.add(color);
        // The same call with a list of names removes color, and the red query then finds nothing.
        index.changeIndexedDocumentProperties(boats, null, null, names, true);
        assertEquals(0, collection.executeQuery(red, context, 10).size());
        // a property the meta model ships for indexing, as the portal connector sets it
        PortalServiceConnector.indexProperty(boats.toString(), id, "{http://torberel.com/xmlns/cm}logicalOrPhysical", Arrays.asList(new String[] { "physical" }), null, null, null);
        IQueryEntryList physical = ((IFederatedSearch) service.getObjectInstance("federatedSearchInstance")).getNewQueryEntryList();
        physical.addAttributeQuery(PropertyName.getPN("http://torberel.com/xmlns/cm", "logicalOrPhysical"), "physical", IQueryEntry.ACTION_EXACT);
        assertEquals(boats, collection.executeQuery(physical, context, 10).get(0).getResource().getRID());

        // the folder keeps the end of its last crawl and whether it succeeded
        Date lastIndexed = index.getIndexFolders().get(0).getLastIndexed();
        assertNotNull(lastIndexed);
        // Set to false, so the reread below shows that the flag is stored and not just held in
        // memory.
        index.getIndexFolders().get(0).setIndexedSuccessfully(false);

        // the index is kept in the configuration: read again, it has its folder
        service.invalidateIndexesCache();
        IIndex reread = service.getIndex(id);
        assertNotNull(reread);
        assertEquals("Test index", reread.getIndexName());
        assertEquals(folder.getRID(), reread.getIndexFolders().get(0).getRID());
        assertEquals(lastIndexed, reread.getIndexFolders().get(0).getLastIndexed());
        assertFalse(reread.getIndexFolders().get(0).isIndexedSuccessfully());

        service.deleteIndex(reread);
        // After the delete the id no longer resolves to any index.
        assertNull(service.getIndex(id));
    }

    /** An index that can't be saved (no id) is not kept either. */
    @Test
    public void indexThatCannotBeSavedIsNotListed() throws Exception
    {
        IIndexService service = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        try
        {
            // An empty id must be refused with a WcmException, and the lookup after the catch
            // shows nothing was kept under it.
            service.createIndex("", "trexSearch", null, null);
            fail("an index without id was saved");
        }
        catch (WcmException expected)
        {
        }
        assertNull(service.getIndex(""));
    }

    /** Provides the kind of each document (boats are private) and searches only the public ones. */
    public static class PublicOnly extends DefaultQueryExtender
    {
        public PublicOnly(AbstractIndex index)
        {
            super(index);
        }

        /**
         * Gives each document a kind in urn:test: boats.txt is private because its name starts
         * with boats, apples.txt and cars.txt are public.
         */
        public IPropertyMap provideProperties(IResource resource) throws WcmException
        {
            MutablePropertyMap kind = new MutablePropertyMap();
            kind.put(new Property(PropertyName.getPN("urn:test", "kind"), resource.getName().startsWith("boats") ? "private" : "public"));
            return kind;
        }

        /**
         * Ignores the incoming query and returns the single condition kind = public.
         */
        public IQueryEntryList buildAdditionalQuery(IQueryEntryList qList, IResourceContext context) throws WcmException
        {
            IQueryEntryList kind = new QueryEntryList();
            kind.addAttributeQuery(PropertyName.getPN("urn:test", "kind"), "public", IQueryEntry.ACTION_EXACT);
            return kind;
        }
    }

    /** Lets no one see apples. */
    public static class NoApples extends DefaultIMSecurityManager
    {
        public NoApples(AbstractIndex index)
        {
            super(index);
        }

        /**
         * Keeps the RIDs in their order, except any whose last name segment is apples.txt,
         * whatever folder it lies in.
         */
        public IRidList checkRids(IRidList ridList, IResourceContext context)
        {
            IRidList kept = new RidList();
            for (int i = 0; i < ridList.size(); i++)
            {
                if (!"apples.txt".equals(ridList.get(i).name().toString()))
                    kept.add(ridList.get(i));
            }
            return kept;
        }
    }

    @Test
    public void queryExtenderAndSecurityManagerOfTheIndexPropertiesChangeTheHits() throws Exception
    {
        String id = "hooks" + System.nanoTime();
        Properties properties = new Properties();
        // Both hooks are given as fully qualified class names under the keys queryExtender and
        // hiddenIndexSecurity.
        properties.setProperty("queryExtender", PublicOnly.class.getName());
        properties.setProperty("hiddenIndexSecurity", NoApples.class.getName());
        ResourceList sources = new ResourceList();
        sources.add(folder);
        IIndex index = IndexCreationHelper.createTrexSearchIndex(id, "Hooks", null, properties, null, sources);
        assertEquals(properties, index.getProperties());

        // "the" is in all three documents
        ISearchResultList hits = search(index, "the");
        assertEquals(1, hits.size());
        assertEquals("cars.txt", hits.get(0).getResource().getName());
    }
}
