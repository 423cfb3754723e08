package com.torberel.wcm.service.indexmanagement;

import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.scheduler.ISchedulerTimeTable;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uuid.UUID;

import java.util.Date;

/**
 * Index folder class.
 */
public final class IndexFolder implements IIndexFolder
{
  private static Location log =  Location.getLocation(IndexFolder.class.getName());
   
  private RID    m_rid                = null;
  private String m_indexId            = null;
  private String m_crawlerProfileId   = null;
  private RID    m_crawlerStartRid    = null;

  private ISchedulerTimeTable m_schedulerTimeTable = null;
  private boolean m_isIndexedSuccessfully = true;
  private Date    m_lastIndexed           = null;
  
  /**
   * At most one of these flags is true. setSchedulerTimeTable sets m_newLocal and
   * setNewGlobalSchedulerTimeTable sets m_newGlobal, each clearing the other. Both start false.
   */
  private boolean m_newGlobal = false;
  private boolean m_newLocal = false;
  
  /**
   * Every instance gets fresh random ids here. The nine-argument constructor overwrites them; the
   * other constructors keep them.
   */
  private String m_schedulerEntryId = new UUID().toString();
  private String m_schedulerIndexEntryId = new UUID().toString();
  		
  /**
   * Creates a new index folder.
   * 
   * @param indexId               ID of the index.
   * @param indexFolderRid        RID of a folder that contains resources to index.
   * @param crawlerProfileId      Specifies a crawler profile.
   * @param crawlerStartRid       Specifies a (usually the same) folder that is used as the starting point for the filesystem crawler.
   * @param scheduleTimeTable     Scheduler time table for this entry
   * @param isIndexedSuccessfully Flag that specifies whether indexing of this folder was successful.
   * @param lastIndexedDate       Date of the last index; null if not indexed.
   * @param schedulerEntryId      Used by IndexTask in case of errors to change entry data without changing the entries ID.
   * @param schedulerIndexEntryId Same as schedulerEntryId, but for the Update Index Entry.
   * @throws WcmException         Used to wrap errors.   
   */
  public IndexFolder(String indexId, 
		  			 RID indexFolderRid, 
		  			 String crawlerProfileId, 
		  			 RID crawlerStartRid, 
		  			 ISchedulerTimeTable scheduleTimeTable,
		  			 boolean isIndexedSuccessfully,
		  			 Date lastIndexedDate,
		  			 String schedulerEntryId,
		  			 String schedulerIndexEntryId) throws WcmException 
  {
    // this(...) must come first, so the ids from the field initializers are replaced only
    // afterwards. Any value, including null, is taken as given.
    this(indexId, indexFolderRid, crawlerProfileId, crawlerStartRid, scheduleTimeTable, isIndexedSuccessfully, lastIndexedDate);
    m_schedulerEntryId = schedulerEntryId;
    m_schedulerIndexEntryId = schedulerIndexEntryId;
  }  
  
  /**
   * Creates a new index folder.
   * 
   * @param indexId    ID of the index.
   * @param indexFolderRid RID of a folder that contains resources to index.
   * @throws WcmException Used to wrap errors.   
   */
  public IndexFolder(String indexId, RID indexFolderRid) throws WcmException 
  {
    // A null crawler profile means the index's profile is used. The folder starts as successfully
    // indexed and has no last-indexed date.
    this(indexId, indexFolderRid, null, null, null, true, null); 
  }
  
  /**
   * Creates a new index folder.
   * 
   * @param indexId    ID of the index.
   * @param indexFolderRid RID of a folder that contains resources to index.
   * @param crawlerProfileId Specifies a crawler profile.
   * @throws WcmException Used to wrap errors.   
   */
  public IndexFolder(String indexId, RID indexFolderRid, String crawlerProfileId) throws WcmException 
  {
    this(indexId, indexFolderRid, crawlerProfileId, null, null, true, null); 
  }
 
  /**
   * Creates a new index folder.
   * 
   * @param indexId    ID of the index.
   * @param indexFolderRid RID of a folder that contains resources to index.
   * @param crawlerProfileId Specifies a crawler profile.
   * @param crawlerStartRid Specifies a (usually the same) folder that is used as the starting 
   *        point for the filesystem crawler.
   * @throws WcmException Used to wrap errors.   
   */
  public IndexFolder(String indexId, RID indexFolderRid, String crawlerProfileId, RID crawlerStartRid) throws WcmException 
  {
    this(indexId, indexFolderRid, crawlerProfileId, crawlerStartRid, null, true, null);
  }
  
