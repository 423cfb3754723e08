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
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.repository.service.appproperties.IResourceAppPropertyMap;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for classification indexes: reads and writes the taxonomy classes of documents through the
 * application properties service of each document's repository.
 */
abstract public class AbstractClassificationIndex extends AbstractIndex {

	private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());

	/**
	 * Builds the RID as taxonomy prefix, index id, taxonomy name, and for the two special folders
	 * the folder's name as last segment; any other folder type yields null.
	 */
	public RID getSpecialFolderRID(String taxonomyName, SpecialFolder specialFolderType) throws WcmException
	{
		RID specialFolderRid = null;
		if (specialFolderType.equals(SpecialFolder.TAXONOMY))
		{
			specialFolderRid = RID.getRID(getTaxonomyRmPrefix())
					.add(getIndexId())
					.add(taxonomyName);
		}
		else 
		if (specialFolderType.equals(SpecialFolder.TO_CLASSIFY))
		{
			specialFolderRid = RID.getRID(getTaxonomyRmPrefix())
					.add(getIndexId())
					.add(taxonomyName)
					.add(SpecialFolder.TO_CLASSIFY.toString());
		}
		else
		if (specialFolderType.equals(SpecialFolder.NEVER_TO_CLASSIFY))
		{
			specialFolderRid = RID.getRID(getTaxonomyRmPrefix())
					.add(getIndexId())
					.add(taxonomyName)
					.add(SpecialFolder.NEVER_TO_CLASSIFY.toString());
		}
		   
		return specialFolderRid;
	}

	
	public IDocClassificationMap getDocClassification
														(IResource document) throws WcmException
	{
    return getDocClassification(document, null);
	}  
  
	/**
	 * Returns the map of the first entry, or null when nothing was returned for the document.
	 */
	public IDocClassificationMap getDocClassification
														(IResource document, 
                             IResourceContext context) throws WcmException
	{
    IDocClassificationMap docClassificationMap = null;
    IResourceList docList = new ResourceList();
    docList.add(document);
    IDocClassificationMapList mapList = getDocListClassification(docList, context);
    if (mapList != null  && mapList.size() > 0)
    {
      docClassificationMap = mapList.get(0);
    }
    return docClassificationMap;
	}  

  public IDocClassificationMapList getDocListClassification(IResourceList documents)
                                                        throws WcmException
  {    
    return getDocListClassification(documents, null);
  }
  
  /**
   * Splits the documents by application properties service and reads each group with one batch
   * call per taxonomy.
   */
  public IDocClassificationMapList getDocListClassification(IResourceList documents, IResourceContext context)
                                                        throws WcmException
  {
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getDocListClassification: start");
    }

    IDocClassificationMapList docClassificationMapList = new DocClassificationMapList();
    
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getDocListClassification: create list");
    }    
    Map appPropertiesDocListMap = createAppPropertiesDocListMap(documents);
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getDocListClassification: list created");
    }
    // Groups are visited in HashMap order, so across services the result order can differ from the
    // input order.
    Iterator appPropertyServiceIterator = appPropertiesDocListMap.keySet().iterator();
    
    IApplicationProperties appPropService = null;
    IResourceList appPropDocs = null;
    while (appPropertyServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties)appPropertyServiceIterator.next();
      appPropDocs = (IResourceList)appPropertiesDocListMap.get(appPropService);
      if (log.beDebug())
      {
        log.debugT("AbstractClassificationIndex.getDocListClassification: add classification");
      }          
      docClassificationMapList.addAll(getAppPropServiceDocListClassification(appPropDocs, appPropService, context));      
    }
    
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getDocListClassification: stop");
    }
    
    return docClassificationMapList;
  }
  
  /**
   * Keys are service instances, so documents whose repositories share one service end up in one
   * list.
   */
  private Map createAppPropertiesDocListMap(IResourceList documents) throws WcmException
  {
    Map appPropertiesDocListMap = new HashMap();
    IResourceListIterator resourceIterator = documents.listIterator();
    IResource document = null;
    IApplicationProperties appPropManager = null;
    IResourceList appPropDocs = null;
    while (resourceIterator.hasNext())
    {
      document = resourceIterator.next();
      appPropManager = getApplicationPropertiesService(document);
      // A single document without a service fails the whole call; no partial result is returned.
      if (appPropManager == null)
      {
        throw new WcmException("no application properties service found for repository " +
                                     document.getRepositoryManager().getPrefix());
      }
      if (!appPropertiesDocListMap.containsKey(appPropManager))
      {
        appPropDocs = new ResourceList();
        appPropDocs.add(document);
        appPropertiesDocListMap.put(appPropManager, appPropDocs);
      }
      else
      {
        appPropDocs = (IResourceList)appPropertiesDocListMap.get(appPropManager);
        appPropDocs.add(document);
      }
    }
    return appPropertiesDocListMap;
  }
  
  /**
   * Same grouping as for documents, but starting from RIDs that must first be resolved to their
   * repository manager.
   */
  private Map createAppPropServiceRidListMap(IRidList ridList) throws WcmException
  {
    RID rid = null;
    IRepositoryManager rm = null;
    IApplicationProperties appPropService = null;
    Map ridAppPropServiceMap = new HashMap();
    IRidList appPropRids = null;
    
    IRidIterator ridIterator = ridList.listIterator();
    while (ridIterator.hasNext())
    {
      rid = ridIterator.next();
      rm = null;
      try
      {
        rm = getRMForRid(rid);
      }
      catch(Exception e)
      {
        // A RID whose manager lookup throws is logged and left out; the remaining RIDs are still
        // grouped.
        log.warningT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      }
      if (rm != null)
      {
        appPropService = getApplicationPropertiesService(rm);
        // RIDs whose manager has no application properties service are left out without a log
        // entry.
        if (appPropService != null)
        {
          if (ridAppPropServiceMap.containsKey(appPropService))
          {
            appPropRids = (IRidList)ridAppPropServiceMap.get(appPropService);
          }
          else
          {
            appPropRids = new RidList();
            ridAppPropServiceMap.put(appPropService, appPropRids);
          }
          appPropRids.add(rid);
        }
      }
    }
    return ridAppPropServiceMap;
  }
  
  /**
   * Reads the taxonomy classes of documents that share one application properties service
   * and keeps only the classes of this index that are readable in the given context.
   */
  private IDocClassificationMapList getAppPropServiceDocListClassification(IResourceList documents,
                                                                           IApplicationProperties propertiesManager,
                                                                           IResourceContext inContext)
    throws WcmException
  {
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: start");
    }

    IAppProperty taxAppProperty = null;
    IPropertyName taxAppPropertyName = null;
    String taxonomy = null;
    Iterator taxClassGuidsIterator = null;
    String taxClassGuid = null;
    List taxClassGuids = null;
    IRidList taxClasses = null;
    RID taxClassUri = null;
    IDocClassificationMap documentClassification = null;
    Iterator taxonomiesIterator = null;
    IResource document = null;
    IResourceAppPropertyMap resourceAppPropertyMap = null;
    IRidIterator ridListIterator = null;
    RID documentRid = null;
    
    // get taxonomy names
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: get taxonomies");
    }
    List taxonomies = getTaxonomies();
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: has taxonomies");
    }

    // create a mapping from resource rids to IDocClassificationMap
    IDocClassificationMapList docClassificationMapList = new DocClassificationMapList();
    IRidList resourceRidList = new RidList();
    
    // rid -> Classification-Map Mapping
    Map ridClassificationMap = new HashMap();
    IResourceListIterator resourceIterator = documents.listIterator();
    String ridIndexId = null;
    RID currClassRid = null;
    
    // build ridList
    while (resourceIterator.hasNext())
    {
      document = resourceIterator.next();
      resourceRidList.add(document.getRID());
      ridClassificationMap.put(document.getRID(), new DocClassificationMap(document)); 
    }
    
    // build RID->taxonomy() Mapping
    taxonomiesIterator = taxonomies.iterator();
    while (taxonomiesIterator.hasNext())
    {
      taxonomy = (String)taxonomiesIterator.next();      
      taxAppPropertyName = getPropertyNameTaxonomy(taxonomy);
      if (log.beDebug())
      {
        log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: get Property");
      }        
      // One property read per taxonomy covers every RID of the group at once, so the cost grows
      // with the number of taxonomies, not documents.
      resourceAppPropertyMap = propertiesManager.getProperty(taxAppPropertyName, resourceRidList, document.getContext());
      if (log.beDebug())
      {
        log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: has property");
      }        
      if (resourceAppPropertyMap != null)
      {
        ridListIterator = resourceAppPropertyMap.keySet().iterator();
        while (ridListIterator.hasNext())
        {
          documentRid = ridListIterator.next();
          // A fresh list per document and taxonomy; sharing one would leak classes between
          // documents.
          taxClasses = new RidList();

          taxAppProperty = resourceAppPropertyMap.get(documentRid);
          logGetPropertyGuids(taxAppProperty,taxAppPropertyName,documentRid);
          if (taxAppProperty != null)
          {
            taxClassGuids = taxAppProperty.getValues();
            if (taxClassGuids != null)
            {
              taxClassGuidsIterator = taxClassGuids.iterator();
              while(taxClassGuidsIterator.hasNext())
              {
                taxClassGuid = (String)taxClassGuidsIterator.next();
                taxClassUri = getRIDFromConstantID(taxClassGuid);
                
                // GUIDs that resolve to no RID, or to an empty one, are skipped rather than
                // failing the read.
                if ((taxClassUri != null) && (taxClassUri.length() > 0))
                {
                  currClassRid = RID.getRID(taxClassUri.toString());
                  
                  ridIndexId = ClassificationUtils.getIndexIdFromRid(currClassRid);
                  // Only classes whose RID carries this index's id are kept; a GUID that resolves
                  // into another classification index is silently dropped.
                  if ((ridIndexId != null) && (ridIndexId.equals(getIndexId())))
                  {
                    taxClasses.add(currClassRid);
                  }
                }
              }
            }
            // Only RIDs that were asked for are filled in. A document with no stored value for a
            // taxonomy gets no entry for it, while a stored value with no GUIDs yields an empty
            // list.
            if (ridClassificationMap.containsKey(documentRid))
            {
              documentClassification = (IDocClassificationMap)ridClassificationMap.get(documentRid);
              documentClassification.put(taxonomy, taxClasses);
            }
          }
        }
      }      
    }
    // build DocumentClassificationMapList
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: second iteration");
    }    
    // The second pass follows the input order, so within one service the result keeps the caller's
    // order. A document listed twice keeps only the map created last at the put above and is added
    // once per occurrence.
    resourceIterator = documents.listIterator();
    while (resourceIterator.hasNext())
    {
      document = resourceIterator.next();
      if (ridClassificationMap.containsKey(document.getRID()))
      {
        documentClassification = (IDocClassificationMap)ridClassificationMap.get(document.getRID());
        IResourceContext context = null; 
        // Without an explicit context each document is checked under its own context.
        if (inContext == null)
        {
          context = document.getContext();
        }
        else
        {
          context = inContext;
        }
        Iterator taxIt = documentClassification.getTaxonomyNameSet().iterator();
        while (taxIt.hasNext())
        {
          String taxName = (String)taxIt.next();
          IRidList ridList = documentClassification.getClasses(taxName);
          // Only classes the context may read with "leaf_read_content" survive; the stored list
          // for each taxonomy is replaced by that filtered list.
          String[] permissions = {"leaf_read_content"};
          IResourceList allowedResources = ResourceFactory.getInstance().getResources(ridList, 
                                                                                      null, 
                                                                                      permissions, 
                                                                                      context);
          IRidList newRidList = new RidList();
          IResourceListIterator resIt = allowedResources.listIterator();
          while (resIt.hasNext())
          {
            IResource allowedRes = resIt.next();
            newRidList.add(allowedRes.getRID());
          }
          documentClassification.put(taxName, newRidList);
        }
        docClassificationMapList.add(documentClassification);
      }
    }
    
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.getAppPropServiceDocListClassification: stop");
    }    
    
    return docClassificationMapList;
  }
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap)
																														throws WcmException
	{
		checkIndexIsActive();
		setDocClassification(documentClassificationMap, true, true);
	}
	
	/**
	 * Indexes, treats the document as training document and sends link events, excluding
	 * notToSend.
	 */
	public void setDocClassification(IDocClassificationMap documentClassificationMap, String notToSend)
																														throws WcmException
	{
		checkIndexIsActive();
		setDocClassificationInternal(documentClassificationMap, true, true, true, notToSend);
	}
	
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
																		 boolean indexDocumentClassification)
																														throws WcmException
	{
		checkIndexIsActive();
		setDocClassification(documentClassificationMap, indexDocumentClassification, true);	
	}
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
			 boolean indexDocumentClassification,
			 boolean isTrainingDocument)
											throws WcmException
	{
		checkIndexIsActive();
		setDocClassification(documentClassificationMap, indexDocumentClassification, isTrainingDocument, true);	
	}
	
	/**
	 * Unlike the shorter overloads this one does not check the index first, but the internal
	 * method does.
	 */
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
																		 boolean indexDocumentClassification,
																		 boolean isTrainingDocument,
																		 boolean sendLinkEvents)
																														throws WcmException
	{
		setDocClassificationInternal(documentClassificationMap, indexDocumentClassification, isTrainingDocument,
                                 sendLinkEvents, null);
	}
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
                                   boolean indexDocumentClassification,
                                   boolean isTrainingDocument,
                                   boolean sendLinkEvents,
                                   String notToSend)
                            throws WcmException
  {
    setDocClassificationInternal(documentClassificationMap, indexDocumentClassification, isTrainingDocument,
                                 sendLinkEvents, notToSend);
  }
	
	/**
	 * Replaces the document's classes in each taxonomy of the new map, keeps training and
	 * declassified lists in step, sends link events and optionally reindexes.
	 */
	private void setDocClassificationInternal(IDocClassificationMap newDocumentClassificationMap,
																						boolean indexDocumentClassification,
																						boolean isTrainingDocument,
																						boolean sendLinkEvents,
                                            String notToSend)
																														throws WcmException
	{
    checkIndexIsActive();
	
		IUriMapperService uriMapper = (IUriMapperService)ResourceFactory.getInstance()
			.getServiceFactory().getService("UriMapperService");
			
		IApplicationProperties propertiesManager = null;
		
		// Collections are never classified; the call returns without error or events.
		IResource document = newDocumentClassificationMap.getDocument();
		if (document.isCollection())
		{
			return;
		}
		propertiesManager = getApplicationPropertiesService(document);
		if (propertiesManager == null)
		{
			throw new WcmException("no application properties service found for repository " +
																 document.getRepositoryManager().getPrefix());
		}

		List oldManDeclassClassGuids = null;
		List oldTrainingClassGuids = null;
		if (isTrainingDocument)
		{
			oldTrainingClassGuids = new ArrayList();
	
			// get old manually declassified classes guids of the document
			oldManDeclassClassGuids = new ArrayList();
			// Old training and declassified GUIDs must be read before anything is written, because
			// the new lists are built from them.
			getActualTrainingAndDeclassifiedGuids(document, oldTrainingClassGuids, oldManDeclassClassGuids, propertiesManager);
		}
		
		// get classes guids of document to remove
		IDocClassificationMap oldDocClassification = getDocClassification(document);
		IRidList removedTaxonomyClasses = new RidList();
		getRemovedTaxonomyClasses(oldDocClassification, newDocumentClassificationMap, removedTaxonomyClasses);
			
		

		// get additional manually declassified classes based on unlinked classes
		List additionalManDeclassClassGuids = null;
		// Without training mode the training and declassified lists stay null and are passed as
		// null to the collecting step.
		if (isTrainingDocument)
		{
			additionalManDeclassClassGuids = new ArrayList();
			getNewManuellDeclassifiedGuids(removedTaxonomyClasses, additionalManDeclassClassGuids, uriMapper);
		}
		
		if (sendLinkEvents && (removedTaxonomyClasses.size() > 0))
		{
			// Delete events for removed classes go out twice: code 401 before the properties
			// change and code 301 after, both with the same removed list.
			sendDeleteLinkEvents(401, removedTaxonomyClasses, document, notToSend);
		}
		
		
		List additionalTrainingClassGuids = new ArrayList();
		
		// get classes guids of document (linked and to link classes)
		IRidList additionalTaxonomyClasses = new RidList();
		
		List newDocTaxClassGuids = new ArrayList();
		List taxonomies = getTaxonomies();
		Iterator taxonomiesIterator = taxonomies.iterator();
		while (taxonomiesIterator.hasNext())
		{
			String taxonomy = (String)taxonomiesIterator.next();
			List oldClassesStringList = new ArrayList();
			getClassesOfTaxonomyAsStringList(oldDocClassification, taxonomy, oldClassesStringList);
			IRidList newClassesOfOneTaxonomy = newDocumentClassificationMap.getClasses(taxonomy);
			// A taxonomy missing from the new map is left unchanged, not cleared.
			if (newClassesOfOneTaxonomy != null)
			{
				List newTaxClassGuidsOfOneTaxonomy = new ArrayList();
				collectXXX(newClassesOfOneTaxonomy, oldClassesStringList, oldTrainingClassGuids,
						oldManDeclassClassGuids, isTrainingDocument, uriMapper, newTaxClassGuidsOfOneTaxonomy,
						additionalTaxonomyClasses,
						newDocTaxClassGuids, additionalTrainingClassGuids);
				setNewClassificationforOneTax(propertiesManager, document, taxonomy, newTaxClassGuidsOfOneTaxonomy);
				changeClassificationStatus(document, taxonomy, newClassesOfOneTaxonomy, indexDocumentClassification,
																											sendLinkEvents, notToSend);
			}
		}
		if (sendLinkEvents && (additionalTaxonomyClasses.size() > 0))
		{
			sendCreateLinkEvents(additionalTaxonomyClasses, document, notToSend);
		}
		if (sendLinkEvents && (removedTaxonomyClasses.size() > 0))
		{
			sendDeleteLinkEvents(301, removedTaxonomyClasses, document, notToSend);
		}
	    
		if (isTrainingDocument)
		{
			setNewTrainingClasses(document, oldTrainingClassGuids, newDocTaxClassGuids, additionalTrainingClassGuids, propertiesManager);
	    	setNewManuallyDeclassifiedClasses(document, oldManDeclassClassGuids,
										newDocTaxClassGuids, additionalManDeclassClassGuids, propertiesManager);
		}
		// Reindexing comes last so the indexer sees the properties written above.
		if (indexDocumentClassification)
		{
			IIndexService indexService = (IIndexService)ResourceFactory.getInstance()
				.getServiceFactory().getService("IndexmanagementService");
			indexService.startResourceIndexer(document, this);
		}
	}
	
	/**
	 * Writes the manually declassified GUIDs: old ones minus those the document is classified in
	 * again, plus the ones newly unlinked.
	 */
	private void setNewManuallyDeclassifiedClasses(IResource document, List oldManDeclassClassGuids,
													List newDocTaxClassGuids, List additionalManDeclassClassGuids,
													IApplicationProperties propertiesManager)
																									throws WcmException
	{
		try
		{
			// The read-only check runs before the caller's list is changed, so in read-only mode
			// nothing is altered.
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();                        			
		}
		catch (ReadOnlyException e)
		{
			if(log.beInfo())
			{		
				log.infoT(AbstractClassificationIndex.class + ": setNewManuallyDeclassifiedClasses (line 4089) : ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		

		// drop guids of classes the document is classified in again
		Iterator oldManDeclassClassGuidIterator = oldManDeclassClassGuids.iterator();
		while (oldManDeclassClassGuidIterator.hasNext())
		{
			String guid = (String) oldManDeclassClassGuidIterator.next();
			if (newDocTaxClassGuids.contains(guid))
				oldManDeclassClassGuidIterator.remove();
		}
		// addAll does not check for GUIDs already present.
		oldManDeclassClassGuids.addAll(additionalManDeclassClassGuids);
		
		//set manually declassified property
		IPropertyName propNameManDeclassClasses = getPropertyNameManuallyDeclassifiedClasses();
		IAppProperty propManDeclassClasses = new AppProperty(propNameManDeclassClasses,PropertyType.STRING,
										oldManDeclassClassGuids,null,false);
        logSetPropertyGuids(propManDeclassClasses,document.getRID());
		propertiesManager.setProperty(propManDeclassClasses, document);
	}
}
