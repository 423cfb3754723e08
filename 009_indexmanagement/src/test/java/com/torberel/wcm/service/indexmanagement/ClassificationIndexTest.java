/*
 * Exercises classification indexes end to end against a temporary repository. Each test builds an
 * index through IndexCreationHelper, trains classes by indexing or classifying documents, and
 * checks one of these behaviours: classification results, the inbox, taxonomy removal, retraining
 * or query-based classes. It then deletes the index through the index management service. The
 * class-level setup fills the static context and folder once, and every helper and test relies on
 * that having run first. Index ids and folder names end in System.nanoTime(), so runs sharing one
 * repository do not collide. Asynchronous work is awaited by polling every 100 ms, at most 100
 * times.
 */
package com.torberel.wcm.service.indexmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.security.api.UMFactory;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.helperclasses.IndexCreationHelper;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.AbstractClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationClass;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationResult;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.TaxonomyType;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.QueryEntryList;
import com.torberel.wcm.util.jdbc.connectionpool.InMemoryPools;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A search and classification index: two classes of a taxonomy are trained with documents, and a
 * new document is classified into the class whose examples it resembles.
 */
public class ClassificationIndexTest
{
    /**
     * Administrator context passed to every repository and index call; set once in setUp and
     * shared by all tests.
     */
    private static IResourceContext context;
    /**
     * Per-run folder under /documents that the two-argument create puts its documents in.
     */
    private static ICollection folder;

    /**
     * Runs once before any test: the in-memory pools are set up first, then the repository root,
     * and only after both does it do the user and resource lookups.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        InMemoryPools.setUp();
        // A root given from outside is kept; otherwise a new temporary directory is used, so each
        // run starts from an empty repository.
        if (System.getProperty("wcm.repository.root") == null)
        {
            System.setProperty("wcm.repository.root", Files.createTempDirectory("wcm-repository").toString());
        }
        // Logs on as the administrator user with the English locale; this is the context handed to
        // each later getResource, index and property call.
        context = ResourceContext.getInstance(UMFactory.getUserFactory().getUserByLogonID("administrator"), Locale.ENGLISH, true);
        ICollection documents = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID("/documents"), context);
        folder = documents.createCollection("classified" + System.nanoTime(), null);
    }

    /**
     * Puts the document in the shared per-run folder, so setUp must have run.
     */
    private static IResource create(String name, String text) throws Exception
    {
        return create(folder, name, text);
    }

    private static IResource create(ICollection in, String name, String text) throws Exception
    {
        // Encodes the text as UTF-8 and passes the byte count, not the character count, as the
        // content length, so the two agree even for non-ASCII text.
        byte[] data = text.getBytes("UTF-8");
        return in.createResource(name, null, new Content(new ByteArrayInputStream(data), "text/plain", data.length));
    }

    /**
     * Wraps the given resources, in argument order, in the ResourceList the index methods take; no
     * arguments give an empty list.
     */
    private static ResourceList list(IResource... resources)
    {
        ResourceList list = new ResourceList();
        for (int i = 0; i < resources.length; i++)
            list.add(resources[i]);
        return list;
    }