  /**
   * Creates a new index folder.
   * 
   * @param indexId               ID of the index.
   * @param indexFolderRid        RID of a folder that contains resources to index.
   * @param crawlerProfileId      Specifies a crawler profile.
   * @param crawlerStartRid       Specifies a (usually the same) folder that is used as the starting point for the filesystem crawler.
   * @param scheduleTimeTable     Scheduler time table for this entry
   * @param isIndexedSuccessfully Flag that specifies whether indexing of this folder was successful.
   * @throws WcmException         Used to wrap errors.   
   */
  public IndexFolder(String indexId, 
		  			 RID indexFolderRid, 
		  			 String crawlerProfileId, 
		  			 RID crawlerStartRid, 
		  			 ISchedulerTimeTable scheduleTimeTable,
		  			 boolean isIndexedSuccessfully) throws WcmException 
  {
    this(indexId, indexFolderRid, crawlerProfileId, crawlerStartRid, scheduleTimeTable, isIndexedSuccessfully, null);
  }

  /**
   * Creates a new index folder.
   * 
   * @param indexId               ID of the index.
   * @param indexFolderRid        RID of a folder that contains resources to index.
   * @param crawlerProfileId      Specifies a crawler profile.
   * @param crawlerStartRid       Specifies a (usually the same) folder that is used as the starting point for the filesystem crawler.
   * @param scheduleTimeTable     Scheduler time table for this entry
   * @param isIndexedSuccessfully Flag that specifies whether indexing of this folder was successful.
   * @param lastIndexedDate       Date of the last index; null if not indexed.
   * @throws WcmException         Used to wrap errors.   
   */
  public IndexFolder(String indexId, 
                     RID indexFolderRid, 
                     String crawlerProfileId, 
                     RID crawlerStartRid, 
                     ISchedulerTimeTable scheduleTimeTable,
                     boolean isIndexedSuccessfully,
                     Date lastIndexedDate
                     ) throws WcmException 
  {
    super();

    // Both ids are required, because equals and hashCode call methods on them without null checks.
    if (indexId == null)
    {
      throw new WcmException("No indexId provided.");
    }
    if (indexFolderRid == null)
    {
      throw new WcmException("No resource ID provided.");
    }

    m_indexId          = indexId;
    m_rid              = indexFolderRid;
    m_crawlerProfileId = crawlerProfileId; // null means the crawler profile of the index is used.
    m_crawlerStartRid  = crawlerStartRid;
    // The table is stored through copy(), as in the setters and the getter. Null stays null and
    // means no folder-specific table.
    if (scheduleTimeTable != null) {
      m_schedulerTimeTable = scheduleTimeTable.copy();
    }
    else {
      m_schedulerTimeTable = null;
    }
    m_isIndexedSuccessfully = isIndexedSuccessfully;
    m_lastIndexed = lastIndexedDate;
  }

  /**
   * Set the (usually same as indexFolderRid) folder that the filesystem 
   * crawler should use as its starting point. Note: Only needed for the FileSystem Crawler.
   * 
   * @param crawlerStartRid Handle to a resource where to crawler should 
   * (physically) start its crawling.
   * @throws WcmException Used to wrap errors.
   */
  public void setCrawlerStartRid(RID crawlerStartRid) throws WcmException 
  {
	// The read-only check runs before the field changes, so in read-only mode the folder is left
	// as it was and WcmReadOnlyException is thrown. The other setters follow the same order:
	// check, then change, then write back.
	try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
	catch (ReadOnlyException e)
	{
	  if( log.beInfo() )
	  {
		  log.infoT(this.getClass().getCanonicalName() + ": setCrawlerStartRid(RID crawlerStartRid): " + "ReadOnly ON");
	  }
	  throw new WcmReadOnlyException("Read Only Mode Activated", e);
	}

	m_crawlerStartRid = crawlerStartRid;
    updateIndex(); 
  }
  
