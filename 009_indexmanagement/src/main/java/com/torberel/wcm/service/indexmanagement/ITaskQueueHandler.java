/*
 * Contract for handing index work (crawls for indexing, delta indexing, deindexing and taxonomy
 * training, plus single-document indexing, reindexing and category updates) to an implementation.
 * Every operation declares WcmException as its only checked failure.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndex;
import com.torberel.wcm.service.taskqueue.ITask;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

/*
 * This class handles the queue access for the indexmanagement to the taskqeue service: it
 * puts tasks to the taskqueue or executes them directly if no taskqueueService is available,
 * it dispatches tasks to crawler instead of only executing them (html side) 
 */
public interface ITaskQueueHandler
{
    /**
     * Takes a resource event together with the start folder RID; startDeltaCrawler below takes the
     * folder without an event.
     */
    public void startIndexCrawler(IIndex index, RID startFolder, IResourceEvent resourceEvent) throws WcmException;
    
    public void startDeltaCrawler(IIndex index, RID startFolder) throws WcmException;

    /**
     * Training and hierarchy copying address the taxonomy by name and an ICollection start folder
     * instead of an index and a RID, and use an IClassificationIndex.
     */
    public void startTrainingCrawler(String taxName, ICollection startFolder, IClassificationIndex classificationIndex, boolean isImportedTax) throws WcmException;

    public void createTaxonomyHierarchyByCopiing (String taxName, ICollection startFolder, IClassificationIndex classificationIndex) throws WcmException;

    public void startDeindexCrawler(IIndex index, RID startFolderRid) throws WcmException;
    
    /**
     * Extends the two-argument form with an event, a start and an end RID, and a sysDB string.
     */
    public void startDeindexCrawler(IIndex index, RID startFolderRid, IResourceEvent resourceEvent, RID startRid, RID endRid, String sysDB) throws WcmException;

    public void indexDocument(IIndex index, IResource resource, IResourceEvent resourceEvent) throws WcmException;

    /**
     * The dispatch flag mirrors IIndex.reindex(boolean), which documents it as limiting the
     * cluster to a single crawler.
     */
    public void reindex(IIndex index, boolean dispatch) throws WcmException;

    public void reindexWithoutClear(IIndex index) throws WcmException;
    
    public void deltaReindex(IIndex index) throws WcmException;

    public void deindexDocuments(IIndex index, IRidList rids, boolean withDispatch) throws WcmException;

    public void updateCategoryContents(String directCategoryValue, boolean recalculateWeight, IIndex index, IResourceContext context, boolean isProric) throws WcmException;
    
    /**
     * Accepts a task typed as an ITask from the task queue service package.
     */
    public void executeTask(ITask task) throws WcmException;
    
}
