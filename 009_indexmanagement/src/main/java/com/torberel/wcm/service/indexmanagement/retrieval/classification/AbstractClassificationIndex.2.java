package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.security.api.UMException;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.TaxonomyType;
import com.torberel.wcm.service.indexmanagement.retrieval.search.AbstractSearchIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IFederatedSearch;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResult;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultListIterator;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract classification index provider.
 */
public abstract class AbstractClassificationIndex extends AbstractIndex
{
    private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());

	/**
	 * Namespace for taxonomy-index-specific properties.
	 */
	private static final String CM_TAX_NS = "http://torberel.com/xmlns/cm" + ":tax";

	/**
	 * Static, so all instances share one prefix; it is combined with the index id to form the
	 * taxonomy path.
	 */
	protected static String m_taxonomyRmPrefix = null;

	/** current time cache */
	private static long lastCurrentTime = System.currentTimeMillis();

	/** current time cache lock object */
	private static Object lastCurrentTimeSync = new Object();

	/**
	 * Returns false when this index has no taxonomies. A null document is rejected up front.
	 */
	public boolean isDocClassifiedInAnyTax(IResource doc) throws WcmException
	{
		if( doc == null )
		{
			throw new NullPointerException();
		}

		List taxNameList = getTaxonomies();
		Iterator it = taxNameList.iterator();

		IResourceList resourceList = new ResourceList();
		resourceList.add( doc );

		// calculate the best classes for each taxonomy
		while( it.hasNext() )
		{
			String taxName = (String)it.next();
			TaxonomyType taxonomyType = getTaxonomyType( taxName );
			Collection resultList = null;

			if( useBestClasses() )
			{
				// CLASSIFY
				if( taxonomyType != null && taxonomyType.equals( TaxonomyType.QUERY_BASED ) )
				{
					// YES - the document is classified if it appears in the taxonomy class at least once
					// (for query-based taxonomy this is achieved by using a 0 threshold value)
					resultList = unfilteredClassifyDocuments( resourceList, taxName, 0.0f, 100 );

				}
				else
				{
					resultList = getBestClasses( resourceList, taxName );
				}
			}
			else
			{
				// CLASSIFY
				float threshold1 = getTaxonomyClassificationThreshold( taxName, "ThresholdLevel1" );
				// Without best classes, the taxonomy's level-1 threshold is used with fourth
				// argument 5.
				resultList = unfilteredClassifyDocuments( resourceList, taxName, threshold1, 5 );
			}

			// process result

			if( resultList != null )
			{
				Iterator collIt = resultList.iterator();
				// Only one document is passed in, so only the first result entry is checked. The
				// loop returns at the first taxonomy that yields any class.
				if( collIt.hasNext() )
				{
					IClassificationResult classResultForDoc = (IClassificationResult)collIt.next();
					Collection resultClasses = classResultForDoc.getResults();
					if( ( resultClasses != null ) && ( resultClasses.size() > 0 ) )
					{
						// YES - the document is classified in this taxonomy
						return true;
					}
				}
			}
		}

		// NO - the document is not classified in any taxonomy
		return false;
	}

	public boolean isManuallyDeclassifiedDocument(IResource doc, RID taxonomyClass) throws WcmException {
		boolean isManDeclassDoc = false;
		List manDeclassClassGuids = null;
		RID classUri = null;

		IApplicationProperties propertiesManager = getApplicationPropertiesService(doc);

		if (propertiesManager == null) {
			// A repository without an application properties service is an error, not a "not
			// declassified" result.
			throw new WcmException("no application properties service found for repository " + doc.getRepositoryManager().getPrefix());
		}

		// get the list of classes this resource has been manually declassified from
		IPropertyName pn = getPropertyNameManuallyDeclassifiedClasses();
		IAppProperty prop = propertiesManager.getProperty(pn, doc);
		logGetPropertyGuids(prop, pn, doc.getRID());

		String guid = null;
		Iterator guidsIt = null;
		boolean found = false;

		RID taxIndexRid = RID.getRID(getTaxonomyRmPrefix()).add(getIndexId());

		if (prop != null) {
			manDeclassClassGuids = prop.getValues();
			if (manDeclassClassGuids != null) {
				/// loop through the guids of all the classes this resource has been manually declassified from
				guidsIt = manDeclassClassGuids.iterator();
				while (guidsIt.hasNext() && !found) {
					guid = (String) guidsIt.next();
					// get the URI
					classUri = getRIDFromConstantID(guid);
					// check if we just want to know if this document was manually declassified from *any* class
					if (taxonomyClass == null) {
						// is the class of the resource in this taxonomy?
						if (classUri != null && classUri.getPath().startsWith(taxIndexRid.getPath())) {
							isManDeclassDoc = true;
							found = true;
						}
					} else {
						// check if the resource was declassified from the specific class
						if (classUri != null && taxonomyClass.equals(classUri)) {
							isManDeclassDoc = true;
							found = true;
						}
					}
				}
			}
		}

		return isManDeclassDoc;
	}

	public void setTaxonomyClassificationThreshold(String taxonomyName,
												   String thresholdId,
												   float threshold) throws WcmException
	{
		try
		{
			// The read-only check runs before the active-index and id checks, so read-only mode is
			// reported first. A missing taxonomy folder makes the call a no-op.
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch(ReadOnlyException e)
		{
			if (log.beInfo()) {
				log.infoT(AbstractClassificationIndex.class + ": setTaxonomyClassificationThreshold : " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated" , e);
		}
		checkIndexIsActive();
		// check for invalid threshold id
		if( !thresholdId.equals( "ThresholdLevel1" )
				&& !thresholdId.equals( "ThresholdLevel2" ) )
			throw new WcmException( "invalid threshold id" );

		ICollection taxFolder = getTaxonomyFolder(taxonomyName);
		if (taxFolder != null) {
			IPropertyName taxThresholdPropName = PropertyName.getPN(CM_TAX_NS, thresholdId);

			// Stored as Float.toString text, for example 0.5f becomes "0.5", which
			// getTaxonomyClassificationThreshold parses back.
			IProperty taxThresholdProp = new Property(taxThresholdPropName, new Float(threshold).toString());
			taxFolder.setProperty(taxThresholdProp);
		}
	}

	public void setTaxonomyTrainingUri(String taxonomyName,
									   URI trainingUri) throws WcmException
	{
		try
		{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch(ReadOnlyException e)
		{
			if (log.beInfo()) {
				log.infoT(AbstractClassificationIndex.class + ": setTaxonomyTrainingUri : " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated" , e);
		}
		checkIndexIsActive();

		// The read-only and active checks are repeated inside setTaxonomyTrainingRid; the URI is
		// converted to a RID through its string form.
		setTaxonomyTrainingRid(taxonomyName, RID.getRID(trainingUri.toString()));
	}

	public void setTaxonomyTrainingRid(String taxonomyName,
                                       RID trainingRid) throws WcmException
	{

		try
		{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch(ReadOnlyException e)
		{
			if (log.beInfo()) {
				log.infoT(AbstractClassificationIndex.class + ": setTaxonomyTrainingRid : " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated" , e);
		}
		checkIndexIsActive();

		// A missing taxonomy folder makes the call a no-op.
		ICollection taxFolder = getTaxonomyFolder(taxonomyName);
		if (taxFolder != null) {
			IPropertyName trainingRidPropName = PropertyName.getPN(CM_TAX_NS, "TrainingURI");
			IProperty trainingRidProp = new Property(trainingRidPropName, trainingRid.toString());
			taxFolder.setProperty(trainingRidProp);
		}
	}

	public void setTaxonomyBestClassesSensitivity(String taxonomyName, BestClassesSensitivity bcSensitivity) throws WcmException {

		try
		{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch(ReadOnlyException e)
		{
			if (log.beInfo()) {
				log.infoT(AbstractClassificationIndex.class + ": setTaxonomyBestClassesSensitivity : " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated" , e);
		}
		checkIndexIsActive();
		ICollection taxonomyFolder = getTaxonomyFolder(taxonomyName);

		if (taxonomyFolder != null) {
			// Only the four listed levels produce a value. The value is the constant's toString
			// text.
			String sensitivityPropValue = null;
			if (bcSensitivity.equals(BestClassesSensitivity.HIGH)) {
				sensitivityPropValue = BestClassesSensitivity.HIGH.toString();
			}
			else if (bcSensitivity.equals(BestClassesSensitivity.MEDIUM)) {
				sensitivityPropValue = BestClassesSensitivity.MEDIUM.toString();
			}
			else if (bcSensitivity.equals(BestClassesSensitivity.LOW)) {
				sensitivityPropValue = BestClassesSensitivity.LOW.toString();
			}
			else if (bcSensitivity.equals(BestClassesSensitivity.MANUAL)) {
				sensitivityPropValue = BestClassesSensitivity.MANUAL.toString();
			}

			IProperty sensitivityProp = new Property(PropertyName.getPN(CM_TAX_NS, "BestClassesSensitivity"), sensitivityPropValue);
			if (sensitivityProp != null) {
				taxonomyFolder.setProperty(sensitivityProp);
			}
		}
	}

	public boolean hasTaxonomy(String name)
	{

		// The match is exact and case-sensitive, against a list rebuilt from configuration on
		// every call. A null name fails here.
		List taxList = getTaxonomies();
		Iterator it = taxList.iterator();

		while( it.hasNext() )
		{
			if( name.equals( (String)it.next() ) )
			{
				return true;
			}
		}
		return false;
	}

	public List getTaxonomies()
	{
		return internalGetTaxonomies();
	}

	/**
	 * Reads the taxonomy configurables on every call and keeps only those whose indexid equals
	 * this index's id and that have a name.
	 */
	private List internalGetTaxonomies()
	{
		List taxonomyNames = new ArrayList();

		// read the configuration entries taxonomy plugin
		try
		{
			IConfigManager configManager = ConfigHelper.getConfigManager( "index_service" );
			IConfigPlugin plugin = configManager.getConfigPlugin( "/cm/services/indexes/taxonomies" );
			IConfigurable[] taxonomyConfigurables = plugin.getConfigurables();
			IConfigurable taxonomyConfigurable = null;
			String indexId = null;
			String taxonomyName = null;

			for( int i = 0; i < taxonomyConfigurables.length; i++ )
			{
				taxonomyConfigurable = taxonomyConfigurables[i];

				// add the taxonomy name if it is defined for the current index only
				indexId = taxonomyConfigurable.getPropertyValue( "indexid" );
				taxonomyName = taxonomyConfigurable.getPropertyValue( "name" );

				if( indexId != null
						&& indexId.equals( getIndexId() )
						&& taxonomyName != null )
				{
					taxonomyNames.add( taxonomyName );
				}
			}
		}
		catch( ConfigException configEx )
		{
			log.errorT(configEx.getMessage() + " - " + LoggingFormatter.extractCallstack(configEx));
		}
		catch( UMException configEx )
		{
			log.errorT(configEx.getMessage() + " - " + LoggingFormatter.extractCallstack(configEx));
		}

		return taxonomyNames;
	}

	/**
	 * Maps each taxonomy name to the IRidList of classes the document belongs to in it.
	 */
	public Map getDocumentClassification(IResource doc) throws WcmException
	{
		IDocClassificationMap map = getDocClassification( doc );
		Iterator taxNameIterator = map.getTaxonomyNameSet().iterator();

		String taxName = null;
		IRidList taxClasses = null;
		Map returnMap = new HashMap();

		while( taxNameIterator.hasNext() )
		{
			taxName = (String)taxNameIterator.next();
			taxClasses = map.getClasses( taxName );
			returnMap.put( taxName, taxClasses );
		}

		return returnMap;
	}

	/**
	 * Returns 0.0 when the taxonomy folder is not found. Only "ThresholdLevel1" and
	 * "ThresholdLevel2" are accepted.
	 */
	public float getTaxonomyClassificationThreshold(String taxonomyName,
													String thresholdId) throws WcmException
	{
		float threshold = 0.0f;

		// check for invalid threshold id and determine the property name for the default value
		String defaultThresholdId = null;
		if( thresholdId.equals( "ThresholdLevel1" ) )
			defaultThresholdId = "defaultThresholdLevel1";
		else if( thresholdId.equals( "ThresholdLevel2" ) )
			defaultThresholdId = "defaultThresholdLevel2";
		else
			throw new WcmException( "invalid threshold id" );

		ICollection taxFolder = getTaxonomyFolder(taxonomyName);
		String taxThreshold = null;

		if (taxFolder != null) {
			IProperty taxThresholdProp = taxFolder.getProperty(PropertyName.getPN(CM_TAX_NS, thresholdId));
			if (taxThresholdProp != null) {
				taxThreshold = taxThresholdProp.getStringValue();
			}

			String thresholdString = null;
			// A missing value or the literal "default" falls back to the repository manager's
			// defaultThresholdLevel1 or defaultThresholdLevel2 setting. Whichever string is chosen
			// must parse as a float.
			if (taxThreshold != null && (!taxThreshold.equals("default"))) {
				thresholdString = taxThreshold;
			} else {
				IRepositoryManager taxMan = taxFolder.getRepositoryManager();
				thresholdString = taxMan.getConfig().getProperty(defaultThresholdId);
			}

			threshold =  new Float(thresholdString).floatValue();
		}
		return threshold;
	}

	public URI getTaxonomyTrainingUri(String taxonomyName) throws WcmException
	{
		// Requires a stored training RID; getTaxonomyTrainingRid returns null when the folder or
		// property is missing.
		return new URI(getTaxonomyTrainingRid(taxonomyName).toString());
	}

	/**
	 * Returns null when the folder or the TrainingURI property is missing.
	 */
	public RID getTaxonomyTrainingRid(String taxonomyName) throws WcmException
	{
		RID trainingRid = null;
		ICollection taxFolder = getTaxonomyFolder(taxonomyName);
		if (taxFolder != null) {
			IProperty trainingRidProp = taxFolder.getProperty(PropertyName.getPN(CM_TAX_NS, "TrainingURI"));
			if (trainingRidProp != null)
				trainingRid = RID.getRID(trainingRidProp.getStringValue());
		}

		return trainingRid;
	}

	public String getTaxonomyRmPrefix()
	{
		return m_taxonomyRmPrefix;
	}

	public IResourceList getClassDocuments(ICollection taxonomyClass) throws WcmException, ResourceException
	{
		return getClassDocuments(taxonomyClass.getRID(), taxonomyClass.getContext());
	}

	public IResourceList getClassDocuments(RID taxonomyClassRid, IResourceContext context) throws WcmException, ResourceException
	{
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocuments: start");
		}
		// get fast switch and border from external parameter
		String fastNavigation = "false";
		int border = 60000;

		Map values = context.getValues();
		if (values != null) {
			// The external parameters entry must be a Hashtable of String values, or this cast
			// fails.
			Hashtable table = (Hashtable)values.get("http://torberel.com/xmlns/cm/externalparameters");
			if (table != null) {
				String tmpValue = (String)table.get("fastTaxonomyNavigation");
				if (tmpValue != null && tmpValue.equals("true")) {
					fastNavigation = "true";
					tmpValue = (String)table.get("fastTaxonomyDelay");
					if (tmpValue != null && tmpValue.length() > 0) {
						// The delay is in milliseconds and must parse as an int. It is read only
						// when fast navigation is requested; otherwise the 60000 default stays.
						border = new Integer(tmpValue).intValue();
					}
				}
			}
		}

		// fast navigation only if hinted and below the top taxonomy level
		List ridPartList = taxonomyClassRid.split();


		// The fast path is taken only when the caller asks for it and the class RID splits into
		// more than two parts, so the top taxonomy levels always use the standard path.
		if (fastNavigation.equals("true") && ridPartList.size() > (2)) {
			if (log.beDebug()) {
				log.debugT("AbstractClassificationIndex.getClassDocuments: fast");
			}

			IResourceList results = getClassDocumentsFast(taxonomyClassRid, border, context);
			if (log.beDebug()) {
				log.debugT("AbstractClassificationIndex.getClassDocuments: fast fetched");
			}
			return results;
		} else {
			if (log.beDebug()) {
				log.debugT("AbstractClassificationIndex.getClassDocuments: standart");
			}
			IResourceList docList = null;
			IRidList ridList = null;
			ridList = getClassDocumentRids(taxonomyClassRid, context);
			if (log.beDebug()) {
				log.debugT("AbstractClassificationIndex.getClassDocuments: rids fetched");
			}

			// check if there are any document ids returned from the class
			// and retrieve all documents at once
			if( ridList.size() > 0 )
			{
				String[] permissions = {"leaf_read_content"};

				if (log.beDebug()) {
					log.debugT("AbstractClassificationIndex.getClassDocuments: fetch resources");
				}

				docList = getResultDocListMultiThreaded(ridList, permissions, context);
			}
			else
			{
				// return an empty list
				docList = new ResourceList();
			}
			if (log.beDebug()) {
				log.debugT("AbstractClassificationIndex.getClassDocuments: stop");
			}

			return docList;
		}
	}

	/**
	 * Get current time + if timout reached get current time (cache)
	 *
	 * @param border timeout
	 * @return time
	 */
	private static long getLastCurrentTime(int border) {
		synchronized (lastCurrentTimeSync) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastCurrentTime > border) {
				lastCurrentTime = currentTime;
			}

		}

		return lastCurrentTime;
	}

	/***
	 * Fast navigation to retrieve taxonomy leafs
	 */
	private IResourceList getClassDocumentsFast(RID taxonomyClassRid, int border, IResourceContext context) throws WcmException {
		IIndexService indexService = (IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
		IFederatedSearch federatedSearch = (IFederatedSearch) indexService.getObjectInstance("federatedSearchInstance");
		IQueryEntryList queryList = federatedSearch.getNewQueryEntryList();

		// reduced search for modification date
		IPropertyName pName = PropertyName.getPN("http://torberel.com/xmlns/cm", "taxonomyClass");
		queryList.addAttributeQuery(pName, taxonomyClassRid.toString(), (byte) 0);
		queryList.addAndOperator();

		// The date bound is the cached time, not the current time, so fast queries within one
		// border window carry the same date string. It is formatted in the JVM's default time
		// zone.
		Date  actualDate = new Date((getLastCurrentTime(border)));
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(actualDate);
		queryList.addAttributeQuery(PropertyName.createLastModified(), dateString, (byte) 4 );
		// This index must itself implement ISearchIndex, and its collection must be an
		// AbstractSearchIndexCollection, or the casts below fail.
		ISearchIndexCollection searchIndexCollection = ((ISearchIndex)this).getNewSearchIndexCollection();
		searchIndexCollection.addIndex( this );

		((AbstractSearchIndexCollection)searchIndexCollection).setRequestAttributes( false );
		((AbstractSearchIndexCollection)searchIndexCollection).setRequestDidYouMean( false );
		((AbstractSearchIndexCollection)searchIndexCollection).setRequestContentSnippets( false );

		// At most 100000 hits are requested. With attributes, did-you-mean and snippets turned
		// off, only the resources are used.
		ISearchResultList searchResults = searchIndexCollection.executeQuery(queryList, context, 100000);
		IResourceList returnList = new ResourceList();

		// A null result list yields an empty list, not null.
		if (searchResults != null) {
			ISearchResultListIterator it= searchResults.listIterator();
			while (it.hasNext()) {
				ISearchResult sRes = it.next();
				
				returnList.add(sRes.getResource());
			}
		}
		return returnList;
	}

	public IRidList getClassDocumentRids(ICollection taxonomyClass) throws WcmException, ResourceException
	{
		return getClassDocumentRids(taxonomyClass.getRID(), taxonomyClass.getContext(), null);
	}

	public IRidList getClassDocumentRids(ICollection taxonomyClass,
										 List appPropServices) throws WcmException, ResourceException
	{
		return getClassDocumentRids(taxonomyClass.getRID(), taxonomyClass.getContext(), appPropServices);
	}

	public IRidList getClassDocumentRids(RID taxonomyClassRid, IResourceContext context) throws WcmException
	{
		return getClassDocumentRids(taxonomyClassRid, context, null);
	}

}
