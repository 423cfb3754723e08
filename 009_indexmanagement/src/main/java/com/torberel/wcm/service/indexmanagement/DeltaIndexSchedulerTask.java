/*
 * Runs a scheduled delta indexing. It fetches the index management service from the service
 * factory, finds the index named by the entry's "indexid", and then either delta-reindexes the
 * whole index or queues a delta crawl for the one folder whose RID the entry names. An unknown
 * index or folder ends the run with a WcmException.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.scheduler.ISchedulerEntry;
import com.torberel.wcm.service.scheduler.ISchedulerTask;
import com.torberel.wcm.util.uri.RID;

/**
 * The scheduled delta indexing of an index (scheduler entry properties "indexid" and
 * "indexfolderrid"; the folder "_empty_folder_set_" stands for all folders of the index).
 */
public class DeltaIndexSchedulerTask implements ISchedulerTask
{
  private static final String PROP_INDEX_ID = "indexid";
  private static final String PROP_INDEX_FOLDER_RID = "indexfolderrid";
  private static final String ALL_FOLDERS = "_empty_folder_set_";

  public void run(ISchedulerEntry entry) throws WcmException
  {
    IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    String indexId = entry.getProperties().getProperty(PROP_INDEX_ID);
    IIndex index = indexService.getIndex(indexId);
    if (index == null)
    {
      throw new WcmException("DeltaIndexSchedulerTask: no index " + indexId);
    }
    // Without the folder property the whole index is delta-reindexed.
    String folderRid = entry.getProperties().getProperty(PROP_INDEX_FOLDER_RID, ALL_FOLDERS);
    if (ALL_FOLDERS.equals(folderRid))
    {
      index.deltaReindex();
    }
    else
    {
      // The folder is looked up by the RID parsed from the property, so the property has to hold
      // the folder's RID as a string.
      IIndexFolder folder = index.getIndexFolders().get(RID.getRID(folderRid));
      if (folder == null)
      {
        throw new WcmException("DeltaIndexSchedulerTask: index " + indexId + " has no folder " + folderRid);
      }
      indexService.queueDeltaIndexCrawler(folder);
    }
  }
}
