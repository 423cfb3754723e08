package com.torberel.wcm.service.indexmanagement.retrieval.classification;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.TaxonomyType;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a document classification by index
 */
abstract public class AbstractClassificationIndex extends AbstractIndex {

	private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());
	
	private static final String CM_TAX_NS = "http://torberel.com/xmlns/cm" +":tax";
	
	/**
	 * Null means not yet known. Set only by setIndexOnlyClassifiedDocs.
	 */
	private Boolean m_indexOnlyClassifiedDocs = null;

	/**
	 * Keeps those old training classes that are still classes of the document, adds the
	 * additional training classes and persists the result
	 * @param document
	 * @param oldTrainingClassGuids
	 * @param newDocTaxClassGuids
	 * @param additionalTrainingClassGuids
	 * @param propertiesManager
	 * @throws WcmException
	 */
	private void setNewTrainingClasses(
		IResource document,
		List oldTrainingClassGuids,
		List newDocTaxClassGuids,
		List additionalTrainingClassGuids,
		IApplicationProperties propertiesManager)
		throws WcmException {
		// Every writing method checks read-only mode first and fails with WcmReadOnlyException,
		// carrying the cause, before anything is written.
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "setNewTrainingClasses"
						+ " (line 4131) : ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		// The passed list is changed in place. Entries are dropped through the iterator so the
		// loop can remove while it iterates. Old training classes survive only if the document
		// still has them.
		Iterator oldTrainingClassGuidIterator = oldTrainingClassGuids.iterator();
		while (oldTrainingClassGuidIterator.hasNext()) {
			String guid = (String) oldTrainingClassGuidIterator.next();
			if (!newDocTaxClassGuids.contains(guid)) {
				oldTrainingClassGuidIterator.remove();
			}
		}
		// Appended without a duplicate check; collectXXX fills this list only with GUIDs not
		// already in the old training classes.
		oldTrainingClassGuids.addAll(additionalTrainingClassGuids);
		IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		IAppProperty propTrainingClasses =
			new AppProperty(propNameTrainingClasses, PropertyType.STRING, oldTrainingClassGuids, null, false);
		logSetPropertyGuids(propTrainingClasses, document.getRID());
		// Replaces the whole training class property of the document with the merged list.
		propertiesManager.setProperty(propTrainingClasses, document);
	}

	/** 
	 * Adjusts the classification status of the document for one taxonomy to its new classes.
	 * @param document
	 * @param taxonomy
	 * @param newClassesOfOneTaxonomy
	 * @param indexDocumentClassification
	 * @param sendLinkEvents
	 * @param notToSend
	 * @throws WcmException
	 */
	private void changeClassificationStatus(
		IResource document,
		String taxonomy,
		IRidList newClassesOfOneTaxonomy,
		boolean indexDocumentClassification,
		boolean sendLinkEvents,
		String notToSend)
		throws WcmException {
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "changeClassificationStatus"
						+ " (line 4172) : ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		ClassificationStatus oldClassificationStatus = getDocumentClassificationStatus(document, taxonomy);
		// An empty class list only changes CLASSIFIED or TO_CLASSIFY documents; every other status
		// is kept. With index classification the document becomes TEMP_NOT_TO_CLASSIFY, otherwise
		// it is queued as TO_CLASSIFY again.
		if (newClassesOfOneTaxonomy.size() == 0) {
			if (oldClassificationStatus.equals(ClassificationStatus.CLASSIFIED)
				|| oldClassificationStatus.equals(ClassificationStatus.TO_CLASSIFY)) {
				if (indexDocumentClassification) {
					setDocumentClassificationStatus(document, taxonomy, ClassificationStatus.TEMP_NOT_TO_CLASSIFY, sendLinkEvents, notToSend);
				} else {
					setDocumentClassificationStatus(document, taxonomy, ClassificationStatus.TO_CLASSIFY, sendLinkEvents, notToSend);
				}
			}
		} else if (oldClassificationStatus.equals(ClassificationStatus.NEVER_TO_CLASSIFY)) {
			// a document that gets classes is no longer NEVER_TO_CLASSIFY
			setDocumentClassificationStatus(document, taxonomy, ClassificationStatus.CLASSIFIED, sendLinkEvents, notToSend);
		}
	}

	/**
	 * Overrides the classes of the document for one taxonomy
	 * @param propertiesManager
	 * @param document
	 * @param taxonomy
	 * @param newTaxClassGuidsOfOneTaxonomy
	 * @throws WcmException
	 */
	private void setNewClassificationforOneTax(
		IApplicationProperties propertiesManager,
		IResource document,
		String taxonomy,
		List newTaxClassGuidsOfOneTaxonomy)
		throws WcmException {
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "setNewClassificationforOneTax"
						+ " (line 4219) : ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		IPropertyName taxAppPropertyName = getPropertyNameTaxonomy(taxonomy);
		IAppProperty taxAppProperty =
			new AppProperty(taxAppPropertyName, PropertyType.STRING, newTaxClassGuidsOfOneTaxonomy, null, false);
		logSetPropertyGuids(taxAppProperty, document.getRID());
		// Replaces all stored classes of this taxonomy for the document; classes of other
		// taxonomies are not touched.
		propertiesManager.setProperty(taxAppProperty, document);
	}

	/**
	 * Collects the differences between the new taxonomy classes and the old taxonomy classes and their training status:
	 * new taxonomy classes of this taxonomy (newTaxClassGuidsOfOneTaxonomy)
	 * all new taxonomy classes of the document (newDocTaxClassGuids)
	 * taxonomy classes that are not old classes (additionalTaxonomyClasses)
	 * additional training classes (additionalTrainingClassGuids)
	 * @throws WcmException
	 */
	private void collectXXX(
		IRidList newClassesOfOneTaxonomy,
		List oldClassesStringList,
		List oldTrainingClassGuids,
		List oldManDeclassClassGuids,
		boolean isTrainingDocument,
		IUriMapperService uriMapper,
		List newTaxClassGuidsOfOneTaxonomy,
		IRidList additionalTaxonomyClasses,
		List newDocTaxClassGuids,
		List additionalTrainingClassGuids)
		throws WcmException {
		IRidIterator newClassesOfOneTaxonomyIterator = newClassesOfOneTaxonomy.listIterator();
		while (newClassesOfOneTaxonomyIterator.hasNext()) {
			RID taxClass = newClassesOfOneTaxonomyIterator.next();
			// Old and new classes are compared by their string form, not as RID objects.
			if (!oldClassesStringList.contains(taxClass.toString())) {
				// this is not an old taxonomy class
				additionalTaxonomyClasses.add(taxClass);
			}
			// Unlike getNewManuellDeclassifiedGuids, this creates a constant ID when the class has
			// none, so every new class gets a GUID.
			String taxClassGuid = uriMapper.getCreateConstantID(taxClass);
			newTaxClassGuidsOfOneTaxonomy.add(taxClassGuid);
			newDocTaxClassGuids.add(taxClassGuid);
			// add training class to all training classes if it is either a manually declassified class or a new taxonomy class
			if (isTrainingDocument
				&& !oldTrainingClassGuids.contains(taxClassGuid)
				&& !additionalTrainingClassGuids.contains(taxClassGuid)
				&& (oldManDeclassClassGuids.contains(taxClassGuid)
					|| !oldClassesStringList.contains(taxClass.toString()))) {
				{
					additionalTrainingClassGuids.add(taxClassGuid);
				}
			}

		}
	}

	/**
	 * Adds the classes which the document currently has in the given taxonomy to currClassesStringList
	 */
	private void getClassesOfTaxonomyAsStringList(IDocClassificationMap currDocClassification, String taxonomy, List currClassesStringList) {
		// A taxonomy without classes yields null and adds nothing.
		IRidList currTaxClasses = currDocClassification.getClasses(taxonomy);
		if (currTaxClasses != null) {
			IRidIterator currClassesIterator = currTaxClasses.listIterator();
			while (currClassesIterator.hasNext()) {
				currClassesStringList.add(currClassesIterator.next().toString());
			}
		}
	}

	/**
	 * Adds the constant IDs of the removed taxonomy classes that have one
	 * @param removedTaxonomyClasses
	 * @param additionalManDeclassClassGuids
	 * @param uriMapper
	 * @throws WcmException
	 */
	private void getNewManuellDeclassifiedGuids(
		IRidList removedTaxonomyClasses,
		List additionalManDeclassClassGuids,
		IUriMapperService uriMapper)
		throws WcmException {
		int numberRemoved = removedTaxonomyClasses.size();
		for (int i = 0; i < numberRemoved; i++) {
			RID removedRid = removedTaxonomyClasses.get(i);
			String guid = uriMapper.getConstantID(removedRid);
			// Removed classes without a constant ID are skipped, since they cannot be stored as
			// GUIDs.
			if (guid != null) {
				additionalManDeclassClassGuids.add(guid);
			}
		}
	}

	/**
	 * Adds the RIDs of old taxonomy classes which are no longer among the new classes of the document
	 * to removedTaxonomyClasses
	 */
	private void getRemovedTaxonomyClasses(IDocClassificationMap currDocClassification, IDocClassificationMap documentClassificationMap, IRidList removedTaxonomyClasses) {
		List updatedClassesStringList = getClassesStringList(documentClassificationMap);
		List oldClassesStringList = getClassesStringList(currDocClassification);
		Iterator oldClassesStringIterator = oldClassesStringList.iterator();
		while (oldClassesStringIterator.hasNext()) {
			String oldClassString = (String) oldClassesStringIterator.next();
			// Both lists span all taxonomies, so a class that moved to another taxonomy of the
			// document does not count as removed.
			if (!updatedClassesStringList.contains(oldClassString)) {
				removedTaxonomyClasses.add(RID.getRID(oldClassString));
			}
		}
	}

	/**
	 * Reads the current training and manually declassified classes of the document
	 * @param document
	 * @param trainingClassGuids
	 * @param manDeclassClassGuids
	 * @param propertiesManager
	 * @throws WcmException
	 */
	private void getActualTrainingAndDeclassifiedGuids(
		IResource document,
		List trainingClassGuids,
		List manDeclassClassGuids,
		IApplicationProperties propertiesManager)
		throws WcmException {
		IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		IAppProperty propTrainingClasses = propertiesManager.getProperty(propNameTrainingClasses, document);
		logGetPropertyGuids(propTrainingClasses, propNameTrainingClasses, document.getRID());
		// A missing property leaves the caller's list unchanged; values are appended to whatever
		// it already holds.
		if (propTrainingClasses != null) {
			trainingClassGuids.addAll(propTrainingClasses.getValues());
		}
		IPropertyName propNameManDeclassClasses = getPropertyNameManuallyDeclassifiedClasses();
		IAppProperty propManDeclassClasses = propertiesManager.getProperty(propNameManDeclassClasses, document);
		logGetPropertyGuids(propManDeclassClasses, propNameManDeclassClasses, document.getRID());
		if (propManDeclassClasses != null) {
			manDeclassClassGuids.addAll(propManDeclassClasses.getValues());
		}
	}

	/**
	 * Lists the classes of all taxonomies of the classification map as strings
	 * @param documentClassification
	 * @return list of class strings
	 */
	public List getClassesStringList(IDocClassificationMap documentClassification) {
		// Classes of all taxonomies are flattened into one list; a class found in two taxonomies
		// appears twice.
		List classesStringList = new ArrayList();
		Iterator taxIterator = documentClassification.getTaxonomyNameSet().iterator();
		IRidList taxClasses = null;
		String taxonomy = null;
		IRidIterator taxClassesIterator = null;
		RID taxClass = null;
		while (taxIterator.hasNext()) {
			taxonomy = (String) taxIterator.next();
			taxClasses = documentClassification.getClasses(taxonomy);
			taxClassesIterator = taxClasses.listIterator();
			while (taxClassesIterator.hasNext()) {
				taxClass = taxClassesIterator.next();
				classesStringList.add(taxClass.toString());
			}
		}
		return classesStringList;
	}

	public void setDocListClassification(IDocClassificationMapList documentClassificationMapList) throws WcmException {
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "setDocListClassification"
						+ " (line 4397) : ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		// Checked once for the whole batch, before any map is written.
		checkIndexIsActive();
		IDocClassificationMapIterator mapIterator = documentClassificationMapList.listIterator();
		IDocClassificationMap map = null;
		while (mapIterator.hasNext()) {
			// The check is repeated per map so a batch stops at the first map after read-only mode
			// turns on; maps already processed stay stored.
			try {
				ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
			} catch (ReadOnlyException e) {
				if (log.beInfo()) {
					log.infoT(
						AbstractClassificationIndex.class
							+ ": "
							+ "setDocListClassification"
							+ " (line 4414) : ReadOnly ON");
				}
				throw new WcmReadOnlyException("Read Only Mode Activated", e);
			}
			map = mapIterator.next();
			setDocClassification(map);
		}
	}

	/**
	 * Gets the ApplicationPropertiesService
	 * @param resource IResource
	 * @return IApplicationProperties
	 * @throws WcmException
	 */
	private IApplicationProperties getApplicationPropertiesService(IResource resource) throws WcmException {
		return getApplicationPropertiesService(resource.getRepositoryManager());
	}

	/**
	 * Gets the ApplicationPropertiesService
	 * @param rm IRepositoryManager
	 * @return IApplicationProperties
	 * @throws WcmException
	 */
	private IApplicationProperties getApplicationPropertiesService(IRepositoryManager rm) throws WcmException {
		return (IApplicationProperties) ResourceFactory.getInstance().getServiceFactory().getRepositoryService(
			rm,
			"AppPropertiesRepositoryService");
	}

	public void setTaxonomyType(String taxonomyName, TaxonomyType taxonomyType) throws WcmException {
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "setTaxonomyType"
						+ " (line 4446) : ReadOnly ON");
			}
			
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		checkIndexIsActive();
		// Query-based taxonomies need an index implementing IQBClassificationIndex; the check
		// comes before anything is stored.
		if (taxonomyType.equals(TaxonomyType.QUERY_BASED)) {
			if (!(this instanceof IQBClassificationIndex)) {
				throw new WcmException("Index doesn't implement interface IQBClassificationIndex!");
			}
		}

		RID taxonomyRid = getSpecialFolderRID(taxonomyName, SpecialFolder.TAXONOMY);
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(taxonomyRid);
		// Without a repository manager for the taxonomy folder the type is silently not stored.
		if (rm != null) {
			IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
			IPropertyName taxTypePropName = PropertyName.getPN(CM_TAX_NS, "taxonomyType");
			IAppProperty taxTypeProp = new AppProperty(taxTypePropName, taxonomyType.toString(), null, true);
			// no TRANSACTION here
			propertiesManager.setProperty(taxTypeProp, taxonomyRid);
		}
	}

	public void setIndexOnlyClassifiedDocs(boolean indexOnlyClassifiedDocs) throws WcmException {
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "setIndexOnlyClassifiedDocs"
						+ " (line 4481) : ReadOnly ON");
			}
			
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		Boolean onlyClassifiedDocs = new Boolean(indexOnlyClassifiedDocs);
		checkIndexIsActive();

		// The index-wide flag lives on the same special folder that isIndexOnlyClassifiedDocs
		// reads.
		RID indexRid = getSpecialFolderRID("", SpecialFolder.TAXONOMY);
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(indexRid);
		if (rm != null) {
			IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
			IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "indexOnlyClassifiedDocs");
			IAppProperty property = new AppProperty(propName, onlyClassifiedDocs.toString(), null, true);
			// no TRANSACTION here
			propertiesManager.setProperty(property, indexRid);
			// The cache is updated only after the property write returned, so it never holds a
			// value that was not stored. Without a repository manager neither is changed.
			m_indexOnlyClassifiedDocs = onlyClassifiedDocs;
		}
	}

	public TaxonomyType getTaxonomyType(String taxonomyName) throws WcmException {
		// Anything other than the stored QUERY_BASED string, including a missing property or
		// repository manager, reads as SAMPLE_BASED.
		TaxonomyType taxType = TaxonomyType.SAMPLE_BASED;

		RID taxonomyRid = getSpecialFolderRID(taxonomyName, SpecialFolder.TAXONOMY);
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(taxonomyRid);
		if (rm != null) {
			IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
			IPropertyName taxTypePropName = PropertyName.getPN(CM_TAX_NS, "taxonomyType");
			IAppProperty taxTypeProp = propertiesManager.getProperty(taxTypePropName, taxonomyRid);
			if (taxTypeProp != null) {
				String taxTypeString = taxTypeProp.getStringValue();
				if (taxTypeString.equals(TaxonomyType.QUERY_BASED.toString())) {
					taxType = TaxonomyType.QUERY_BASED;
				}
			}
		}

		return taxType;
	}

	public TaxonomyType getTaxonomyTypeNewEnum(String taxonomyName) throws WcmException {
		return getTaxonomyType(taxonomyName);
	}

	public boolean isIndexOnlyClassifiedDocs() throws WcmException {
		// The cache is filled only by setIndexOnlyClassifiedDocs; a value read from the property
		// below is returned without being cached.
		if (m_indexOnlyClassifiedDocs != null) {
			return m_indexOnlyClassifiedDocs.booleanValue();
		}
		RID indexRid = getSpecialFolderRID("", SpecialFolder.TAXONOMY);
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(indexRid);
		if (rm != null) {
			IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
			IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "indexOnlyClassifiedDocs");
			IAppProperty property = propertiesManager.getProperty(propName, indexRid);
			if (property != null) {
				String propertyString = property.getStringValue();
				if (propertyString.equals(Boolean.FALSE.toString())) {
					return false;
				} else if (propertyString.equals(Boolean.TRUE.toString())) {
					return true;
				}
			}
		}
		// A missing or unrecognised stored value is repaired by writing false, so this getter can
		// write and can throw WcmReadOnlyException in read-only mode. If no repository manager
		// exists, nothing is stored and the cache stays null, so every later call repeats the
		// lookup.
		setIndexOnlyClassifiedDocs(false);
		return false;
	}

	public IQueryFolder getQueryFolder(RID taxonomyClassRid) throws WcmException {
		IQueryFolder queryFolder = null;
		Exception qf = null;
		try {
			// The class is loaded by name and built through its (String, RID) constructor with
			// this index's ID; any failure is rethrown as WcmException with the cause attached.
			queryFolder =
				(IQueryFolder) CrtClassLoaderRegistry.forName(
					"com.torberel.wcm.service.indexmanagement.retrieval.classification.QueryFolder").getConstructor(
					new Class[] { String.class, RID.class }).newInstance(new Object[] { getIndexId(), taxonomyClassRid });

		} catch (Exception e) {
			qf = e;
		} finally {
			if (qf != null) {
				throw new WcmException("AbstractClassificationIndex: unable to get query folder instance: " + qf.getMessage(), qf);
			}
		}
		return queryFolder;
	}

	public IRidList getDocumentTrainingClasses(IResource document) throws WcmException {
		IRidList trainingClassRids = new RidList();
		IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
		IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		IAppProperty propTrainingClasses = propertiesManager.getProperty(propNameTrainingClasses, document);
		logGetPropertyGuids(propTrainingClasses, propNameTrainingClasses, document.getRID());
		// guids (String) of training classes
		List trainingClassGuids = null;
		if (propTrainingClasses != null) {
			trainingClassGuids = propTrainingClasses.getValues();
			Iterator guidIterator = trainingClassGuids.iterator();
			String guid = null;
			RID taxClass = null;
			while (guidIterator.hasNext()) {
				guid = (String) guidIterator.next();
				taxClass = getRIDFromConstantID(guid);
				// GUIDs that no longer resolve to a non-empty RID are skipped, so the result can
				// be shorter than the stored list.
				if ((taxClass != null) && (taxClass.length() > 0)) {
					trainingClassRids.add(RID.getRID(taxClass.toString()));
				}
			}
		}
		return trainingClassRids;
	}

	public IRidList getManuallyDeclassifiedClasses(IResource document) throws WcmException {
		IRidList manDeclassClassRids = new RidList();
		IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
		IPropertyName propNameManDeclassClasses = getPropertyNameManuallyDeclassifiedClasses();
		IAppProperty propManDeclassClasses = propertiesManager.getProperty(propNameManDeclassClasses, document);
		logGetPropertyGuids(propManDeclassClasses, propNameManDeclassClasses, document.getRID());
		// guids (String) of man. declassified classes
		List manDeclassClassGuids = null;
		if (propManDeclassClasses != null) {
			manDeclassClassGuids = propManDeclassClasses.getValues();
			Iterator guidIterator = manDeclassClassGuids.iterator();
			String guid = null;
			RID taxClass = null;
			while (guidIterator.hasNext()) {
				guid = (String) guidIterator.next();
				taxClass = getRIDFromConstantID(guid);
				// GUIDs that no longer resolve to a non-empty RID are skipped.
				if ((taxClass != null) && (taxClass.length() > 0)) {
					manDeclassClassRids.add(RID.getRID(taxClass.toString()));
				}
			}
		}
		return manDeclassClassRids;
	}

	public void autoClassifyDocs(String taxonomyName, IRidList docRidList, IResourceContext context) throws WcmException {
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		} catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(
					AbstractClassificationIndex.class
						+ ": "
						+ "autoClassifyDocs"
						+ " (line 4661) : ReadOnly ON");
			}
			
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		checkIndexIsActive();
		AutoClassifier autoClassifier = new AutoClassifier(taxonomyName, docRidList, context);

		// Classification runs in the background; this returns before any document is classified,
		// and read-only mode is only checked here at the start.
		startDaemonThread(autoClassifier);
	}

}
