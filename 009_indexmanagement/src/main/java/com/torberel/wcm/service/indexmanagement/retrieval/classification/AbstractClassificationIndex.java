package com.torberel.wcm.service.indexmanagement.retrieval.classification;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.applog.IAppLog;
import com.torberel.wcm.service.applog.IAppLogService;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndexFolderList;
import com.torberel.wcm.service.landscape.ILandscapeService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractClassificationIndex extends AbstractIndex
{

	/**
	 * The best-class defaults and the taxonomy prefix are static, so they are read only while
	 * m_taxonomyRmPrefix is still null. In practice that is the first instance built successfully.
	 * Later instances keep those values whatever their own properties say.
	 */
	private static Location log = Location.getLocation( AbstractClassificationIndex.class.getName() );

	private static final String CM_TAX_NS = new StringBuffer( "http://torberel.com/xmlns/cm" ).append( ":tax" ).toString();

	private static final String CONFIG_PROP_TAXMAN_PREFIX = "cl_taxonomyRmPrefix";
	private static final String CONFIG_PROP_USE_BEST_CLASSES = "classification_usebestclasses";
	private static final String CONFIG_PROP_MAX_DELTA_SUM_HIGH = "classification_bestclasses_high_x";
	private static final String CONFIG_PROP_MAX_DELTA_SUM_MEDIUM = "classification_bestclasses_medium_x";
	private static final String CONFIG_PROP_MAX_DELTA_SUM_LOW = "classification_bestclasses_low_x";
	private static final String CONFIG_PROP_RAISE_FACTOR_HIGH = "classification_bestclasses_high_m";
	private static final String CONFIG_PROP_RAISE_FACTOR_MEDIUM = "classification_bestclasses_medium_m";
	private static final String CONFIG_PROP_RAISE_FACTOR_LOW = "classification_bestclasses_low_m";
	private static final String CONFIG_PROP_OFFSET_FACTOR_HIGH = "classification_bestclasses_high_b";
	private static final String CONFIG_PROP_OFFSET_FACTOR_MEDIUM = "classification_bestclasses_medium_b";
	private static final String CONFIG_PROP_OFFSET_FACTOR_LOW = "classification_bestclasses_low_b";

	private static final float BEST_CLASSES_MAX_DELTA_SUM_HIGH = 250.0F;
	private static final float BEST_CLASSES_MAX_DELTA_SUM_MEDIUM = 500.0F;
	private static final float BEST_CLASSES_MAX_DELTA_SUM_LOW = 700.0F;
	private static final float BEST_CLASSES_RAISE_FACTOR_HIGH = 0.6F;
	private static final float BEST_CLASSES_RAISE_FACTOR_MEDIUM = 0.6F;
	private static final float BEST_CLASSES_RAISE_FACTOR_LOW = 0.8F;
	private static final float BEST_CLASSES_OFFSET_FACTOR_HIGH = 0.4F;
	private static final float BEST_CLASSES_OFFSET_FACTOR_MEDIUM = 0.2F;
	private static final float BEST_CLASSES_OFFSET_FACTOR_LOW = 0.2F;

	private static final String APP_PROP_NAME_TRAINING_CLASSES = "trainingClasses";
	private static final String APP_PROP_NAME_EXT_STATUS = "_status";
	private static final String APP_PROP_NAME_TAX_TYPE = "taxonomyType";
	private static final String APP_PROP_NAME_CLASSIFICATION_INDEX = "ClassificationIndex";
	private static final String APP_PROP_NAME_MANUALLY_DECLASSIFIED_CLASSES = "manDeclassClasses";
	private static final String APP_PROP_NAME_INDEX_ONLY_CLASSIFIED_DOCS = "indexOnlyClassifiedDocs";

	private static final String TAXONOMY_NAME_TAG = "name";
	private static final String INDEX_ID_TAG = "indexid";
	private static final String INDEX_TAXONOMIES_TAG = "taxonomies";
	private static final String CONFIG_LIST_SEPARATOR = ",";
	private static final String CFG_PLUGIN_CM_INDEXES_TAXONOMIES = "/cm/services/indexes/taxonomies";
	private static final String CFG_PLUGIN_CM_INDEXES = "/cm/services/indexes";
	private static final String CFG_SERVICE_USER = "index_service";

	protected static String m_taxonomyRmPrefix = null;
	protected static boolean m_useBestClasses = false;
	private static float m_maxDeltaSumHigh = BEST_CLASSES_MAX_DELTA_SUM_HIGH;
	private static float m_maxDeltaSumMedium = BEST_CLASSES_MAX_DELTA_SUM_MEDIUM;
	private static float m_maxDeltaSumLow = BEST_CLASSES_MAX_DELTA_SUM_LOW;
	private static float m_raiseFactorHigh = BEST_CLASSES_RAISE_FACTOR_HIGH;
	private static float m_raiseFactorMedium = BEST_CLASSES_RAISE_FACTOR_MEDIUM;
	private static float m_raiseFactorLow = BEST_CLASSES_RAISE_FACTOR_LOW;
	private static float m_offsetFactorHigh = BEST_CLASSES_OFFSET_FACTOR_HIGH;
	private static float m_offsetFactorMedium = BEST_CLASSES_OFFSET_FACTOR_MEDIUM;
	private static float m_offsetFactorLow = BEST_CLASSES_OFFSET_FACTOR_LOW;

	private static IAppLog applog = null;

	private static final String UPDATE_ALL_CATEGORIES = "updateAllCategories";
	private static final String UPDATE_LAST_TIME = "updateLastTime";
	private static final String UPDATE_START_TIME = "updateStartTime";
	private static final String UPDATE_STATUS = "updateStatus";
	private static final String UPDATE_SYSTEM_ID = "updateSystemId";
	private static final String UPDATE_VISITED_CATEGORIES = "updateVisitedCategories";
	private static final String UPDATE_TO_UPDATE_CATEGORIES = "updateToUpdateCategories";

	private static Map firstUpdateCallMap = new HashMap();

	private List m_taxonomies = null;
	private Boolean m_indexOnlyClassifiedDocs = null;

	protected Map m_inboxFiller = new HashMap();
	private static long lastCurrentTime = System.currentTimeMillis();
	private static Object lastCurrentTimeSync = new Object();

	/**
	 * Cache mapping rids to ids and back. Only used in cluster installations; entries expire after the
	 * cluster caching timeout and the cache is shrunk once it grows beyond its maximum size.
	 */
	private class UriMapperCache
	{
		static final long UMC_TIMEOUT = 120000L;
		static final int UMC_MAXSIZE = 8388608;
		static final int UMC_MAXPERSHRINK = 10;

		Map entryMap = new HashMap();
		HashMap idRidMap = new HashMap();
		List entryList = new LinkedList();
		int size = 0;
		long clusterTimeout;
		boolean isCluster;

		private class UMCEntry
		{
			int sz;
			long expirationDate;
			String id;
			RID rid;

			UMCEntry( RID rid, String id )
			{
				this.id = id;
				this.rid = rid;
				// This is an estimated footprint rather than a measured one. For example, a
				// 40-character rid with a 32-character id counts as 88 toward UMC_MAXSIZE, which
				// is 8388608.
				sz = rid.length() + id.length() + 16;
				expirationDate = System.currentTimeMillis() + UriMapperCache.this.clusterTimeout;
			}

			int size()
			{
				return sz;
			}

			boolean isExpired()
			{
				return expirationDate < System.currentTimeMillis();
			}
		}

		/**
		 * Without a landscape service the cache assumes a cluster and uses a 120000 ms timeout,
		 * which is two minutes. Outside a cluster, add stores nothing and both get methods return
		 * null, so the cache is effectively off.
		 */
		public UriMapperCache()
		{
			ILandscapeService ls = null;
			try
			{
				ls = (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService( "LandscapeService" );
			}
			catch ( WcmException e )
			{
				ls = null;
			}
			if ( ls != null )
			{
				isCluster = ls.isClusterInstallation();
				clusterTimeout = ls.getClusterCachingTimeout();
			}
			else
			{
				isCluster = true;
				clusterTimeout = UMC_TIMEOUT;
			}
		}

		public synchronized void add( RID r, String id )
		{
			if ( isCluster )
			{
				UMCEntry ne = new UMCEntry( r, id );
				UMCEntry oe;
				// Replacing an existing rid unlinks the old entry from the list and the reverse
				// map and subtracts its size. This keeps size equal to the sum of live entries,
				// and the re-added rid moves to the end of the list.
				if ( ( oe = (UMCEntry) entryMap.put( r, ne ) ) != null )
				{
					entryList.remove( oe );
					idRidMap.remove( oe.id );
					size -= oe.size();
				}
				idRidMap.put( id, r );
				entryList.add( ne );
				size += ne.size();
				// Shrinking runs when the size budget is exceeded or the replaced entry had
				// already expired. Each run drops at most UMC_MAXPERSHRINK entries, so size can
				// stay above the limit for several calls.
				if ( size > UMC_MAXSIZE || oe != null && oe.isExpired() )
					shrink();
			}
		}

		public synchronized String get( RID r )
		{
			if ( isCluster )
			{
				UMCEntry e = (UMCEntry) entryMap.get( r );
				if ( e == null )
					return null;
				// An expired hit is reported as a miss. The shrink then removes up to ten of the
				// oldest entries.
				if ( e.isExpired() )
				{
					shrink();
					return null;
				}
				return e.id;
			}
			return null;
		}

		public synchronized RID get( String id )
		{
			if ( isCluster )
			{
				RID e = (RID) idRidMap.get( id );
				if ( e == null )
					return null;
				// The reverse lookup goes through get(RID), so expiry applies to id-to-rid lookups
				// as well. The nested call reuses the lock already held.
				String test = get( e );
				if ( test == null )
					return null;
				return e;
			}
			return null;
		}

		// removes the oldest entries, at most UMC_MAXPERSHRINK per call
		private void shrink()
		{
			// entryList is in insertion order and every entry gets the same timeout, so the head
			// holds the entries that expire first.
			int n = Math.min( UMC_MAXPERSHRINK, entryList.size() );
			for ( int i = 0; i < n; i++ )
			{
				UMCEntry e = (UMCEntry) entryList.remove( 0 );
				entryMap.remove( e.rid );
				idRidMap.remove( e.id );
				size -= e.size();
			}
		}

		public synchronized void clear()
		{
			// The fields get fresh maps and a fresh list rather than being cleared in place.
			entryMap = new HashMap();
			idRidMap = new HashMap();
			entryList = new LinkedList();
			size = 0;
		}
	}

	private static UriMapperCache umc = null;
	private static final char BR_OPEN = '(';
	private static final String BR_CLOSED = ").";

	public AbstractClassificationIndex(
	    final String indexId,
	    final String indexName,
	    final String indexGroup,
	    final IIndexFolderList indexFolders,
	    final String serviceId,
	    final String serviceUserId,
	    final Properties indexServiceProperties )
	    throws WcmException
	{

		this( indexId, indexName, indexGroup, indexFolders, serviceId, null, serviceUserId, indexServiceProperties );

	}

  public AbstractClassificationIndex(
    final String indexId,
    final String indexName,
    final String indexGroup,
    final IIndexFolderList indexFolders,
    final String serviceId,
    final String crawlerProfileId,
    final String serviceUserId,
    final Properties indexServiceProperties )
    throws WcmException
  {

    super( indexId, indexName, indexGroup, indexFolders, serviceId, crawlerProfileId, serviceUserId, indexServiceProperties );
    if ( log.beDebug() )

      log.debugT( "AbstractClassificationIndex.constructor: start" );

    // If the prefix is missing, the constructor throws and m_taxonomyRmPrefix stays null, so the
    // next construction reads all properties again. m_useBestClasses has already been set by then.
    if ( m_taxonomyRmPrefix == null )
    {
      if ( log.beDebug() )
        log.debugT( "AbstractClassificationIndex.constructor: get properties" );

      final String useBestClassesString = indexServiceProperties.getProperty( CONFIG_PROP_USE_BEST_CLASSES );
      if ( useBestClassesString == null )
      {
        m_useBestClasses = false;
      }
      else
      {
        if ( useBestClassesString.equalsIgnoreCase( "true" ) )
          m_useBestClasses = true;
        else
          m_useBestClasses = false;
      }

      m_taxonomyRmPrefix = indexServiceProperties.getProperty( CONFIG_PROP_TAXMAN_PREFIX );
      if ( m_taxonomyRmPrefix == null )
      {
        throw new WcmException( "prefix of taxonomy manager is not configured for the index management service in the wcm configuration." );
      }

      final String customMaxDeltaSumHigh = indexServiceProperties.getProperty( CONFIG_PROP_MAX_DELTA_SUM_HIGH );
      // An absent or empty value keeps the compiled default. A non-numeric value makes the Float
      // constructor throw NumberFormatException out of the constructor.
      if ( customMaxDeltaSumHigh != null && customMaxDeltaSumHigh.length() > 0 )
      {
        m_maxDeltaSumHigh = new Float( customMaxDeltaSumHigh ).floatValue();
      }
      final String customMaxDeltaSumMedium = indexServiceProperties.getProperty( CONFIG_PROP_MAX_DELTA_SUM_MEDIUM );
      if ( customMaxDeltaSumMedium != null && customMaxDeltaSumMedium.length() > 0 )
      {
        m_maxDeltaSumMedium = new Float( customMaxDeltaSumMedium ).floatValue();
      }
      final String customMaxDeltaSumLow = indexServiceProperties.getProperty( CONFIG_PROP_MAX_DELTA_SUM_LOW );
      if ( customMaxDeltaSumLow != null && customMaxDeltaSumLow.length() > 0 )
      {
        m_maxDeltaSumLow = new Float( customMaxDeltaSumLow ).floatValue();
      }

      final String customRaiseFactorHigh = indexServiceProperties.getProperty( CONFIG_PROP_RAISE_FACTOR_HIGH );
      if ( customRaiseFactorHigh != null && customRaiseFactorHigh.length() > 0 )
      {
        m_raiseFactorHigh = new Float( customRaiseFactorHigh ).floatValue();
      }

      final String customRaiseFactorMedium = indexServiceProperties.getProperty( CONFIG_PROP_RAISE_FACTOR_MEDIUM );
      if ( customRaiseFactorMedium != null && customRaiseFactorMedium.length() > 0 )
      {
        m_raiseFactorMedium = new Float( customRaiseFactorMedium ).floatValue();
      }

      final String customRaiseFactorLow = indexServiceProperties.getProperty( CONFIG_PROP_RAISE_FACTOR_LOW );
      if ( customRaiseFactorLow != null && customRaiseFactorLow.length() > 0 )
      {
        m_raiseFactorLow = new Float( customRaiseFactorLow ).floatValue();
      }

      final String customOffsetFactorHigh = indexServiceProperties.getProperty( CONFIG_PROP_OFFSET_FACTOR_HIGH );
      if ( customOffsetFactorHigh != null && customOffsetFactorHigh.length() > 0 )
      {
        m_offsetFactorHigh = new Float( customOffsetFactorHigh ).floatValue();
      }

      final String customOffsetFactorMedium = indexServiceProperties.getProperty( CONFIG_PROP_OFFSET_FACTOR_MEDIUM );
      if ( customOffsetFactorMedium != null && customOffsetFactorMedium.length() > 0 )
      {
        m_offsetFactorMedium = new Float( customOffsetFactorMedium ).floatValue();
      }

      final String customOffsetFactorLow = indexServiceProperties.getProperty( CONFIG_PROP_OFFSET_FACTOR_LOW );
      if ( customOffsetFactorLow != null && customOffsetFactorLow.length() > 0 )
      {
        m_offsetFactorLow = new Float( customOffsetFactorLow ).floatValue();
      }

      // The class lock makes instances constructed at the same time share one cache instead of
      // each creating and publishing its own.
      synchronized ( AbstractClassificationIndex.class )
      {
        if ( umc == null )
          umc = new UriMapperCache();
      }

      // applog stays null when the app log service is unavailable, and logToAppLog then writes
      // nothing.
      if ( applog == null )
      {
        IAppLogService applogService = (IAppLogService) ResourceFactory.getInstance().getServiceFactory().getService(
            "AppLogService" );
        if ( applogService != null )
          applog = applogService.getAppLog();
      }
    }

    if ( log.beDebug() )
      log.debugT( "AbstractClassificationIndex.constructor: stop" );
  }

	private void logToAppLog( int logLevel, String message, URI uri )
	{
		try
		{
			if ( applog != null )
			{
				if ( uri != null )
					applog.log( logLevel, "IndexmanagementService", message, uri );
				else
					applog.log( logLevel, "IndexmanagementService", message );
			}
		}
		catch ( Exception e )
		{
			log.errorT( e.getMessage() + " - " + LoggingFormatter.extractCallstack( e ) );
		}
	}

	/**
	 * Sets the classification for the specified document.
	 * 
	 * @param document the document to set classification for.
	 * @param classification the classification to set consisting of the taxonomy name as key and its rid list as value.
	 * @throws WcmException thrown when an error occurs.
	 */
	public void setDocumentClassification( final IResource document, final Map classification ) throws WcmException
	{
		try
		{
			// Read-only mode is checked before the index state, so in read-only mode the caller
			// always gets WcmReadOnlyException.
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch ( ReadOnlyException e )
		{
			if ( log.beInfo() )
			{
				log.infoT( AbstractClassificationIndex.class + ": " + "setDocumentClassification" + " (line " + 446 + ") : " + "ReadOnly ON" );
			}
			throw new WcmReadOnlyException( "Read Only Mode Activated", e );
		}
		checkIndexIsActive();
		// The shorter overloads always mark the document as a training document.
		setDocumentClassification( document, classification, true, true );
	}

	/**
	 * Sets the classification for the specified document.
	 * 
	 * @param document the document to set classification for.
	 * @param classification the classification to set for the specified document consisting of the taxonomy name as key and its rid list
	 *        as value.
	 * @param indexDocumentClassification if classification of document should be indexed.
	 * @throws WcmException thrown when an error occurs.
	 */
	public void setDocumentClassification( final IResource document, final Map classification, final boolean indexDocumentClassification )
			throws WcmException
	{
		try
		{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch ( ReadOnlyException e )
		{
			if ( log.beInfo() )
			{
				log.infoT( AbstractClassificationIndex.class + ": " + "setDocumentClassification" + " (line " + 474 + ") : " + "ReadOnly ON" );
			}
			throw new WcmReadOnlyException( "Read Only Mode Activated", e );
		}
		checkIndexIsActive();
		setDocumentClassification( document, classification, indexDocumentClassification, true );
	}

	/**
	 * Sets the classification for the specified document.
	 * 
	 * @param document the document to set classification for.
	 * @param classification the classification to set for the specified document consisting of the taxonomy name as key and its rid list
	 *        as value.
	 * @param indexDocumentClassification if classification of document should be indexed.
	 * @param isTrainingDocument if the document is a training document.
	 * @throws WcmException thrown when an error occurs.
	 */
	public void setDocumentClassification( final IResource document, final Map classification, final boolean indexDocumentClassification, final boolean isTrainingDocument )
	    throws WcmException
	{
		try
		{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch ( ReadOnlyException e )
		{
			if ( log.beInfo() )
			{
				log.infoT( AbstractClassificationIndex.class + ": " + "setDocumentClassification" + " (line " + 509 + ") : " + "ReadOnly ON" );
			}
			throw new WcmReadOnlyException( "Read Only Mode Activated", e );
		}
		checkIndexIsActive();

		// Keys must be taxonomy names as String and values must be IRidList, otherwise the casts
		// below throw ClassCastException. An empty classification map still reaches
		// setDocClassification as an empty map.
		final IDocClassificationMap map = new DocClassificationMap( document );
		final Iterator taxNameIterator = classification.keySet().iterator();
		String taxName = null;
		IRidList taxClasses = null;

		while ( taxNameIterator.hasNext() )
		{
			taxName = (String) taxNameIterator.next();
			taxClasses = (IRidList) classification.get( taxName );
			map.put( taxName, taxClasses );
		}
		setDocClassification( map, indexDocumentClassification, isTrainingDocument );
	}

	private void sendCreateLinkEvents( final IRidList newTaxonomyClasses, final IResource document, final String notSendRid )
			throws WcmException
	{
		IResourceList taxClassResList = null;
		IResourceListIterator taxClassResIterator = null;
		IResource taxClassRes = null;

		// A null or empty notSendRid means no class is excluded. Otherwise only the first matching
		// element is removed, and it is removed from the caller's list itself.
		if ( notSendRid != null && !notSendRid.equals( "" ) )
		{
			final IRidIterator taxIt = newTaxonomyClasses.listIterator();
			while ( taxIt.hasNext() )
			{
				if ( taxIt.next().equals( notSendRid ) )
				{
					taxIt.remove();
					break;
				}
			}
		}

		taxClassResList = ResourceFactory.getInstance().getResources( newTaxonomyClasses, null, document.getContext() );

		if ( taxClassResList != null )
		{
			taxClassResIterator = taxClassResList.listIterator();
			while ( taxClassResIterator.hasNext() )
			{
				taxClassRes = taxClassResIterator.next();
				// Only classes that resolve to ITaxonomyCollection get an event. Other resources,
				// and rids that do not resolve, are skipped without error.
				if ( taxClassRes instanceof ITaxonomyCollection )
				{
					( (ITaxonomyCollection) taxClassRes ).sendEventForLink( 331, taxClassRes.getRID(), document.getRID(), document.getContext() );
				}
			}

		}
	}

	private void sendDeleteLinkEvents( final int eventType, final IRidList removedTaxonomyClasses, final IResource document, final String notSendRid )
			throws WcmException
	{
		IResourceList taxClassResList = null;
		IResourceListIterator taxClassResIterator = null;
		IResource taxClassRes = null;

		// The same exclusion rule applies as in sendCreateLinkEvents, and it also changes the
		// caller's list.
		if ( notSendRid != null && !notSendRid.equals( "" ) )
		{
			final IRidIterator taxIt = removedTaxonomyClasses.listIterator();
			while ( taxIt.hasNext() )
			{
				if ( taxIt.next().equals( notSendRid ) )
				{
					taxIt.remove();
					break;
				}
			}
		}

		taxClassResList = ResourceFactory.getInstance().getResources( removedTaxonomyClasses, null, document.getContext() );

		if ( taxClassResList != null )
		{
			taxClassResIterator = taxClassResList.listIterator();
			while ( taxClassResIterator.hasNext() )
			{
				taxClassRes = taxClassResIterator.next();
				if ( taxClassRes instanceof ITaxonomyCollection )
				{
					( (ITaxonomyCollection) taxClassRes ).sendEventForLink( eventType, taxClassRes.getRID(), document.getRID(), document.getContext() );
				}
			}

		}
	}

	/**
	 * Training classes are stored on the document as constant ids and are resolved back to rids
	 * here. When taxonomyClassRid is null, the document counts as a training document if any of
	 * its training classes lies under the rid built from the prefix plus the index id. Otherwise
	 * the rid must match exactly.
	 */
	public boolean isTrainingDocument( final IResource document, final RID taxonomyClassRid ) throws WcmException
	{
		boolean isTrainingDoc = false;
		List trainingClassGuids = null;
		RID classUri = null;

		final IApplicationProperties propertiesManager = getApplicationPropertiesService( document );
		if ( propertiesManager == null )
		{
			// An application properties service is required. A missing property or an empty value
			// list simply yields false.
			throw new WcmException( "no application properties service found for repository " + document.getRepositoryManager().getPrefix() );
		}

		final IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		final IAppProperty propTrainingClasses = propertiesManager.getProperty( propNameTrainingClasses, document );
		logGetPropertyGuids( propTrainingClasses, propNameTrainingClasses, document.getRID() );

		String trainingClassGuid = null;
		Iterator guidsIterator = null;
		boolean found = false;
		final RID taxIndexRid = RID.getRID( getTaxonomyRmPrefix() ).add( getIndexId() );

		if ( propTrainingClasses != null )
		{
			trainingClassGuids = propTrainingClasses.getValues();
			if ( trainingClassGuids != null )
			{
				guidsIterator = trainingClassGuids.iterator();
				// The loop stops at the first matching class.
				while ( guidsIterator.hasNext() && !found )
				{
					trainingClassGuid = (String) guidsIterator.next();
					classUri = getRIDFromConstantID( trainingClassGuid );

					if ( taxonomyClassRid == null )
					{
						// This is a plain string-prefix test on the paths. Ids that do not resolve
						// to a rid are ignored.
						if ( classUri != null && classUri.getPath().startsWith( taxIndexRid.getPath() ) )
						{
							isTrainingDoc = true;
							found = true;
						}
					}
					else
					{
						if ( classUri != null && taxonomyClassRid.equals( classUri ) )
						{
							isTrainingDoc = true;
							found = true;
						}
					}
				}
			}
		}

		return isTrainingDoc;
	}

}
