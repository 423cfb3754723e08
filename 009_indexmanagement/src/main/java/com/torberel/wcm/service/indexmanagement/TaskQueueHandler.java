package com.torberel.wcm.service.indexmanagement;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IQBClassificationIndex;
import com.torberel.wcm.service.taskqueue.ITask;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

import java.io.IOException;
import java.util.Date;

/**
 * Puts tasks to the task queue or executes them directly if no task queue service is available.
 * This runtime has no task queue service, so every task runs at once on the caller's thread: a
 * crawler walks the folder with the index service user and indexes (or deindexes) what it finds.
 */
public class TaskQueueHandler implements ITaskQueueHandler
{
    private static final Location log = Location.getLocation(TaskQueueHandler.class);

    private final IIndexService indexService;

    public TaskQueueHandler(IIndexService indexService)
    {
        this.indexService = indexService;
    }

    /** The resources at or below the RID that the index takes; empty if there is no resource. */
    private IResourceList crawl(IIndex index, RID start) throws WcmException
    {
        IResourceContext context = indexService.getIndexServiceUserContext();
        IResourceList found = new ResourceList();
        IResource resource = ResourceFactory.getInstance().getResource(start, context);
        if (resource == null)
        {
            return found;
        }
        if (index.typeShouldBeIndexed(resource))
        {
            found.add(resource);
        }
        if (resource.isCollection())
        {
            IResourceList children = ((ICollection) resource).getChildren(true, false, false);
            for (int i = 0; i < children.size(); i++)
            {
                if (index.typeShouldBeIndexed(children.get(i)))
                {
                    found.add(children.get(i));
                }
            }
        }
        return found;
    }

    /** A crawl of a whole index folder records on the folder when it ended and whether it succeeded. */
    public void startIndexCrawler(IIndex index, RID startFolder, IResourceEvent resourceEvent) throws WcmException
    {
        IIndexFolder folder = index.getIndexFolders().get(startFolder);
        boolean indexed = false;
        try
        {
            IResourceList resources = crawl(index, startFolder);
            log.infoT("startIndexCrawler()", "index " + index.getIndexId() + ": " + resources.size() + " resources below " + startFolder);
            index.indexDocuments(resources, resourceEvent);
            indexed = true;
        }
        catch (IOException x)
        {
            throw new WcmException("indexing " + startFolder + " failed: " + x.getMessage(), x);
        }
        finally
        {
            if (folder != null)
            {
                folder.setIndexedSuccessfully(indexed);
                folder.setLastIndexed(new Date());
            }
        }
    }

    /** There is no record of what changed, so a delta crawl indexes everything again. */
    public void startDeltaCrawler(IIndex index, RID startFolder) throws WcmException
    {
        startIndexCrawler(index, startFolder, null);
    }

    public void startTrainingCrawler(String taxName, ICollection startFolder, IClassificationIndex classificationIndex, boolean isImportedTax) throws WcmException
    {
        throw new NotSupportedException("training crawler not available");
    }

    public void createTaxonomyHierarchyByCopiing(String taxName, ICollection startFolder, IClassificationIndex classificationIndex) throws WcmException
    {
        throw new NotSupportedException("taxonomy copy crawler not available");
    }

    public void startDeindexCrawler(IIndex index, RID startFolderRid) throws WcmException
    {
        IResourceList resources = crawl(index, startFolderRid);
        IRidList rids = new RidList();
        for (int i = 0; i < resources.size(); i++)
        {
            rids.add(resources.get(i).getRID());
        }
        if (rids.size() > 0)
        {
            index.deindexDocuments(rids);
        }
    }

    public void startDeindexCrawler(IIndex index, RID startFolderRid, IResourceEvent resourceEvent, RID startRid, RID endRid, String sysDB) throws WcmException
    {
        startDeindexCrawler(index, startRid != null ? startRid : startFolderRid);
    }

    public void indexDocument(IIndex index, IResource resource, IResourceEvent resourceEvent) throws WcmException
    {
        try
        {
            index.indexDocument(resource, resourceEvent);
        }
        catch (IOException x)
        {
            throw new WcmException("indexing " + resource.getRID() + " failed: " + x.getMessage(), x);
        }
    }

    /** The index's Reindexer crawls its folders and retrains a classification index's taxonomies. */
    public void reindex(IIndex index, boolean dispatch) throws WcmException
    {
        ((AbstractIndex) index).new Reindexer(dispatch).run();
    }

    public void reindexWithoutClear(IIndex index) throws WcmException
    {
        ((AbstractIndex) index).new ReindexerWithoutClear().run();
    }

    public void deltaReindex(IIndex index) throws WcmException
    {
        // a copy: a crawl's end replaces its folder in the index's list
        for (IIndexFolderIterator it = new IndexFolderList((IndexFolderList) index.getIndexFolders(), index.getIndexId()).listIterator(); it.hasNext();)
        {
            startDeltaCrawler(index, it.next().getRID());
        }
    }

    public void deindexDocuments(IIndex index, IRidList rids, boolean withDispatch) throws WcmException
    {
        index.deindexDocuments(rids);
    }

    public void updateCategoryContents(String directCategoryValue, boolean recalculateWeight, IIndex index, IResourceContext context, boolean isProric) throws WcmException
    {
        ((IQBClassificationIndex) index).updateCategoryContents(directCategoryValue, recalculateWeight, context);
    }

    public void executeTask(ITask task) throws WcmException
    {
        task.execute();
    }
}
