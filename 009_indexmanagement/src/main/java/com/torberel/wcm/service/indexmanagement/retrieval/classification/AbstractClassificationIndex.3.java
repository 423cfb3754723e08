package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class AbstractClassificationIndex extends AbstractIndex {
	private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());
	private static final String CM_TAX_NS = "http://torberel.com/xmlns/cm" + ":tax";
	private List m_taxonomies = null;
	
	public IRidList getClassDocumentRids(RID taxonomyClassRid, IResourceContext context, List appPropertyServices) throws WcmException {
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocumentRids: start");
		}
		IRidList ridList = null;
		RID taxClassUriObj = taxonomyClassRid;
		String taxonomyClassUri = taxClassUriObj.toString();
		// The URI mapper is called with a rooted path, so a missing leading slash is added first.
		if (!taxonomyClassUri.startsWith("/")) {
			taxonomyClassUri = "/" + taxonomyClassUri;
		}
		String taxonomyName = ClassificationUtils.getTaxonomyNameFromRid(taxonomyClassRid);
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocumentRids: mapper start");
		}
		// use UriMapper to get ConstantId
		IUriMapperService uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
		// Looks up the constant id of the normalised class URI. If it is null, no search runs and
		// an empty list is returned. This method never returns null.
		String taxClassGuid = uriMapper.getCreateConstantID(RID.getRID(taxonomyClassUri));
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocumentRids: mapper stop");
		}
		try {
			if (taxClassGuid != null) {
				if (log.beDebug()) {
					log.debugT("AbstractClassificationIndex.getClassDocumentRids: search db");
				}
				ridList = searchDbForClassDocuments(taxonomyName, taxClassGuid, context, appPropertyServices);
			}
		} catch (Exception e) {
			log.errorT("AbstractClassificationIndex.getClassDocumentRids: " + LoggingFormatter.extractCallstack(e));
			throw new WcmException(e);
		}
		if(ridList == null){
			ridList = new RidList();
		}
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocumentRids: stop");
		}
		return ridList;
	}

	public Collection getBestClassesOld(IResourceList resourceDocuments, String taxonomyName) throws WcmException {
		checkIndexIsActive();
		Collection docsClassificationResults = null;
		BestClassesSensitivity sensitivity = getTaxonomyBestClassesSensitivity(taxonomyName);
		// Classifies with start 0 and at most 20 results, the same limit the two-argument
		// getBestClasses passes.
		docsClassificationResults = internalClassifyDocuments(resourceDocuments, taxonomyName, 0, 20);
		Iterator docsIterator = docsClassificationResults.iterator();
		IClassificationResult doc = null;
		float deltaSum = 0;
		float deltaSumTmp = 0;
		float nextRankValue = 0;
		float rankValue = 0;
		List results = null;
		Collection removedClasses = null;
		ListIterator resultsIterator = null;
		IClassificationClass clClass = null;
		float maxDeltaSumRelative = 0;
		while (docsIterator.hasNext()) {
			doc = (IClassificationResult) docsIterator.next();
			if (log.beDebug()) {
				log.debugT("======================================================");
				log.debugT("Classified document: " + doc.getRid().toString());
			}
			// The loop walks a copy, and removals go to the document's own collection only after
			// the loop, so the live results are never changed while being iterated.
			results = new ArrayList(doc.getResults());
			resultsIterator = results.listIterator();
			removedClasses = new ArrayList();
			nextRankValue = 0;
			rankValue = 0;
			deltaSum = 0;
			deltaSumTmp = 0;
			maxDeltaSumRelative = -1;
			while (resultsIterator.hasNext()) {
				clClass = (IClassificationClass) resultsIterator.next();
				rankValue = clClass.getRankValue();
				if (resultsIterator.hasNext()) {
					// Peek at the following class, then step back. previous() returns the same
					// element, so the outer next() still visits it. The last class compares
					// against 0.
					nextRankValue = ((IClassificationClass) resultsIterator.next()).getRankValue();
					resultsIterator.previous();
				}
				else {
					nextRankValue = 0;
				}
				// maxDeltaSumRelative is reset to -1 for each document, so this block runs on the
				// first class. For MANUAL no branch matches and all factors stay 0, so the limit
				// is 0. Then no class passes the "deltaSum < limit" test, and the document ends
				// with no results.
				if (maxDeltaSumRelative < 0) {
					float raiseFactor = 0;
					float maxDeltaSum = 0;
					float offsetFactor = 0;
					if (sensitivity.equals(BestClassesSensitivity.HIGH)) {
						raiseFactor = getBestClassesRaiseFactorHigh();
						maxDeltaSum = getBestClassesMaxDeltaSumHigh();
						offsetFactor = getBestClassesOffsetFactorHigh();
					}
					else if (sensitivity.equals(BestClassesSensitivity.MEDIUM)) {
						raiseFactor = getBestClassesRaiseFactorMedium();
						maxDeltaSum = getBestClassesMaxDeltaSumMedium();
						offsetFactor = getBestClassesOffsetFactorMedium();
					}
					else if (sensitivity.equals(BestClassesSensitivity.LOW)) {
						raiseFactor = getBestClassesRaiseFactorLow();
						maxDeltaSum = getBestClassesMaxDeltaSumLow();
						offsetFactor = getBestClassesOffsetFactorLow();
					}					
					// The limit is computed once per document, from the first (highest) class
					// only: raiseFactor * maxDeltaSum * rank + offsetFactor * maxDeltaSum. With
					// factors 1, 1000 and 0.5 and a top rank of 0.9, that is 900 + 500 = 1400.
					maxDeltaSumRelative = new Double(new Float(raiseFactor * maxDeltaSum * rankValue).doubleValue() + (new Float(offsetFactor * maxDeltaSum).doubleValue())).floatValue();
					if (log.beDebug()) {
						log.debugT("Relative max delta sum: " + maxDeltaSumRelative);
					}
				}
				if (deltaSum < maxDeltaSumRelative) {
					deltaSumTmp = deltaSum;
					// Each kept class adds (rank - next rank) * rank * 10000 to the running sum.
					// With rank 0.95 and next 0.80 that adds 0.15 * 0.95 * 10000 = 1425.
					deltaSum = deltaSum + ((rankValue - nextRankValue) * rankValue * 10000);	
					if (deltaSum >= maxDeltaSumRelative) {
						// If that step would reach the limit, the class is still kept, but the sum
						// is rebuilt from the previous sum plus rank * rank * 10000 (0.95 gives
						// 9025), so the limit is reached and every later class goes to
						// removedClasses.
						deltaSum = deltaSumTmp + ((rankValue) * rankValue * 10000);	
					} 
					if (log.beDebug()) {
						log.debugT("----------------------------------------------------------");
						log.debugT("Adding class: " + clClass.getResultClassRid().toString());
						log.debugT("Rank value: " + rankValue * 100 + "%");
						log.debugT("Delta to next class: " + (rankValue - nextRankValue) * 100 + "%");
						log.debugT("Sum of rank delta multiplicated with rank: " + deltaSum);
					}
				}
				else {
					if (log.beDebug()) {
						log.debugT("----------------------------------------------------------");
						log.debugT("Removing class: " + clClass.getResultClassRid().toString());
						log.debugT("Rank value: " + rankValue * 100 + "%");
					}
					removedClasses.add(clClass);
				}
			}
			// If the kept classes never pushed the sum up to the limit, the ranking is too flat
			// and the document gets no classes at all. Otherwise only the classes after the
			// crossing point are dropped.
			if (deltaSum < maxDeltaSumRelative) {
				doc.getResults().clear();
				log.debugT("Sum of rank delta multiplicated with rank is not big enough. Returning no results.");
			}
			else {
 				doc.getResults().removeAll(removedClasses);
				if (log.beDebug()) {
					log.debugT("Number of results: " + doc.getResults().size());
				}
			}
		}
		return docsClassificationResults;
	}

	/**
	 * Classifies documents, specified nu the given resource list and returns the best fitting
	 * classes per document, according to the sensitivity of the given taxonomy. If 
	 * the rank-value of a class is lower than a threshold, which is
	 * calculated based on the sensitivity of the taxnomy, the class is removed.
	 * 
	 * @param resourceDocuments	List of documents, which should be classified.
	 * @param taxonomyName name of the taxonomy, which contains the classes
	 * @return The classes with a rank-value, which is equal or higher than a calculated threshold.
	 * @exception WcmException
	 */ 
	public Collection getBestClasses(IResourceList resourceDocuments, String taxonomyName) throws WcmException {
		/* maxNumberOfDocs of 20 */
		return getBestClasses(resourceDocuments, taxonomyName, 20);
	}

	/**
	 * Classifies documents, specified nu the given resource list and returns the best fitting
	 * classes per document, according to the sensitivity of the given taxonomy. If 
	 * the rank-value of a class is lower than a threshold, which is
	 * calculated based on the sensitivity of the taxnomy, the class is removed.
	 * 
	 * @param resourceDocuments	List of documents, which should be classified.
	 * @param taxonomyName name of the taxonomy, which contains the classes
	 * @param maxNumberOfDocs Maximum number of results passed on to the classification.
	 * @return The classes with a rank-value, which is equal or higher than a calculated threshold.
	 * @exception WcmException
	 */ 
	public Collection getBestClasses(IResourceList resourceDocuments, String taxonomyName, int maxNumberOfDocs) throws WcmException {
		checkIndexIsActive();
		Collection classificationResults = null;
		classificationResults = internalClassifyDocuments(resourceDocuments, taxonomyName, 0, maxNumberOfDocs);
		
		// MANUAL maps to 1, so with MANUAL only classes ranked 1 or higher survive.
		float threshold = getTaxonomyBestClassesSensitivityValue(taxonomyName);
		Iterator docsIterator = classificationResults.iterator();
		// there may be multiple documents
		while (docsIterator.hasNext()) {
			IClassificationResult resultForDocument = (IClassificationResult) docsIterator.next();
			
			// a document migth be classified for more than one class
			Iterator resultIterator = resultForDocument.getResults().iterator();
			// remove all classes, which do not fullfill the sensitivity level
			List classesToRemove = new LinkedList();
			while (resultIterator.hasNext()) {
				IClassificationClass foundClass = (IClassificationClass) resultIterator.next();
				// Ranks equal to the threshold are kept. Removal is collected first and applied
				// with removeAll, so the results are not changed during iteration.
				if( foundClass.getRankValue() < threshold) {
					classesToRemove.add(foundClass);
				}
			}
			resultForDocument.getResults().removeAll(classesToRemove);
		}
		return classificationResults;
	}

	/**
	 * Classifies documents, specified nu the given resource list and returns the best fitting
	 * classes per document, according to the given list of thresholds. A class with a threshold
	 * is removed if its rank is below that threshold. Every class also needs a rank of at least 0.9.
	 * 
	 * @param resourceDocuments	List of documents, which should be classified.
	 * @return The classes with a rank-value, which is equal or higher than the given threshold.
	 * @exception WcmException
	 */
	public Collection getBestClasses(IResourceList resourceDocuments, String taxonomyName, Map thresholds) throws WcmException {
		checkIndexIsActive();
		Collection classificationResults = null;
		// Uses the same fixed limit of 20 as the other variants.
		classificationResults = internalClassifyDocuments(resourceDocuments, taxonomyName, 0, 20);
		
		Iterator docsIterator = classificationResults.iterator();
		// there may be multiple documents
		while (docsIterator.hasNext()) {
			IClassificationResult resultForDocument = (IClassificationResult) docsIterator.next();
			
			// a document migth be classified for more than one class
			Iterator resultIterator = resultForDocument.getResults().iterator();
			// remove all classes, which do not fullfill the sensitivity level
			List classesToRemove = new LinkedList();
			// remove classes below their own threshold and all classes with a rank below 0.9
			while (resultIterator.hasNext()) {
				IClassificationClass foundClass = (IClassificationClass) resultIterator.next();
				String className = foundClass.getResultClassRid().toString();
				// Threshold keys are class RID strings and values must be Float. A class at or
				// above its own threshold still goes through the 0.9 check below, so a threshold
				// under 0.9 has no effect.
				if ( thresholds.containsKey(className) && foundClass.getRankValue() < ((Float)thresholds.get(className)).floatValue()) {
					classesToRemove.add(foundClass);
				} else if (foundClass.getRankValue() < 0.9) {
					classesToRemove.add(foundClass);
				}
			}
			resultForDocument.getResults().removeAll(classesToRemove);
		}
		return classificationResults;
	}

	public BestClassesSensitivity getTaxonomyBestClassesSensitivity(String taxonomyName) throws WcmException {
		BestClassesSensitivity sensitivity = null;
		ICollection taxonomyFolder = getTaxonomyFolder(taxonomyName);
		if (taxonomyFolder != null) {
			IProperty sensitivityProp = taxonomyFolder.getProperty(PropertyName.getPN(CM_TAX_NS, "BestClassesSensitivity"));
			String sensitivityPropValue = null;
			if (sensitivityProp != null) {
				sensitivityPropValue = sensitivityProp.getStringValue();
				// Matching is exact and case-sensitive against the enum's string form.
				if (sensitivityPropValue.equals(BestClassesSensitivity.HIGH.toString())) {
					sensitivity = BestClassesSensitivity.HIGH;
				}
				else if (sensitivityPropValue.equals(BestClassesSensitivity.MEDIUM.toString())) {
					sensitivity = BestClassesSensitivity.MEDIUM;
				}
				else if (sensitivityPropValue.equals(BestClassesSensitivity.LOW.toString())) {
					sensitivity = BestClassesSensitivity.LOW;
				}
				else if (sensitivityPropValue.equals(BestClassesSensitivity.MANUAL.toString())) {
					sensitivity = BestClassesSensitivity.MANUAL;
				}
			}
		}		
		// sets sensitivity if, no taxonomy was found or the sensitivty was not set
		if (sensitivity == null) {
			sensitivity = BestClassesSensitivity.MEDIUM;
		}
		return sensitivity;
	}

	/**
	 * Returns the sensitivity value for a given taxnomy based on the taxonompys sensitivity level.
	 * The level HIGH corresponds to a sensitivity value of 0.99, MEDIUM to 0.94 and LOW to 0.89.
	 * 
	 * @param taxonomyName The name of the taxonomy, for which the sensitivity value s required
	 * @return the sensitivity value for the taxonomy
	 * @exception WcmException
	 */
	public float getTaxonomyBestClassesSensitivityValue(String taxonomyName) throws WcmException {
		// Default of 1 applies only to MANUAL, because the sensitivity lookup never returns null.
		float threshold = 1;
		BestClassesSensitivity sensitivity = getTaxonomyBestClassesSensitivity(taxonomyName);
		if (sensitivity.equals(BestClassesSensitivity.HIGH)) {
			threshold = 0.99f;
		}
		else if (sensitivity.equals(BestClassesSensitivity.MEDIUM)) {
			threshold = 0.94f;
		}
		else if (sensitivity.equals(BestClassesSensitivity.LOW)) {
			threshold = 0.89f;
		}
		return threshold;
	}

	public void initTaxonomies(List taxonomies) {
		// The list is wrapped, not copied. Later changes to the caller's list show through, and
		// iterating m_taxonomies needs a lock on it.
		m_taxonomies = Collections.synchronizedList(taxonomies);
	}

	private void deleteTaxDocAppProperties(String taxonomyName, IResourceContext context) throws WcmException {
		try
		{
			// Read-only mode is checked up front and again before each service and each resource.
			// A switch to read-only while collecting aborts before the deletion thread is started.
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch(ReadOnlyException e)
		{
			if(log.beInfo())
				{
					log.infoT(AbstractClassificationIndex.class + ": " + "deleteTaxDocAppProperties (line 1598): " + "ReadOnly ON");
				}
			throw new WcmReadOnlyException("Read Only Mode Activated",e);
		}		
		List appPropServices = getIndexAppServices();
		Iterator appPropServiceIterator = appPropServices.iterator();
		IApplicationProperties appPropService = null;
		
		IIndexService indexService = (IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
		
		getPropertyNameTaxonomy(taxonomyName);
		IPropertyName taxStatusPropName = getPropertyNameTaxonomyStatus(taxonomyName);

		IRidList taxPropRids = null;
		IRidList taxStatusPropRids = null;
		IRidIterator ridIterator = null;
		RID rid = null;
		Map ridIndexMap = new HashMap();
		IIndex index = null;
		Map appPropServiceTaxPropRidListMap = new HashMap();
		Map appPropServiceTaxStatusPropRidListMap = new HashMap();

		// This collecting phase runs in the caller's thread. The actual deletes run later in a
		// daemon thread on the snapshot maps built here.
		while (appPropServiceIterator.hasNext()) {
			try
			{
				ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
			}
			catch(ReadOnlyException e)
			{
				if(log.beInfo())
					{
						log.infoT(AbstractClassificationIndex.class + ": " + "deleteTaxDocAppProperties (line 1626) : " + "ReadOnly ON");
					}
				throw new WcmReadOnlyException("Read Only Mode Activated",e);
			}			
			appPropService = (IApplicationProperties)appPropServiceIterator.next();
			
			// load taxnomy status properties
			taxStatusPropRids = appPropService.search(taxStatusPropName, null, "%", Operator.LIKE, false, context);

			// taxonomy properties are deleted for the same resources as the status properties
			taxPropRids = new RidList();
			taxPropRids.addAll(taxStatusPropRids);
			// log SearchDB info
			logSearchDB(taxStatusPropName, taxStatusPropRids, null);
			
			// get indices for all resources with classification property
			ridIterator = taxStatusPropRids.listIterator();
			while(ridIterator.hasNext()){
				try
				{
					ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
				}
				catch(ReadOnlyException e)
				{
					if(log.beInfo())
						{
							log.infoT(AbstractClassificationIndex.class + ": " + "deleteTaxDocAppProperties (line 1648): " + "ReadOnly ON");
						}
					throw new WcmReadOnlyException("Read Only Mode Activated",e);
				}				
				rid = ridIterator.next();
				// Each resource's classification index is looked up once, keyed by its RID string.
				// Resources without such an index get no map entry and are skipped when deleting.
				if (!ridIndexMap.containsKey(rid.toString())) {
					index = indexService.getIndexForResource(rid, "classification");
					if (index != null) {
						ridIndexMap.put(rid.toString(), index);
					}
				}
			}
			appPropServiceTaxPropRidListMap.put(appPropService, taxPropRids);
			appPropServiceTaxStatusPropRidListMap.put(appPropService, taxStatusPropRids);
		}
		
		// The maps are handed over to the worker and not used again in this thread.
		TaxPropDel taxPropertyDeleter = new TaxPropDel(ridIndexMap, appPropServices, appPropServiceTaxPropRidListMap, appPropServiceTaxStatusPropRidListMap, taxonomyName, context);
		startDaemonThread(taxPropertyDeleter);
	}

	/**
	 * Deletes, per application property service, the taxonomy and status properties of one
	 * taxonomy. It only touches resources whose classification index is this index instance.
	 */
	private class TaxPropDel implements Runnable {
		
		Map ridIndexMap = null;
		List appPropServices = null;
		Map appPropServiceTaxPropRidListMap = null;
		Map appPropServiceTaxStatusPropRidListMap = null;
		String taxonomyName = null;
		IResourceContext context = null;
		
		public TaxPropDel(Map ridIndexMap, List appPropServices, Map appPropServiceTaxPropRidListMap,  Map appPropServiceTaxStatusPropRidListMap, String taxonomyName, IResourceContext context) {
			this.ridIndexMap = ridIndexMap;
			this.appPropServices = appPropServices;
			this.appPropServiceTaxPropRidListMap = appPropServiceTaxPropRidListMap;
			this.appPropServiceTaxStatusPropRidListMap = appPropServiceTaxStatusPropRidListMap;
			this.taxonomyName = taxonomyName;
			this.context = context;
		}

		/**
		 * Runs in a daemon thread, so failures cannot reach the caller. They go to the trace and
		 * the application log.
		 */
		public void run() {
			try {
				logToAppLog(2, "Deleting document classifications for deleted taxonomy " + taxonomyName + " started.", null);
				deleteTaxDocAppProperties();
				logToAppLog(2, "Deleting document classifications for deleted taxonomy " + taxonomyName + " finished.", null);
			} catch (Exception e) {
				log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
				logToAppLog(0, "Deleting document classifications for deleted taxonomy " + taxonomyName + " failed: " + e.getMessage(), null);
			}
		}

		private void deleteTaxDocAppProperties() throws WcmException {
			Iterator appPropServiceIterator = appPropServices.iterator();
			IApplicationProperties appPropService = null;
			
			IPropertyName taxPropName = getPropertyNameTaxonomy(taxonomyName);
			IPropertyName taxStatusPropName = getPropertyNameTaxonomyStatus(taxonomyName);
	
			IRidList taxPropRids = null;
			IRidList taxStatusPropRids = null;
			IRidIterator ridIterator = null;
			RID rid = null;
			IIndex index = null;
			IAppProperty prop = null;

			while (appPropServiceIterator.hasNext()) {
				appPropService = (IApplicationProperties)appPropServiceIterator.next();
				
				// delete taxnomy properties
				taxPropRids = (IRidList)appPropServiceTaxPropRidListMap.get(appPropService);
				ridIterator = taxPropRids.listIterator();
				while(ridIterator.hasNext()){
					rid = ridIterator.next();
					index = (IIndex)ridIndexMap.get(rid.toString());
					if (index != null && index.equals(AbstractClassificationIndex.this)) {
						if (log.beDebug()) {
							log.debugT(new StringBuffer("Try to delete taxonomy property of ").append(rid.toString()).toString());
						}
						try {
							prop = appPropService.getProperty(taxPropName, rid, context);
							// log get property info
							logGetPropertyGuids(prop, taxPropName, rid);
							// Delete only when the property exists, so resources that already lost
							// it are skipped.
							if (prop != null) {
								// log delete property info
								logDeleteProperty(taxPropName, rid);
								appPropService.deleteProperty(taxPropName, rid, context);
							}
						} catch (Exception e) {
							if (log.beDebug()) {
								log.debugT(e.getMessage());
							}
						}
					}
				}
				
				// delete taxnomy status properties
				taxStatusPropRids = (IRidList)appPropServiceTaxStatusPropRidListMap.get(appPropService);
				// Status properties are removed after the taxonomy properties of the same service.
				ridIterator = taxStatusPropRids.listIterator();
				while(ridIterator.hasNext()){
					rid = ridIterator.next();
					index = (IIndex)ridIndexMap.get(rid.toString());
					if (index != null && index.equals(AbstractClassificationIndex.this)) {
						if (log.beDebug()) {
							log.debugT(new StringBuffer("Try to delete taxonomy status property of ").append(rid.toString()).toString());
						}
						try {
							prop = appPropService.getProperty(taxStatusPropName, rid, context);
							// log get property info
							logGetPropertyStandart(prop, taxStatusPropName, rid);
							if (prop != null) {
								// log delete property info
								logDeleteProperty(taxStatusPropName, rid);
								appPropService.deleteProperty(taxStatusPropName, rid, context);
							}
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
}