  /**
   * Change the crawlerProfileId and propagate the change to the index.
   * 
   * @param crawlerProfileId Specifies the crawler profile.
   * @throws WcmException Used to wrap errors. 
   */
  public void setCrawlerProfileId(String crawlerProfileId) throws WcmException 
  {
	  try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
	  catch (ReadOnlyException e)
	  {
		  if( log.beInfo() )
		  {
			  log.infoT(this.getClass().getCanonicalName() + ": setCrawlerProfileId(String crawlerProfileId): " + "ReadOnly ON");
		  }
		  throw new WcmReadOnlyException("Read Only Mode Activated", e);
	  }

	  m_crawlerProfileId = crawlerProfileId; // null means usage of crawler profile of corresponding index
	  updateIndex();
  }
  
  // Updates the Index in the IndexManagementService
  private synchronized void updateIndex() throws WcmException 
  {
	try
    {
	  try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
	  catch (ReadOnlyException e)
	  {
		  if( log.beInfo() )
		  {
			  log.infoT(this.getClass().getCanonicalName() + ": updateIndex(): " + "ReadOnly ON");
		  }
		  throw new WcmReadOnlyException("Read Only Mode Activated", e);
	  }

	  // Write-back happens only when the index already lists a folder equal to this one, meaning
	  // same RID and index id. Otherwise the change stays in this object alone.
	  IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
      IIndex index = indexService.getIndex(getIndexId());
      IIndexFolder indexFolder = null;
      if(index.getIndexFolders().contains(this))
	  {
          // The stored entry may be a different object that only equals this one. It is swapped
          // for this instance so the index holds the changed fields.
          indexFolder = index.getIndexFolders().get(getRID());
          
          // Remove and add run under the list's own lock, so code that also locks the list never
          // sees the entry missing. Remove must come before add, because the old and new entries
          // are equal.
          synchronized (index.getIndexFolders()) {
            index.getIndexFolders().remove(indexFolder);
            index.getIndexFolders().add(this);    
        }

        indexService.updateIndex(index);
      }
	  
    }
	catch (ResourceException e)
	{
		// A ResourceException from the lookup or the update is rethrown wrapped in a WcmException.
		throw new WcmException(e);
    }
  }
  /**
   * Returns the RID of a folder that contains resources to index. 
   * 
   * @return the folder RID
   */
  public RID getRID() 
  {
    return m_rid;
  }

  /**
   * Returns the id of the index that this folder belongs to.
   * 
   * @return the index id
   */
  public String getIndexId()
  {
    return m_indexId;
  }

  /**
   * Returns the crawler profile ID used in this index folder. 
   * First checks if an own profile was set and if not the one
   * of the index is used. Might return null if the index ID does not exist anymore.
   * 
   * @return a String that contains the ID of a crawler profile
   */
  public String getCrawlerProfileId() 
  {
    String crawlerProfileId = null;
    
    
    // An own profile wins. Otherwise the index's profile is looked up on each call; if that lookup
    // fails, the error is only logged and null is returned.
    if(m_crawlerProfileId == null){
    	IIndex index = null;
    	try{
    		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
      	    index = indexService.getIndex(getIndexId());
    	}
    	catch (WcmException e)
    	{
    		log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
    	}
    
      if(index != null){
      	crawlerProfileId = index.getCrawlerProfileId();
      } 	
    }	
    else{
    	crawlerProfileId = m_crawlerProfileId;
    }  	  
    
    return crawlerProfileId;
  }

  /**
   * Returns a crawler start folder for the filesystem crawler.
   * 
   * @return the physical resource RID that is used as a starting point of the crawler that 
   * travels throughout the filesystem.
   */
  public RID getCrawlerStartRid()
  {
    return m_crawlerStartRid;
  }

  /**
   * Returns a copy of the specific TimeTable that is used for the folder, 
   * or null if none is set.
   *
   * @return ISchedulerTimeTable A copy of the scheduler time table (schedule time) that is 
   * currently assigned to this index folder.
   */
  public ISchedulerTimeTable getSchedulerTimeTable()
  {
    if (m_schedulerTimeTable != null)
      return m_schedulerTimeTable.copy();
    else 
      return null;
  }
  