    /**
     * A taxonomy is added, a document's classification is stored (through the URI mapper and the
     * application properties) and read back, and classifying it no longer offers that class.
     */
    @Test
    public void storeClassificationAndLeaveAssignedClassOut() throws Exception
    {
        // Unique index id; it is also a segment of the taxonomy RID built below.
        String id = "cs" + System.nanoTime();
        IClassificationIndex index = (IClassificationIndex) IndexCreationHelper.createTrexSearchAndClassificationIndex(id, "Stored", null, null, null, null);
        String taxonomy = "kinds";
        index.addTaxonomy(taxonomy);
        assertTrue(index.getTaxonomies().contains(taxonomy));
        // The taxonomy folder is the taxonomy RM prefix followed by the index id and the taxonomy
        // name, e.g. prefix/cs123/kinds.
        RID taxonomyRid = RID.getRID(index.getTaxonomyRmPrefix()).add(id).add(taxonomy);
        // a class is a folder of the taxonomy
        RID birds = ((ICollection) ResourceFactory.getInstance().getResource(taxonomyRid, context)).createCollection("birds", null).getRID();
        // A one-element class list, the form indexDocuments takes for the classes a training
        // document belongs to.
        RidList birdClass = new RidList();
        birdClass.add(birds);
        index.indexDocuments(list(create("b1.txt", "sparrows and robins sing")), taxonomy, birdClass, true);

        IResource doc = create("garden.txt", "robins sing in the garden");
        // Threshold 0.0 and at most 5 classes; with birds the only trained class, the first class
        // of the single result must be birds.
        assertEquals(birds, ((IClassificationClass) ((IClassificationResult) index.classifyDocuments(list(doc), taxonomy, 0.0f, 5).iterator().next()).getResults().iterator().next()).getResultClassRid());

        // Taxonomy name mapped to its list of class RIDs, the shape setDocumentClassification
        // expects.
        Map classification = new HashMap();
        classification.put(taxonomy, birdClass);
        index.setDocumentClassification(doc, classification);
        assertEquals(birds, index.getDocClassification(doc).getClasses(taxonomy).get(0));
        // the class the document has is not offered again
        assertTrue(((IClassificationResult) index.classifyDocuments(list(doc), taxonomy, 0.0f, 5).iterator().next()).getResults().isEmpty());

        ((IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService")).deleteIndex(index);
    }

    @Test
    public void trainTwoClassesAndClassify() throws Exception
    {
        // Unlike the first test, the class RIDs here are only built from the taxonomy RID; no
        // class folders are created.
        String id = "cl" + System.nanoTime();
        IClassificationIndex index = (IClassificationIndex) IndexCreationHelper.createTrexSearchAndClassificationIndex(id, "Topics", null, null, null, null);
        String taxonomy = "topics";
        RID taxonomyRid = RID.getRID(index.getTaxonomyRmPrefix()).add(id).add(taxonomy);
        RID fruit = taxonomyRid.add("fruit");
        RID vehicles = taxonomyRid.add("vehicles");

        RidList fruitClass = new RidList();
        fruitClass.add(fruit);
        RidList vehicleClass = new RidList();
        vehicleClass.add(vehicles);
        // Each class gets two training documents; the final true is passed the same way in every
        // training call.
        index.indexDocuments(list(create("f1.txt", "apples pears cherries grow in the orchard"), create("f2.txt", "ripe apples and plums")), taxonomy, fruitClass, true);
        index.indexDocuments(list(create("v1.txt", "cars and trucks drive on the road"), create("v2.txt", "a truck with four wheels and an engine")), taxonomy, vehicleClass, true);

        // One document to classify gives exactly one result.
        Collection results = index.classifyDocuments(list(create("new.txt", "the orchard has apples")), taxonomy, 0.0f, 5);
        assertEquals(1, results.size());
        IClassificationResult result = (IClassificationResult) results.iterator().next();
        // The result names the classified document by its RID inside the shared folder.
        assertEquals(folder.getRID().add("new.txt"), result.getRid());
        List classes = new java.util.ArrayList(result.getResults());
        // best first: the fruit class; the vehicles share only "the" and "txt"
        assertEquals(2, classes.size());
        assertEquals(fruit, ((IClassificationClass) classes.get(0)).getResultClassRid());
        assertEquals(vehicles, ((IClassificationClass) classes.get(1)).getResultClassRid());
        // The fruit rank must exceed twice the vehicles rank: 0.6 against 0.2 passes, 0.5 against
        // 0.3 fails.
        assertTrue(((IClassificationClass) classes.get(0)).getRankValue() > 2 * ((IClassificationClass) classes.get(1)).getRankValue());

        IIndexService service = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        service.deleteIndex(index);
    }

    /** Waits up to 10 s until the taxonomy's inbox holds the number of documents. */
    private static void awaitInbox(AbstractClassificationIndex index, String taxonomy, int size) throws Exception
    {
        // Stops as soon as the inbox size matches, otherwise after about 10 s; the assert after
        // the loop then reports the last size seen.
        for (int i = 0; i < 100 && index.getDocumentsToClassify(taxonomy, context).size() != size; i++)
            Thread.sleep(100);
        assertEquals(size, index.getDocumentsToClassify(taxonomy, context).size());
    }

    /** A class folder of the taxonomy; the document becomes its training document. */
    private static RID trainClass(AbstractClassificationIndex index, String taxonomy, String name, IResource document) throws Exception
    {
        // The class folder is created under the taxonomy's TAXONOMY special folder, which exists
        // here because each caller has already called addTaxonomy.
        RID cls = ((ICollection) ResourceFactory.getInstance().getResource(index.getSpecialFolderRID(taxonomy, SpecialFolder.TAXONOMY), context))
            .createCollection(name, null).getRID();
        RidList classes = new RidList();
        classes.add(cls);
        Map classification = new HashMap();
        classification.put(taxonomy, classes);
        // Storing the document's classification into the new class is what makes it this class's
        // training document.
        index.setDocumentClassification(document, classification);
        return cls;
    }

    /**
     * A classification index over a folder: its documents wait in the inbox of a new taxonomy, as
     * does a document crawled in later; two classes are trained, and the automatic classification
     * gives the on-topic documents their best class and empties the inbox.
     */
    @Test
    public void autoClassifyInbox() throws Exception
    {
        // A fresh subfolder, so the inbox sees only the documents created in this test.
        ICollection docs = folder.createCollection("inbox" + System.nanoTime(), null);
        IResource fruitDoc = create(docs, "f.txt", "apples pears and plums from the orchard");
        IResource carDoc = create(docs, "c.txt", "cars and trucks on the road");
        IResource newDoc = create(docs, "n.txt", "ripe apples in the orchard");
        // The index's only source folder is docs, so a crawl sees just these documents.
        AbstractClassificationIndex index = (AbstractClassificationIndex) IndexCreationHelper.createTrexClassificationIndex("ac" + System.nanoTime(), "Auto", null, null, null, list(docs));
        index.addTaxonomy("topics");
        awaitInbox(index, "topics", 3);
        // A new taxonomy starts with a level-1 threshold of 0.9.
        assertEquals(0.9f, index.getTaxonomyClassificationThreshold("topics", "ThresholdLevel1"), 0.0f);
        RID fruit = trainClass(index, "topics", "fruit", fruitDoc);
        trainClass(index, "topics", "cars", carDoc);
        // Before any automatic classification, getBestClasses already ranks fruit first for
        // newDoc.
        assertEquals(fruit, ((IClassificationClass) ((IClassificationResult) index.getBestClasses(list(newDoc), "topics").iterator().next()).getResults().iterator().next()).getResultClassRid());
        IResource lateDoc = create(docs, "l.txt", "plums and pears from the orchard");
        // Recrawls the index's single folder to pick up lateDoc; the inbox then holds 3 - 2
        // trained + 1 new = 2 documents.
        service().queueIndexCrawler(index.getIndexFolders().get(0));
        awaitInbox(index, "topics", 2);

        // Classifies newDoc and lateDoc; the wait for size 0 confirms the inbox was emptied before
        // their classes are checked.
        index.autoClassifyDocs("topics", context);
        awaitInbox(index, "topics", 0);
        assertEquals(fruit, index.getDocClassification(newDoc).getClasses("topics").get(0));
        assertEquals(fruit, index.getDocClassification(lateDoc).getClasses("topics").get(0));
        service().deleteIndex(index);
    }

    /**
     * Removing a taxonomy deletes its class property from the documents, also from one classified
     * without a status of its own (it came into the folder after the inbox was filled).
     */
    @Test
    public void removeTaxonomyDeletesClassesOfDocumentWithoutStatus() throws Exception
    {
        ICollection docs = folder.createCollection("remove" + System.nanoTime(), null);
        AbstractClassificationIndex index = (AbstractClassificationIndex) IndexCreationHelper.createTrexClassificationIndex("rm" + System.nanoTime(), "Remove", null, null, null, list(docs));
        index.addTaxonomy("topics");
        // Created after addTaxonomy, which is the order the test is about.
        IResource doc = create(docs, "d.txt", "apples from the orchard");
        trainClass(index, "topics", "fruit", doc);
        // The stored classification is read back as an application property of the document
        // through its repository's AppPropertiesRepositoryService.
        IApplicationProperties appProperties = (IApplicationProperties) ResourceFactory.getInstance().getServiceFactory().getRepositoryService(doc.getRepositoryManager(), "AppPropertiesRepositoryService");
        // The property carries the taxonomy's name in the tax namespace.
        IPropertyName topics = PropertyName.getPN("http://torberel.com/xmlns/cm:tax", "topics");
        assertNotNull(appProperties.getProperty(topics, doc.getRID(), context));

        index.removeTaxonomy("topics");
        // Removal takes effect later, so the property is polled for up to about 10 s.
        for (int i = 0; i < 100 && appProperties.getProperty(topics, doc.getRID(), context) != null; i++)
            Thread.sleep(100);
        assertNull(appProperties.getProperty(topics, doc.getRID(), context));
        service().deleteIndex(index);
    }

    /** Reindexing a classification index retrains its taxonomy from the training folder. */
    @Test
    public void reindexRetrainsFromTrainingFolder() throws Exception
    {
        ICollection training = folder.createCollection("training" + System.nanoTime(), null);
        IResource fruitDoc = create(training, "f.txt", "apples pears and plums from the orchard");
        AbstractClassificationIndex index = (AbstractClassificationIndex) IndexCreationHelper.createTrexClassificationIndex("rt" + System.nanoTime(), "Retrain", null, null, null, list(training));
        index.addTaxonomy("topics");
        RID fruit = trainClass(index, "topics", "fruit", fruitDoc);
        // Names the training folder the reindex retrains the taxonomy from.
        index.setTaxonomyTrainingRid("topics", training.getRID());

        index.reindex();
        // Created in the shared folder under a unique name, outside the index's source folder.
        IResource newDoc = create(folder, "r" + System.nanoTime() + ".txt", "apples from the orchard");
        assertEquals(fruit, ((IClassificationClass) ((IClassificationResult) index.classifyDocuments(list(newDoc), "topics").iterator().next()).getResults().iterator().next()).getResultClassRid());
        service().deleteIndex(index);
    }

    /**
     * The class of a query-based taxonomy holds the documents its query finds; the task queue
     * handler updates it with a document indexed later.
     */
    @Test
    public void queryBasedClassFilledFromQuery() throws Exception
    {
        ICollection docs = folder.createCollection("query" + System.nanoTime(), null);
        IResource appleDoc = create(docs, "a.txt", "apples from the orchard");
        create(docs, "c.txt", "cars on the road");
        AbstractClassificationIndex index = (AbstractClassificationIndex) IndexCreationHelper.createTrexClassificationIndex("qb" + System.nanoTime(), "Query", null, null, null, list(docs));
        index.addTaxonomy("queries");
        // The type is set before the apples class folder is created.
        index.setTaxonomyType("queries", TaxonomyType.QUERY_BASED);
        RID apples = ((ICollection) ResourceFactory.getInstance().getResource(index.getSpecialFolderRID("queries", SpecialFolder.TAXONOMY), context))
            .createCollection("apples", null).getRID();
        QueryEntryList query = new QueryEntryList();
        // Exact term query for apples; of the two documents only a.txt matches at first.
        query.addTermQuery("apples", IQueryEntry.ACTION_EXACT);
        // Attaches the query to the class folder; the class's documents are then read through
        // getClassDocumentRids.
        index.getQueryFolder(apples).setQuery(query, context);

        IRidList found = index.getClassDocumentRids(apples, context);
        assertEquals(1, found.size());
        assertEquals(appleDoc.getRID(), found.get(0));
        // b.txt is indexed directly through the task queue handler instead of by a crawl, and the
        // class contents are then updated, taking the count from 1 to 2.
        service().getTaskQueueHandler().indexDocument(index, create(docs, "b.txt", "baked apples"), null);
        service().getTaskQueueHandler().updateCategoryContents(apples.toString(), false, index, context, false);
        assertEquals(2, index.getClassDocumentRids(apples, context).size());
        service().deleteIndex(index);
    }

    /**
     * Looks the index management service up in the registry on each call.
     */
    private static IIndexService service() throws Exception
    {
        return (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    }
}
