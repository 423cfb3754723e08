package com.torberel.wcm.service.indexmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.security.api.UMFactory;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.service.indexmanagement.helperclasses.IndexCreationHelper;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IFederatedSearch;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.util.jdbc.connectionpool.InMemoryPools;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index management service from the registry: an index over a repository folder is created
 * (through IndexCreationHelper), the folder is crawled and its documents indexed, and a search by
 * term finds them; deindexing a document takes it out of the hits.
 */
public class IndexmanagementServiceTest
{
    private static IResourceContext context;
    private static ICollection folder;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // configuration and repository in fresh folders
        InMemoryPools.setUp();
        if (System.getProperty("wcm.repository.root") == null)
        {
            System.setProperty("wcm.repository.root", Files.createTempDirectory("wcm-repository").toString());
        }
        context = ResourceContext.getInstance(UMFactory.getUserFactory().getUserByLogonID("administrator"), Locale.ENGLISH, true);
        ICollection documents = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID("/documents"), context);
        folder = documents.createCollection("indexed" + System.nanoTime(), null);
        create(folder, "apples.txt", "Apples and pears grow in the orchard.");
        create(folder, "boats.txt", "Boats sail on the lake; apples float.");
        create(folder.createCollection("sub", null), "cars.txt", "Cars drive on the road.");
    }

    private static IResource create(ICollection in, String name, String text) throws Exception
    {
        byte[] data = text.getBytes("UTF-8");
        return in.createResource(name, null, new Content(new ByteArrayInputStream(data), "text/plain", data.length));
    }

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
        IIndex index = IndexCreationHelper.createTrexSearchIndex(id, "Test index", null, null, null, sources);

        IIndexService service = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        assertSame(index, service.getIndex(id));
        assertEquals("Test index", index.getIndexName());
        assertEquals(1, index.getIndexFolders().size());
        assertSame(index, service.getIndexForResource(folder.getRID().add("sub/cars.txt"), null));

        ISearchResultList hits = search(index, "Apples");
        assertEquals(2, hits.size());
        // "apples" is a larger part of the shorter text
        assertEquals("apples.txt", hits.get(0).getResource().getName());
        assertEquals(1, search(index, "road").size());

        index.deindexDocument(folder.getRID().add("apples.txt"));
        hits = search(index, "apples");
        assertEquals(1, hits.size());
        assertEquals("boats.txt", hits.get(0).getResource().getName());

        // the index is kept in the configuration: read again, it has its folder
        service.invalidateIndexesCache();
        IIndex reread = service.getIndex(id);
        assertNotNull(reread);
        assertEquals("Test index", reread.getIndexName());
        assertEquals(folder.getRID(), reread.getIndexFolders().get(0).getRID());

        service.deleteIndex(reread);
        assertNull(service.getIndex(id));
    }
}