  /**
   * Changes the specific TimeTable that is used for the folder, marks it as a new local
   * time table and updates the index.
   *
   * @param schedulerTimeTable Scheduler time table that should be assigned to
   * this index folder.
   * @throws WcmException Used to wrap errors.   
   */
  public void setSchedulerTimeTable(ISchedulerTimeTable schedulerTimeTable) throws WcmException 
  {
	  
	  

	try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
	catch (ReadOnlyException e)
	{
	  if( log.beInfo() )
	  {
		  log.infoT(this.getClass().getCanonicalName() + ": setSchedulerTimeTable" + "(ISchedulerTimeTable schedulerTimeTable): " + "ReadOnly ON");
	  }
	  throw new WcmReadOnlyException("Read Only Mode Activated", e);
	}


    //Let's make sure the scheduler time table stays the same, even if value "schedule Name" changes!
    if (schedulerTimeTable != null) {
      m_schedulerTimeTable = schedulerTimeTable.copy();
    }
    else {
      m_schedulerTimeTable = schedulerTimeTable;
    }
    // Marks the table as folder-specific and clears the global flag before writing the folder back
    // to the index.
    m_newGlobal = false;
    m_newLocal = true;
    updateIndex();         
  }

  /**
   * Changes the specific TimeTable that is used for the folder and marks it as a new global
   * time table. Does not update the index.
   *
   * @param schedulerTimeTable Scheduler time table that should be assigned to
   * this index folder.
   * @throws WcmException Used to wrap errors.   
   */
  public void setNewGlobalSchedulerTimeTable(ISchedulerTimeTable schedulerTimeTable) throws WcmException 
  {
	try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
	catch (ReadOnlyException e)
	{
	  if( log.beInfo() )
	  {
		  log.infoT(this.getClass().getCanonicalName() + ": setNewGlobalSchedulerTimeTable" + "(ISchedulerTimeTable schedulerTimeTable): " + "ReadOnly ON");
	  }
	  throw new WcmReadOnlyException("Read Only Mode Activated", e);
	  
	}

	//Let's make sure the scheduler time table stays the same, even if value "schedule Name" changes!
    if (schedulerTimeTable != null) {
      m_schedulerTimeTable = schedulerTimeTable.copy();
    }
    else {
      m_schedulerTimeTable = schedulerTimeTable;
    }
    // Only the table and flags change here. Nothing calls updateIndex, so the index keeps its
    // stored entry until a later write-back.
    m_newGlobal = true;
    m_newLocal = false;      
  }
  
  //
  // Member functions of java.lang.Object
  //
  
  
  /**
   * Returns true if the following condition is satisfied.
   * obj1.equals (obj2) == true;
   * 
   * @param  o object to be compared.
   * @return true if o.getRID() equals this.getRID() and o.getIndexId() equals this.getIndexId(), 
   * false otherwise.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == null)
      return false;
    
    // Any IIndexFolder implementation with the same RID and index id counts as equal. Other
    // fields, such as the time table and flags, are ignored.
    if (!(o instanceof IIndexFolder))
      return false;
    
    IIndexFolder indexFolder = (IIndexFolder) o;
    
    boolean isEqual = false;
    if (indexFolder.getRID().equals(getRID()) && indexFolder.getIndexId().equals(getIndexId()))
    {
      isEqual = true;
    }
    return isEqual;
  }

  /**
   * Returns a hash code built from the RID and the index id.
   * 
   * @return hash code for this object.
   */
  @Override
  public int hashCode()
  {
    // Built from the same two fields as equals. Example: RID /docs with index id idx hashes the
    // text "/docsidx". Different pairs can join to the same text, which only causes a hash
    // collision.
    String s = getRID().toString() + getIndexId();
    return s.hashCode();
  }

  /** 
   * Returns true if the following condition is satisfied.
   * obj1.equals (obj2) == true;
   * 
   * @param  indexFolder object to be compared.
   * @return true if both objects are references to the same index folder, false 
   * otherwise.
   */
  public boolean equals (IIndexFolder indexFolder)
  {
    // Delegates so that both equals overloads always give the same result.
    return this.equals((Object) indexFolder);
  }
  
  
  //
  // Member functions of IndexFolder
  //

