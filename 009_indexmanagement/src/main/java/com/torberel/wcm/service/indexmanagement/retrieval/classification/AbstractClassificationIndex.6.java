package com.torberel.wcm.service.indexmanagement.retrieval.classification;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores per-taxonomy classification status of documents as application properties. Keeps the
 * matching special-folder links in step via link events and answers status searches across the
 * index's application property services.
 */
public abstract class AbstractClassificationIndex extends AbstractIndex {

	  private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());
	  
	  // taxonomies whose inbox is currently being filled, keyed by taxonomy name
	  protected Map m_inboxFiller = new HashMap();
    
  /**
  * Retrieves the classification status of a document.
  * @param document
  * @param taxonomyName the name of the taxonomy whose status is to be retrieved
  * @param canReturnNull whether null may be returned if no status property exists
  * 
  * @return classification status
  * 
  * @throws WcmException on any error
  */
  private ClassificationStatus getDocumentClassificationStatus(IResource document, String taxonomyName, boolean canReturnNull) throws WcmException
	{
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: start");
      ClassificationStatus status = null;
      
      IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
      // A repository without an application properties service cannot hold a status, so this is an
      // error rather than a null result.
      if ( propertiesManager == null ) {
          throw new WcmException("no application properties service found for repository "
              + document.getRepositoryManager().getPrefix() );
      }

 	  if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: getPropertyNameTaxonomyStatus");
      IPropertyName appPropertyName = getPropertyNameTaxonomyStatus(taxonomyName);
      
      IAppProperty appProperty = propertiesManager.getProperty(appPropertyName, document);
      this.logGetPropertyStandart(appProperty, appPropertyName, document.getRID());
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: status fetched");

      if (appProperty != null)
	  {
          String propValue = appProperty.getStringValue();
		  if (propValue != null)
		  {
		      // Only the four known status strings are recognised. A stored value that is null or
		      // matches none of them returns null even when canReturnNull is false. The fallback
		      // below runs only when the property itself is absent.
		      if (propValue.equals(ClassificationStatus.CLASSIFIED.toString())) status = ClassificationStatus.CLASSIFIED;
              else if (propValue.equals(ClassificationStatus.TO_CLASSIFY.toString())) status = ClassificationStatus.TO_CLASSIFY;
              else if (propValue.equals(ClassificationStatus.NEVER_TO_CLASSIFY.toString())) status = ClassificationStatus.NEVER_TO_CLASSIFY;
              else if (propValue.equals(ClassificationStatus.TEMP_NOT_TO_CLASSIFY.toString())) status = ClassificationStatus.TEMP_NOT_TO_CLASSIFY;
		  }
	  }
	  // property retrieved from the document doesn't exsit
	  else
	  {
          // if we can't return null then return 'TO_CLASSIFY' ...after checking if there are classes
          if ( !canReturnNull )
          {
                  if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: getDocClassification");
					// With no stored status, the status is inferred from the document's classes
					// and is not written back. At least one class in this taxonomy gives
					// CLASSIFIED. No entry, or an empty or null class list, gives TO_CLASSIFY.
					IDocClassificationMap classification = getDocClassification(document);
                  if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: has doc classification");
                if (classification.containsTaxonomyName(taxonomyName)) {
					IRidList classes = classification.getClasses(taxonomyName);
					if (classes != null && classes.size() > 0){
						status = ClassificationStatus.CLASSIFIED;
				     }
					  else {
						status = ClassificationStatus.TO_CLASSIFY;
					  }
                }
				else {
					status = ClassificationStatus.TO_CLASSIFY;
				}
          }
      }
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: stop");
      return status;
	}
	
	/**
	 * Sets the classification status of a document to the one specified in the appProp service
	 * 
	 * @param document
	 * @param taxonomyName the name of the taxonomy whose status is set
	 * @param status the status to be set
	 * @throws WcmException on any error
	 */
	public void setOnlyAppPropertyDocClassificationStatus(IResource document, String taxonomyName, ClassificationStatus status) throws WcmException
	{
		IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
      
		  IPropertyName appPropertyName = getPropertyNameTaxonomyStatus(taxonomyName);
      
		  // Writes only the status property. It sends no link events, does not wait for the inbox
		  // filler, does not clear classes and does no read-only or index-active check.
		  IAppProperty appProperty = new AppProperty(appPropertyName, status.toString(), null, false);
		  this.logSetPropertyStatus(appProperty, document.getRID());

		  propertiesManager.setProperty(appProperty, document);
	}
	
	/**
	 * adds a guid tax class to the manAssigned label
	 * 
	 * @param document
	 * @param category a specific category
	 * @throws WcmException on any error
	 */
	public void addOnlyAppPropManAssigned(IResource document, RID category) throws WcmException
	{

		IUriMapperService uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
	    // The category is stored by the constant ID from the URI mapper, not by its RID.
	    String taxClassGuid = uriMapper.getCreateConstantID(category);

	    // need to append the GUID to the current (including return empty (!) string)
	    IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
		IPropertyName pName = getPropertyNameTrainingClasses();
		IAppProperty appProp = propertiesManager.getProperty(pName, document);

		this.logGetPropertyGuids(appProp, pName, document.getRID());

		List values = null;
		if(appProp != null){
			values = appProp.getValues();
		}
		if(values == null){
			values = new ArrayList();
		}
		// Appended without a duplicate check, so adding the same category twice stores its ID
		// twice. An absent property starts an empty list.
		values.add(taxClassGuid);

	    // Written back as a multi-valued STRING property that replaces the previous value list.
	    IAppProperty newProp = new AppProperty(pName, PropertyType.STRING, values, null, false);
		this.logSetPropertyGuids(newProp, document.getRID());

		propertiesManager.setProperty(newProp, document);
	}

	/**
	 * adds a guid tax class to the manDeclassified label
	 * 
	 * @param document
	 * @param category a specific category
	 * @throws WcmException on any error
	 */
	public void addOnlyAppPropManDeclassified(IResource document, RID category) throws WcmException
	{

		IUriMapperService uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
	    String taxClassGuid = uriMapper.getCreateConstantID(category);

	    // need to append the GUID to the current (including return empty (!) string)
	    IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
		  IPropertyName pName = getPropertyNameManuallyDeclassifiedClasses();
		  IAppProperty appProp = propertiesManager.getProperty(pName, document);

		  this.logGetPropertyGuids(appProp, pName, document.getRID());
		  
		  List values = null;
		  if(appProp != null){
			  values = appProp.getValues();
		  }
		  if(values == null){
			  values = new ArrayList();
		  }
		  // Appended without a duplicate check, so declassifying the same category twice stores
		  // its ID twice.
		  values.add(taxClassGuid);

		  IAppProperty newProp = new AppProperty(pName, PropertyType.STRING, values, null, false);
		  this.logSetPropertyGuids(newProp, document.getRID());

		  propertiesManager.setProperty(newProp, document);
		  
	}


	/**
	* Sets the classification status of a document
	* 
	* @param document
	* @param taxonomyName the name of the taxonomy whose status is set
	* @param status the status to be set
	* @throws WcmException on any error
	*/
	public void setDocumentClassificationStatus(IResource document, String taxonomyName, ClassificationStatus status) throws WcmException
	{
        try {
            // Each public overload checks read-only mode and then that the index is active before
            // delegating. The internal method repeats the read-only check.
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3158) : ReadOnly ON");
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
		checkIndexIsActive();
        // Public callers never act as the inbox filler, so they wait for a running fill of this
        // taxonomy.
        setDocumentClassificationStatusInternal(document, taxonomyName, status, false, true, null);
	}
	
	/**
	 * Same as the three-argument form, but events are not sent to the RID given in notToSend.
	 */
	public void setDocumentClassificationStatus(IResource document, String taxonomyName, ClassificationStatus status, String notToSend) throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3186) : ReadOnly ON");         
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        setDocumentClassificationStatusInternal(document, taxonomyName, status, false, true, notToSend);
    }

    /**
     * Lets the caller turn off link events. Class clearing for NEVER_TO_CLASSIFY still happens.
     */
    public void setDocumentClassificationStatus(IResource document, String taxonomyName, ClassificationStatus status, boolean sendEvents, String notToSend) throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3214) : ReadOnly ON");
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        setDocumentClassificationStatusInternal(document, taxonomyName, status, false, sendEvents, notToSend);
    }
	
	/**
	* Sets the classification status of a document.
	* @param document
	* @param taxonomyName the name of the taxonomy whose status is set
	* @param status the status to be set
	* @param inboxFillerStatus whether method is called by the inbox filler
	* @param sendLinkEvents whether link events should be send   
	* @param notToSend a Rid to which events aren't send
	*  
	* @throws WcmException on any error
	*/
	private void setDocumentClassificationStatusInternal(IResource document, String taxonomyName, ClassificationStatus status, boolean inboxFillerStatus, boolean sendLinkEvents, String notToSend)
		throws WcmException
	{
		  
		  try {
		    ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		  } catch (ReadOnlyException e) {
		    if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3242) : ReadOnly ON");
		    throw new WcmReadOnlyException("Read Only Mode Activated", e);
		  }
		  
		  // Collections carry no classification status. They are returned from silently, without
		  // events or waiting.
		  if(document.isCollection()) return;

		  //check inbox filler
 		  if (!inboxFillerStatus) {
 			  try {
 				  // Blocks while the inbox of this taxonomy is being filled, checking every 20
 				  // seconds with no upper limit. An interrupt ends the wait and the status is set
 				  // anyway. The inbox filler itself passes inboxFillerStatus true and skips this
 				  // wait.
 				  while ( m_inboxFiller.containsKey(taxonomyName)) {
 					  if (log.beDebug()) log.debugT("Waiting before setting document classification status because inbox is currently beeing filled.");
 					  // wait 20 seconds before checking again
 					  Thread.sleep(1000*20);
 				  }
 			  }
 			  catch(InterruptedException e) {
 				  //do nothing
 			  }
 			  if (log.beDebug()) log.debugT("Continuing setting document classification status because inbox has been filled successfully.");
 		  }

		  
      // Read with canReturnNull true, so a document that has never had a status stays null here
      // instead of being inferred as TO_CLASSIFY. The link logic below treats null differently
      // from TO_CLASSIFY.
      ClassificationStatus oldStatus = getDocumentClassificationStatus(document, taxonomyName, true);

		  IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
		  if ( propertiesManager == null )
		  {
			  throw new WcmException("no application properties service found for repository " + document.getRepositoryManager().getPrefix() );
		  }
      
		  // =================================================================
		  // handle the symbolic links
		  // =================================================================
		  
      IRidList createSpecialFolderRids = new RidList();
      IRidList deleteSpecialFolderRids = new RidList();
      // Special-folder links follow the change from old to new status. From none or TO_CLASSIFY to
      // CLASSIFIED or NEVER_TO_CLASSIFY, the TO_CLASSIFY link is dropped, and for
      // NEVER_TO_CLASSIFY a NEVER_TO_CLASSIFY link is added. From NEVER_TO_CLASSIFY to anything
      // else, that link is dropped, and a TO_CLASSIFY link is added only for TO_CLASSIFY. From
      // CLASSIFIED, TO_CLASSIFY or TEMP_NOT_TO_CLASSIFY adds a TO_CLASSIFY link, and
      // NEVER_TO_CLASSIFY adds a NEVER_TO_CLASSIFY link. Example: CLASSIFIED to
      // TEMP_NOT_TO_CLASSIFY creates one TO_CLASSIFY link and deletes nothing. Any change away
      // from TEMP_NOT_TO_CLASSIFY touches no links.
      if ((oldStatus != null && oldStatus.equals(ClassificationStatus.TO_CLASSIFY)) || oldStatus == null )
      {
          if (!status.equals(ClassificationStatus.TO_CLASSIFY) &&
              !status.equals(ClassificationStatus.TEMP_NOT_TO_CLASSIFY))
          {
              if(oldStatus != null) {
                  // Skipped when no status was stored yet, so only a stored TO_CLASSIFY status
                  // leads to a delete of that link.
                  deleteSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.TO_CLASSIFY));
              }
              if (status.equals(ClassificationStatus.NEVER_TO_CLASSIFY)) {
                  createSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.NEVER_TO_CLASSIFY));
              }
          }
      }
      
      else 
      {
          if (oldStatus != null && oldStatus.equals(ClassificationStatus.NEVER_TO_CLASSIFY))
          {
              if (!status.equals(ClassificationStatus.NEVER_TO_CLASSIFY)) {
                  if(oldStatus != null) {
                      deleteSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.NEVER_TO_CLASSIFY));
                  }
                  if (status.equals(ClassificationStatus.TO_CLASSIFY)) {                
                      createSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.TO_CLASSIFY));
                  }
              }
          }
          else 
          {
              if (oldStatus != null && oldStatus.equals(ClassificationStatus.CLASSIFIED) &&
                  (status.equals(ClassificationStatus.TO_CLASSIFY) || status.equals(ClassificationStatus.TEMP_NOT_TO_CLASSIFY))) 
              {
                  createSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.TO_CLASSIFY));
              }
              else if (oldStatus != null && oldStatus.equals(ClassificationStatus.CLASSIFIED) &&
                  status.equals(ClassificationStatus.NEVER_TO_CLASSIFY))
              {
                  createSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.NEVER_TO_CLASSIFY));
              }
          }
      }
      
      // =================================================================
      
      
      if (sendLinkEvents) {
          // Delete events go out in two passes around the property write, code 401 before it and
          // code 301 after it. Create events are sent only after the new status is stored. Keep
          // this order relative to setProperty.
          sendDeleteLinkEvents(401, deleteSpecialFolderRids, document, notToSend);
      }
      
      IPropertyName appPropertyName = getPropertyNameTaxonomyStatus(taxonomyName);
      
      IAppProperty  appProperty = new AppProperty(appPropertyName, status.toString(), null, false);
      this.logSetPropertyStatus(appProperty, document.getRID());

      propertiesManager.setProperty(appProperty, document);

      if (sendLinkEvents) {
      	sendDeleteLinkEvents(301, deleteSpecialFolderRids, document, notToSend);         
          sendCreateLinkEvents(createSpecialFolderRids, document, notToSend);       
      }
      
      // =================================================================
      // remove classes if status=NEVER_TO_CLASSIFY
      // =================================================================
      if (status.equals(ClassificationStatus.NEVER_TO_CLASSIFY)) 
      {
        // NEVER_TO_CLASSIFY also clears the document's classes in this taxonomy. The taxonomy is
        // kept with an empty list instead of being removed. It is written only if it had at least
        // one class.
        IDocClassificationMap classification = getDocClassification(document);

        if (classification.containsTaxonomyName(taxonomyName)) {
          IRidList taxClasses = classification.getClasses(taxonomyName);
          if (taxClasses.size() > 0) {
            // classes exist => remove classes
            taxClasses = new RidList();
            classification.put(taxonomyName, taxClasses);
            setDocClassification(classification);
          }
        }
      }
	}
	
    /**
     * Sets the classification status of a collection of documents.
     *
     * @param documents the collection of documents
     * @param taxonomyName the name of the taxonomy whose status is set
     * @param status the status to be set
     * 
     * @throws WcmException on any error
     */
    public void setDocumentClassificationStatus(IResourceList documents, String taxonomyName, ClassificationStatus status)   
    	throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3362) : ReadOnly ON");
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
    	checkIndexIsActive();
        // Passes inboxFillerStatus false, so every document in the list waits for a running inbox
        // fill of this taxonomy.
        setDocumentClassificationStatus(documents,taxonomyName,status, false);
    }
    /**
     * Sets the classification status of a collection of documents.
     *
     * @param documents the collection of documents
     * @param taxonomyName the name of the taxonomy whose status is set
     * @param status the status to be set
     * @param inboxFillerStatus whether method is called by the inbox filler
     * 
     * @throws WcmException on any error
     */
	private void setDocumentClassificationStatus(IResourceList documents, String taxonomyName, ClassificationStatus status, boolean inboxFillerStatus) 
		throws WcmException
	{	
		
		try {
		    ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		  } catch (ReadOnlyException e) {
		    if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3387) : ReadOnly ON");
		    throw new WcmReadOnlyException("Read Only Mode Activated", e);
		  }
		
		IResourceListIterator documentIterator = documents.listIterator();
        IResource document = null;
        
        // Documents are updated one by one. An exception stops the loop and leaves earlier
        // documents already changed.
        while (documentIterator.hasNext())
        {
            document = (IResource)documentIterator.next();
            // Link events are always sent from here, with no RID excluded.
            setDocumentClassificationStatusInternal(document, taxonomyName, status, inboxFillerStatus, true, null); 
        }
	}
    
    /**
     * Returns the list of documents that should be read by the CrawlTask when crawling
     * a taxonomy. These documents are the documents with
     * ClassificationStatus = TO_CLASSIFY or TEMP_NOT_TO_CLASSIFY in the requested taxonomy
     * 
     * @param taxonomyName the taxonomy to be crawled
     * @return IResourceList list of documents to be crawled
     * @throws WcmException on any error
     */
    public IResourceList getDocumentsToClassify(String taxonomyName)
        throws WcmException
    {
    	IResourceContext serviceContext = getIndexServiceUserContext();
		return getDocumentsToClassify(taxonomyName, serviceContext);
    }
	
	/**
	* Returns the list of documents that should be read by the CrawlTask when crawling
	* a taxonomy. These documents are the documents with
	* ClassificationStatus = TO_CLASSIFY or TEMP_NOT_TO_CLASSIFY in the requested taxonomy
	* 
	* @param taxonomyName the taxonomy to be crawled
	* @param context user context
	* @return IResourceList list of documents to be crawled
	* @throws WcmException on any error
	*/
	public IResourceList getDocumentsToClassify(String taxonomyName, IResourceContext context)
		throws WcmException
	{
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsToClassify: start");
		IResourceList resultDocList = null;
		// -----------------------------------------------------------------
		// get the rids to classify
		// -----------------------------------------------------------------
		IRidList resultRids = getDocumentRidsToClassify(taxonomyName, context);
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsToClassify: has rids");
		// -----------------------------------------------------------------
		// create a list of the resources from the rids
		// -----------------------------------------------------------------        
		if (resultRids.size() > 0)
		{
			// The resources are fetched with only the leaf_read_content permission requested.
			String [] permissions = new String[1];
			permissions[0] = "leaf_read_content";
            if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsToClassify: fetch resources");
			resultDocList = getResultDocListMultiThreaded(resultRids, permissions, context);
		}
		else
		{
			// With no matching RIDs the fetch is skipped and an empty list is returned rather than
			// null.
			resultDocList = new ResourceList();
		}
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsToClassify: stop");
		return resultDocList;
	}
    
	
	/**
	 * Returns the list of documents that should NOT be read by the CrawlTask when crawling
	 * a taxonomy. These documents are the documents with
	 * ClassificationStatus = NEVER_TO_CLASSIFY in the requested taxonomy
	 * 
	 * @param taxonomyName the taxonomy to be crawled
	 * @param context user context
	 * @return IResourceList list of documents not to be crawled
	 * @throws WcmException on any error
	 */
	public IResourceList getDocumentsNeverToClassify(String taxonomyName, IResourceContext context)
		throws WcmException
	{
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsNeverToClassify: start");
		IResourceList resultDocList = null;
		// -----------------------------------------------------------------
		// get the rids never to classify
		// -----------------------------------------------------------------
		IRidList resultRids = getDocumentRidsNeverToClassify(taxonomyName, context);
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsNeverToClassify: rids fetched");
		// -----------------------------------------------------------------
		// create a list of the resources from the rids
		// -----------------------------------------------------------------
		if (resultRids.size() > 0)
		{
			String [] permissions = new String[1];
			permissions[0] = "leaf_read_content";            
			resultDocList = getResultDocListMultiThreaded(resultRids, permissions, context);
            if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsNeverToClassify: resources fetched");
		}
		else
		{
			resultDocList = new ResourceList();
		}
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsNeverToClassify: stop");
		return resultDocList;
	}
    
    
	/**
	 * Same as getDocumentsNeverToClassify(String, IResourceContext), using the index service user context
	 * 
	 * @param taxonomyName
	 * @return IResourceList
	 * @throws WcmException
	 */
	public IResourceList getDocumentsNeverToClassify(String taxonomyName)
		throws WcmException
	{
		IResourceContext serviceContext = getIndexServiceUserContext();
		return getDocumentsNeverToClassify(taxonomyName, serviceContext);
	}
	
	/**
	* Returns RIDs of documents with status TEMP_NOT_TO_CLASSIFY or TO_CLASSIFY
	* 
	* @param taxonomyName the taxonomy to be crawled
	* @param context user context
	* @return IRidList list of RIDs of documents to be crawled
	* @throws WcmException on any error
	*/
	public IRidList getDocumentRidsToClassify(String taxonomyName, IResourceContext context) 
		throws WcmException
	{
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentRidsToClassify: start");
		// Union of TEMP_NOT_TO_CLASSIFY and TO_CLASSIFY documents without duplicates,
		// TEMP_NOT_TO_CLASSIFY ones first in search order. Example: TEMP {a, b} and TO {b, c} give
		// [a, b, c]. The list returned by the first search is extended in place and returned.
		IRidList resultList = searchDbForDocumentsWithClassificationStatus(taxonomyName, ClassificationStatus.TEMP_NOT_TO_CLASSIFY, context);            
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentRidsToClassify: status 1");
        Set set = new HashSet();
        IRidIterator it = resultList.listIterator();
        while (it.hasNext())
           set.add(it.next());
        IRidList tmpList = searchDbForDocumentsWithClassificationStatus(taxonomyName, ClassificationStatus.TO_CLASSIFY, context);
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentRidsToClassify: status 2");
        
        it = tmpList.listIterator();
        while (it.hasNext()){
            RID rid = (RID)it.next();
            if (set.add(rid))
                resultList.add(rid);
        }
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentRidsToClassify: stop");
		return resultList;
	}
    
    /**
	* Returns RIDs of documents with status NEVER_TO_CLASSIFY
	* 
	* @param taxonomyName the taxonomy to be crawled
	* @param context user context
	* @return IRidList list of RIDs of documents never to be classified
	* @throws WcmException on any error
	*/
	public IRidList getDocumentRidsNeverToClassify(String taxonomyName, IResourceContext context) 
		throws WcmException
	{
		// Same search as the TO_CLASSIFY case, but for a single status, so no merging is needed.
		IRidList resultList = searchDbForDocumentsWithClassificationStatus(taxonomyName, ClassificationStatus.NEVER_TO_CLASSIFY, context);            
        return resultList;
	}
    
    
	/**
	* Searches the application properties services for documents with a specific classification status
	* 
	* @param taxonomyName the taxonomy to be crawled
	* @param status the status of the documents we are interested in
	* @param context user context
	* @return IRidList list of RIDs of the found documents
	* @throws WcmException on any error
	*/
	private IRidList searchDbForDocumentsWithClassificationStatus(String taxonomyName, ClassificationStatus status, IResourceContext context ) 
		throws WcmException 
	{
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.searchDbForDocumentsWithClassificationStatus: start");
		// Results from every application property service of the index are gathered into one list.
		// With no services the result is empty.
		List indexAppServices = getIndexAppServices();
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.searchDbForDocumentsWithClassificationStatus: property services");
		
		IApplicationProperties currAppPropService = null;
		IPropertyName propName = getPropertyNameTaxonomyStatus(taxonomyName);
		IRidList resultRids = new RidList();
		
		IRidList foundResourceRids = null;
		
		// -----------------------------------------------------------------
		// try to perform the search
		// -----------------------------------------------------------------
		if (indexAppServices.size() > 0 )
		{
			Iterator indexAppServicesIter = indexAppServices.iterator();
			while (indexAppServicesIter.hasNext())
			{
				currAppPropService = (IApplicationProperties)indexAppServicesIter.next();
                if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.searchDbForDocumentsWithClassificationStatus: search");
				// Matches the exact string from status.toString(), the same form written by the
				// setters and parsed by getDocumentClassificationStatus. Changing that string
				// leaves already stored values unmatched.
				foundResourceRids = currAppPropService.search(propName, null, status.toString(), Operator.EQUAL, false, context);
				this.logSearchDB(propName, foundResourceRids, status.toString());
                if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.searchDbForDocumentsWithClassificationStatus: found");
				// Found RIDs are passed into resultRids through filterDBResultList, not added
				// directly.
				filterDBResultList(foundResourceRids, resultRids);
			}
		}
		return resultRids;
	}
}
