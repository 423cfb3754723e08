package com.torberel.wcm.service.indexmanagement.retrieval.classification;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.PropertyMap;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.repository.service.appproperties.IResourceAppPropertyMap;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for classification indexes. It keeps the index folder beneath the taxonomy root in step
 * with the taxonomies of this index. Taxonomies set before the folder exists are held in
 * m_taxonomies until createTaxRmIndexFolder adds them.
 */
public abstract class AbstractClassificationIndex extends AbstractIndex {
  private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());
  
  /**
   * Taxonomies still waiting for the index folder. createTaxRmIndexFolder sets this back to null
   * once it has added them, so null means none are pending.
   */
  private List m_taxonomies = null;

  /**
   * Emptied by deleteTaxRmIndexFolder after the taxonomies and index resources are removed.
   */
  protected Map m_inboxFiller = new HashMap();

  /**
   * Classify the documents for the given taxonomy asynchronously.
   *
   * @param taxonomyName name of the taxonomy
   * @param docList documents to classify
   * @param context context to get resources
   * @throws WcmException if something fails
   */
  public void autoClassifyDocs(String taxonomyName, IResourceList docList, IResourceContext context) throws WcmException {
    // The read-only check comes before checkIndexIsActive. In read-only mode this throws
    // WcmReadOnlyException wrapping the cause, and no thread is started.
    try {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (ReadOnlyException e) {
      if (log.beInfo()) {
        log.infoT(AbstractClassificationIndex.class + ": autoClassifyDocs (line 4691) : ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    AutoClassifier autoClassifier = new AutoClassifier(taxonomyName, docList, context);
    // Runs in a background thread, so this returns before any document is classified. Later
    // failures are only logged, never thrown to the caller.
    startDaemonThread(autoClassifier);
  }

  /**
   * Classify the inbox of the given taxonomy asynchronously.
   *
   * @param taxonomyName name of the taxonomy
   * @param context context to get resources
   * @throws WcmException if something fails
   */
  public void autoClassifyDocs(String taxonomyName, IResourceContext context) throws WcmException {
    try {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (ReadOnlyException e) {
      if (log.beInfo()) {
        log.infoT(AbstractClassificationIndex.class + ": autoClassifyDocs (line 4717) : ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // The cast selects the rid-list constructor, because a bare null would be ambiguous between
    // the two constructors. A null list means the taxonomy's documents still to classify are used.
    AutoClassifier autoClassifier = new AutoClassifier(taxonomyName, (IRidList) null, context);
    startDaemonThread(autoClassifier);
  }

  /**
   * Automatically classify the documents with the given ridlist for the given
   * taxonomy asynchronously.
   */
  private class AutoClassifier implements Runnable {

    private String m_taxonomyName = null;
    private IRidList m_docRidList = null;
    private IResourceList m_docList = null;
    private IResourceContext m_context = null;

    /**
     * Defines a taxonomy for automatic classification. If the rid list is null,
     * the documents still to classify for the taxonomy are used.
     *
     * @param taxonomyName taxonomy to classify document
     * @param docRidList documents to determine the best category
     * @param context context to get resources
     */
    public AutoClassifier(String taxonomyName, IRidList docRidList, IResourceContext context) {
      m_taxonomyName = taxonomyName;
      m_docRidList = docRidList;
      m_context = context;
    }

    public AutoClassifier(String taxonomyName, IResourceList docList, IResourceContext context) {
      m_taxonomyName = taxonomyName;
      m_docList = docList;
      m_context = context;
    }

    /**
     * Catches every exception because nothing above the thread would see it. Start and finish go
     * to the application log at level 2, failure at level 0.
     */
    public void run() {
      try {
        logToAppLog(2, "Automatic classification for taxonomy " + m_taxonomyName + " started.", null);
        autoClassifyDocs();
        logToAppLog(2, "Automatic classification for taxonomy " + m_taxonomyName + " finished.", null);
      } catch (Exception e) {
        log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
        logToAppLog(0, "Automatic classification for taxonomy " + m_taxonomyName + " failed: " + e.getMessage(), null);
      }
    }

    private void autoClassifyDocs() throws WcmException {
      try {
        // Checked again because read-only mode may have been switched on between scheduling and
        // running.
        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
      } catch (ReadOnlyException e) {
        if (log.beInfo()) {
          log.infoT(AbstractClassificationIndex.class + ": autoClassifyDocs () : ReadOnly ON");
        }
        throw new WcmReadOnlyException("Read Only Mode Activated", e);
      }
      IResourceFactory resourceFactory = ResourceFactory.getInstance();
      IResourceList resources = null;
      // Neither list set means the documents still to classify for the taxonomy are used. A
      // resource list takes precedence over a rid list.
      if (m_docRidList == null && m_docList == null) {
        IRidList inboxDocRids = getDocumentRidsToClassify(m_taxonomyName, m_context);
        resources = resourceFactory.getResources(inboxDocRids, null, m_context);
      } else if (m_docList != null) {
        resources = m_docList;
      } else if (m_docRidList != null) {
        resources = resourceFactory.getResources(m_docRidList, null, m_context);
      } else {
        resources = new ResourceList();
      }
      if (log.beDebug()) {
        log.debugT("autoClassfiyDocs autoClassifySingleDoc for " + resources.size() + " resources started.");
      }
      IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
      IResourceListIterator it = resources.listIterator();
      // Read-only mode is polled before each resource. Once it turns on, the remaining resources
      // are skipped quietly, without an exception.
      while (it.hasNext() && !ReadOnlyHandler.getInstance().isReadOnly()) {
        try {
          // The indexer gets the enclosing index, not this Runnable. A failure on one resource is
          // logged and the loop goes on with the next.
          indexService.startResourceIndexer(it.next(), AbstractClassificationIndex.this);
        } catch (Exception e) {
          log.errorT("autoClassifyDocs: " + e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
        }
      }
    }
  }

  /**
   * Deletes index folder in taxman with all categories.
   * @param context Resource Context
   * @throws WcmException if something fails
   */
  protected void deleteTaxRmIndexFolder(IResourceContext context) throws WcmException {
    try {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (ReadOnlyException e) {
      if (log.beInfo()) {
        log.infoT(AbstractClassificationIndex.class + ": deleteTaxRmIndexFolder(IResourceContext context) :" + " ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();

    String taxManPrefix = getTaxonomyRmPrefix();
    ICollection rootFolder = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix), context);
    // Without the taxonomy root nothing is deleted and the call fails.
    if (rootFolder == null) throw new WcmException("no taxonomy manager configurated");
    ICollection indexFolder = null;
    RID indexFolderRid = RID.getRID(taxManPrefix).add(m_indexId);
    // Delete failures and a missing folder are only logged. The taxonomies are still removed and
    // the index resources cleared afterwards.
    try {
      indexFolder = (ICollection) ResourceFactory.getInstance().getResource(indexFolderRid, context);
      if (indexFolder != null) {
        indexFolder.delete();
      } else {
        log.warningT(new StringBuffer(indexFolderRid.toString()).append(" doesn't exist. Folder is not deleted.").toString());
      }
    } catch (Exception e) {
      log.errorT("can not delete index folder - " + LoggingFormatter.extractCallstack(e));
    }

    //remove all taxonomies from index
    List taxonomies = getTaxonomies();
    Iterator taxIterator = taxonomies.iterator();
    String taxName = null;
    while (taxIterator.hasNext()){
       taxName = (String) taxIterator.next();
       removeTaxonomy(taxName, context);
      }
    // Runs after every taxonomy has been removed through removeTaxonomy.
    clearResourcesOfClassificationIndex(context);

    m_inboxFiller.clear();
  }

  /**
   * Creates the folder of this index beneath the taxonomy root folder, if it
   * does not exist yet, and adds the taxonomies set before.
   * @param context Resource Context
   * @return the index folder
   * @throws WcmException if something fails
   */
  protected ICollection createTaxRmIndexFolder(IResourceContext context) throws WcmException {
    if (log.beDebug()) {
      log.debugT("AbstractClassificationIndex.createTaxRmIndexFolder: start");
    }
    try {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (ReadOnlyException e) {
      if (log.beInfo()) {
        log.infoT(AbstractClassificationIndex.class + ": createTaxRmIndexFolder(IResourceContext context) :" + " ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();

    if (log.beDebug()) {
      log.debugT("AbstractClassificationIndex.createTaxRmIndexFolder: is active");
    }
    String taxManPrefix = getTaxonomyRmPrefix();
    ICollection rootFolder = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix), context);
    if (rootFolder == null) throw new WcmException("no taxonomy manager configurated");

    if (log.beDebug()) {
      log.debugT("AbstractClassificationIndex.createTaxRmIndexFolder: create index folder");
    }
    // An existing folder is reused. Only a missing one is created, with an empty property map, so
    // repeated calls don't duplicate the folder.
    ICollection indexFolder = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId), context);
    if (indexFolder == null) {

      indexFolder = rootFolder.createCollection(m_indexId, new PropertyMap());
    }
    if (log.beDebug()) {
      log.debugT("AbstractClassificationIndex.createTaxRmIndexFolder: create tax folder");
    }
    //create all taxonomies which were set before index folder was created
    if (indexFolder != null && m_taxonomies != null) {
      // Only reached when the folder exists. If it is still null, the pending taxonomies stay for
      // a later call.
      Iterator taxonomiesIterator = m_taxonomies.iterator();
      String taxonomyName = null;
      if (taxonomiesIterator != null) {
        while (taxonomiesIterator.hasNext()) {
          taxonomyName = (String) taxonomiesIterator.next();
          addTaxonomy(taxonomyName, context);
        }
      }
      // Cleared so a second call does not add the same taxonomies again.
      m_taxonomies = null;
    }
    if (log.beDebug()) {
      log.debugT("AbstractClassificationIndex.createTaxRmIndexFolder: stop");
    }
    return indexFolder;
  }

  /**
   * Removes all assignements for documents to a category synchronously.
   * This methods needs the guid of the folder from the URI mapper.
   *
   * @param deletedCategoryFolder category folder beneath the taxonomy folder
   * @throws WcmException if something fails
   */
  public void removeCategoryAssignments(ICollection deletedCategoryFolder) throws WcmException {
    checkIndexIsActive();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
    
    // The URI mapper lookup is made with a path that starts with "/". For example "taxonomies/x"
    // becomes "/taxonomies/x".
    String taxonomyClassRidString = deletedCategoryFolder.getRID().toString();
    if (!taxonomyClassRidString.startsWith("/")) {
      taxonomyClassRidString = new StringBuffer("/").append(taxonomyClassRidString).toString();
    }

    String taxClassGuid = uriMapper.getConstantID(RID.getRID(taxonomyClassRidString));
    // Without a guid the documents cannot be matched to the category. Nothing is removed and no
    // exception is thrown, only an info log entry.
    if (taxClassGuid != null) {
      List appPropServices = getIndexAppServices();
      CategoryRemover categoryRemover = new CategoryRemover(deletedCategoryFolder, taxClassGuid, appPropServices);
      // run() is called directly, so removal is synchronous in the caller's thread. Its exceptions
      // are caught and logged inside run and do not reach the caller.
      categoryRemover.run();
    } else {
      if (log.beInfo()) {
        log.infoT("Can't remove category assignments from documents for category " + taxonomyClassRidString + ". No guid of folder in URIMapper available.");
      }
    }
  }

  /**
   * Removes the assignments of a deleted category from the documents.
   */
  private class CategoryRemover implements Runnable {

    private String taxClassGuid = null;
    private ICollection deletedCategoryFolder = null;
    private IResourceFactory resFactory = null;
    private List appPropServices = null;

    /**
     * @param deletedCategoryFolder deleted category folder in taxmanstore
     * @param taxClassGuid guid of the deleted category folder
     * @param appPropServices application property services of the index
     * @throws ResourceException if the resource factory is not available
     */
    public CategoryRemover(ICollection deletedCategoryFolder, String taxClassGuid, List appPropServices) throws ResourceException {
      // Throws ResourceException if the resource factory cannot be obtained.
      this.deletedCategoryFolder = deletedCategoryFolder;
      this.taxClassGuid = taxClassGuid;
      this.appPropServices = appPropServices;
      resFactory = ResourceFactory.getInstance();
    }

    public void run() {
      try {
        removeCategoryAssignments();
      } catch (Exception e) {
        log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
        try {
          logToAppLog(0, "Declassifiing deleted category " + deletedCategoryFolder.getRID().getPath() + " from classified documents failed: " + e.getMessage(), null);
        } catch (ResourceException re) {
          log.errorT(re.getMessage() + " - " + LoggingFormatter.extractCallstack(re));
        }
      }
    }

    private void removeCategoryAssignments() throws WcmException {
      try {
        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
      } catch (ReadOnlyException e) {
        if (log.beInfo()) {
          log.infoT(AbstractClassificationIndex.class + ": removeCategoryAssignments() :" + " ReadOnly ON");
        }
        throw new WcmReadOnlyException("Read Only Mode Activated", e);
      }
      String taxonomyName = ClassificationUtils.getTaxonomyNameFromRid(deletedCategoryFolder.getRID());
      boolean indexExists = true;
      IResourceContext context = deletedCategoryFolder.getContext();
      IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");

      Iterator appPropServiceIterator = appPropServices.iterator();
      // Once any document has no classification index, indexExists stays false. The current lists
      // are still iterated but nothing more is removed, and no further services are processed.
      while (appPropServiceIterator.hasNext() && indexExists) {
        IApplicationProperties appPropService = (IApplicationProperties) appPropServiceIterator.next();
        // A one-element list restricts the document query to the current service.
        List serviceList = new ArrayList();
        serviceList.add(appPropService);
        IRidList docsWithClassification = getClassDocumentRids(deletedCategoryFolder, serviceList);
        IPropertyName taxPropName = getPropertyNameTaxonomy(taxonomyName);
        IResourceAppPropertyMap resourcePropertyMap = appPropService.getProperty(taxPropName, docsWithClassification, context);
        IRidIterator it = docsWithClassification.listIterator();
        while (it.hasNext()) {
          RID rid = it.next();
          IAppProperty property = resourcePropertyMap.get(rid);
          logGetPropertyGuids(property, taxPropName, rid);
          IIndex thisIndex = indexService.getIndexForResource(rid, "classification");
          if (thisIndex == null) {
            indexExists = false;
          }
          if (indexExists && property != null) {
            // Only the taxonomy assignment passes true. A document that loses its last category
            // there is set back to TO_CLASSIFY. Training and declassified lists pass false and
            // keep their status.
            removeCategory(property, rid, taxonomyName, appPropService, context, true);
          }
        }

        IRidList docsWithTraining = getClassTrainingDocuments(deletedCategoryFolder.getRID(), deletedCategoryFolder.getContext(), appPropService);
        IPropertyName trainingPropName = getPropertyNameTrainingClasses();
        resourcePropertyMap = appPropService.getProperty(trainingPropName, docsWithTraining, context);
        it = docsWithTraining.listIterator();
        while (it.hasNext()) {
          RID rid = it.next();
          IAppProperty property = resourcePropertyMap.get(rid);
          logGetPropertyGuids(property, trainingPropName, rid);
          IIndex thisIndex = indexService.getIndexForResource(rid, "classification");
          if (thisIndex == null) {
            indexExists = false;
          }
          if (indexExists && property != null) {
            removeCategory(property, rid, taxonomyName, appPropService, context, false);
          }
        }

        IRidList docsWithDeclass = getClassDeclassifiedDocuments(deletedCategoryFolder.getRID(), deletedCategoryFolder.getContext(), appPropService);
        IPropertyName declassifiedPropName = getPropertyNameManuallyDeclassifiedClasses();
        resourcePropertyMap = appPropService.getProperty(declassifiedPropName, docsWithDeclass, context);
        it = docsWithDeclass.listIterator();
        while (it.hasNext()) {
          RID rid = it.next();
          IAppProperty property = resourcePropertyMap.get(rid);
          logGetPropertyGuids(property, declassifiedPropName, rid);
          IIndex thisIndex = indexService.getIndexForResource(rid, "classification");
          if (thisIndex == null) {
            indexExists = false;
          }
          if (indexExists && property != null) {
            removeCategory(property, rid, taxonomyName, appPropService, context, false);
          }
        }
      }
    }

    /**
     * Removes taxClassGuid from the property's values. It deletes the property if no value is left
     * and otherwise writes the reduced list back. setStatus controls whether an emptied document
     * is marked TO_CLASSIFY again.
     */
    private void removeCategory(IAppProperty property, RID rid, String taxonomyName, IApplicationProperties appPropService, IResourceContext context, boolean setStatus) throws WcmException {
      try {
        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
      } catch (ReadOnlyException e) {
        if (log.beInfo()) {
          log.infoT(AbstractClassificationIndex.class + ": removeCategory (line 5095) :" + " ReadOnly ON");
        }
        throw new WcmReadOnlyException("Read Only Mode Activated", e);
      }
      // A property with null values is left untouched.
      List values = property.getValues();
      if (values != null) {
        //remove taxonomy class guid
        for (int i =0; i< values.size(); i++){
          String guid = (String)values.get(i);
          if (guid.equals(taxClassGuid)){
            values.remove(i);
          }
        }
        //set new property
        if (values.size() == 0) {
          if (log.beDebug()) {
            log.debugT(new StringBuffer("Try to delete ").append(property.getPropertyName().getName()).append(" property of ").append(rid.toString()).toString());
          }
          try {
            logDeleteProperty(property.getPropertyName(), rid);
            appPropService.deleteProperty(property.getPropertyName(), rid, context);
          } catch (Exception e) {
            if (log.beDebug()) {
              log.debugT(e.getMessage());
            }
          }
          if (setStatus) {
            IResource doc = null;
            try {
              // If the document cannot be loaded, the error is logged and its status stays
              // unchanged.
              doc = resFactory.getResource(rid, context);
            } catch (Exception e) {
              log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
            }
            if (doc != null) {
              try {
                setDocumentClassificationStatus(doc, taxonomyName, ClassificationStatus.TO_CLASSIFY);
              } catch (Exception e) {
                if (log.beDebug()) {
                  log.debugT(e.getMessage());
                }
              }
            }
          }
        } else {
          if (log.beDebug()) {
            log.debugT(new StringBuffer("Try to update ").append(property.getPropertyName().getName()).append(" property of ").append(rid.toString()).toString());
          }
          try {
            logSetPropertyGuids(property, rid);
            appPropService.setProperty(property, rid);
          } catch (Exception e) {
            if (log.beDebug()) {
              log.debugT(e.getMessage());
            }
          }
        }
      }
    }

  }
}
