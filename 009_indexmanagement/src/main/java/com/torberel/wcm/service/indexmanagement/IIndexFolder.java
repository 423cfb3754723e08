package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.scheduler.ISchedulerTimeTable;
import com.torberel.wcm.util.uri.RID;

import java.util.Date;

/**
 * This object represents an index folder. It handles the informations concerning
 * indexing of sub-folders.
 * In detail the folder (resource) with its (sub)-content is seen as one block.
 * Specific related informations (like schedules) are stored in the index folder object
 * and only re-used for every (sub)-unit.
 */
public interface IIndexFolder
{

    /**
     * gets the folders relative id
     * @return RID
     */
    public RID getRID();

    /**
     * gets the IndexId
     * @return String
     */
    public String getIndexId();

    /**
     * gets the crawler profile id
     * @return String
     */
    public String getCrawlerProfileId();
    /**
     * getCrawlerProfileId may report a value that is not set on this folder itself;
     * isCrawlerProfileIDInherited tells which.
     */
    public void setCrawlerProfileId(String crawlerProfile) throws WcmException;

    /**
     * gets the crawler start rid
     * @return RID
     */
    public RID getCrawlerStartRid();
    
    /**
     * Like the other setters that change crawling configuration, this declares WcmException.
     */
    public void setCrawlerStartRid(RID crawlerRid) throws WcmException;

    /**
     * returns the scheduler time table
     * @return ISchedulerTimeTable
     */
    public ISchedulerTimeTable getSchedulerTimeTable();
    
    /**
     * Sets the folder's local time table. setNewGlobalSchedulerTimeTable sets the global one, and
     * isNewLocalTimeTableSet and isNewGlobalTimeTableSet report which one was set.
     */
    public void setSchedulerTimeTable(ISchedulerTimeTable time) throws WcmException;

    /**
     * Sets the new global time table.
     *
     */
    public void setNewGlobalSchedulerTimeTable(ISchedulerTimeTable time) throws WcmException;
    
    

    /**
    * check for equality with the given IndexFolder
    * @param indexFolder
    * @return boolean equality
    */
    public boolean equals(IIndexFolder indexFolder);

    /**
    * Was the last index crawl successful ?
    * @return boolean : true is success
    */
    public boolean isIndexedSuccessfully();

    /**
    * remember if the last index crawl was successfull
    * @param value
    * @throws WcmException
    */
    public void setIndexedSuccessfully(boolean value) throws WcmException;

    /**
    * remember the date of the last index crawl
    * @return date of last crawl
    * @throws WcmException
    */
    public Date getLastIndexed() throws WcmException;

    /**
    * remember the date of the last crawl
     * @param value
     * @throws WcmException
    */
    public void setLastIndexed(Date value) throws WcmException;
    
    
    /**
     * Declares WcmException, while getCrawlerProfileId declares none.
     */
    public boolean isCrawlerProfileIDInherited() throws WcmException;

    /**
    * is the new global time table set ?
     * @return true/false
    */
    public boolean isNewGlobalTimeTableSet();

    /**
    * is the new local time table set ?
     * @return true/false
    */
    public boolean isNewLocalTimeTableSet();
    
    /**
     * IIndexService builds these two ids with createSchedulerEntryId and
     * createIndexSchedulerEntryId, both from a schedule id and the crawler start RID.
     */
    public String getSchedulerEntryId();
    public String getSchedulerIndexEntryId();
    /**
     * Unlike the time table setters, these setters declare no checked exception.
     */
    public void setSchedulerEntryId(String id);
    public void setSchedulerIndexEntryId(String id);
    
    
    
    
}