  /**
   * Returns flag that specifies if the indexing was done successfully or not.
   * 
   * @return true if indexing of this index folder was successful, false otherwise
   */
  public boolean isIndexedSuccessfully() {
    return m_isIndexedSuccessfully;
  }
  
  /**
   * Set the flag that specifies if indexing of this folder was done successfully or not.
   *
   * @param isIndexedSuccessfully This flag shows if the indexing was so far done successfully or not.
   * @exception WcmException
   */
  public void setIndexedSuccessfully (boolean isIndexedSuccessfully) throws WcmException {
	  
	  
    try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
    catch (ReadOnlyException e)
    {
      if( log.beInfo() )
      {
    	  log.infoT(this.getClass().getCanonicalName() + ": setIndexedSuccessfully(boolean isIndexedSuccessfully)" + ": " + "ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
      
    }

    
    
    m_isIndexedSuccessfully = isIndexedSuccessfully;
    updateIndex();
  }

  /**
   * Returns the date when this index folder was last (re-)indexed.
   * 
   * @return the date when this index folder was last (re-)indexed.
   * @throws WcmException Used to wrap errors.   
   */
  public Date getLastIndexed() throws WcmException {
    return m_lastIndexed;
  }

  /**
   * Set the date when this index folder was last (re-)indexed.
   * 
   * @param lastIndexedDate The date when this index folder was last (re-)indexed.
   * @throws WcmException Used to wrap errors.   
   */
  public void setLastIndexed(Date lastIndexedDate) throws WcmException {
    try { ReadOnlyHandler.getInstance().assertReadOnlyNotActive(); }
    catch (ReadOnlyException e)
    {
      if( log.beInfo() )
      {
    	  log.infoT(this.getClass().getCanonicalName() + ": setLastIndexed(Date lastIndexedDate)" + ": " + "ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }

    m_lastIndexed = lastIndexedDate;
    updateIndex();
  }

  /**
   * Returns true if the crawler profile ID for this index folder is not set, 
   * i. e. the index folder inherits the crawler profile ID from the index it
   * belongs to.
   * 
   * @return true if crawler profile ID is inherited from index, false otherwise
   * @throws WcmException Used to wrap errors.   
   */
  public boolean isCrawlerProfileIDInherited() throws WcmException {
    // True exactly when no own profile is set, which matches the fallback in getCrawlerProfileId.
    if (m_crawlerProfileId == null)
      return true;
    else 
      return false;
  }

  /**
   * Returns the crawler profile ID for this folder, possibly null for inherited.
   * 
   * @return the crawler profile ID for this folder, possibly null for inherited.
   */
  public String getThisCrawlerProfileId() {
    return m_crawlerProfileId;
  }

  /**
   * Retrieves the information whether the time table was last set as a new global one.
   *
   * @return true if the time table was set by setNewGlobalSchedulerTimeTable, false otherwise.
   */
  public boolean isNewGlobalTimeTableSet() {
    return m_newGlobal;
  }

  /**
   * Retrieves the information whether the time table was last set as a new local one.
   *
   * @return true if the time table was set by setSchedulerTimeTable, false otherwise.
   */
  public boolean isNewLocalTimeTableSet() {
    return m_newLocal;
  }
  
  /**
   * Used in case of errors to change entry data but not the ID.
   * 
   * @return The IndexFolder schedulers entry ID.
   */
   public String getSchedulerEntryId(){
	  return m_schedulerEntryId;
  	}
   
   /**
    * Used in case of errors to change entry data but not the ID.
    * 
    * @return The Update Index entrys ID. 
    */
   public String getSchedulerIndexEntryId(){
	  return m_schedulerIndexEntryId;
   	}  
   
  /**
   * Needed to set back old entry data in case of errors.
   * 
   * @param string String to replace the current SchedulerEntryID with.
   */
  public void setSchedulerEntryId(String string) {
	  // Unlike the other setters, this one and setSchedulerIndexEntryId neither check read-only
	  // mode nor write back to the index.
	  m_schedulerEntryId = string;
  }
  
  /**
   * Needed to set back old entry data in case of errors.
   * 
   * @param string String to replace the current SchedulerIndexEntryId with.
   */
  public void setSchedulerIndexEntryId(String string) {
  	  m_schedulerIndexEntryId = string;
  }
}
