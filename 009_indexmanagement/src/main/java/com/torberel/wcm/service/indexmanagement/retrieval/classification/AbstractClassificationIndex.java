/*
 * Stores document-to-category assignments as application properties of each document, with
 * categories held as URI-mapper constant ids, and manages taxonomies as configuration entries and
 * as folders under a taxonomy repository prefix. Writes funnel into setDocClassificationInternal
 * and setDocumentClassificationStatusInternal, which diff old and new classes, update status,
 * training and declassified properties, and send link events. Reads search those properties per
 * repository service and pass hits through filterDBResultList, which also purges entries of other
 * indexes. Static settings and a rid/id cache are shared by all instances; subclasses supply
 * classification and indexing, and background threads fill inboxes and delete in bulk.
 */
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
import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.security.api.UMException;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.manager.IRepositoryManager;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import com.torberel.wcm.repository.enums.Operator;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.uri.RidList;
import java.util.Collections;
import java.util.ListIterator;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.wcm.repository.PropertyMap;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.util.string.StrUtil;
import com.torberel.wcm.util.uri.IUriIterator;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.URICodec;
import java.io.IOException;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.repository.enums.PropertyType;
import java.util.HashSet;
import java.util.Set;
import com.torberel.wcm.repository.service.appproperties.IResourceAppPropertyMap;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;

/**
 * Abstract classification index provider.
 */
/**
 * Implementation of a document classification by index
 */
public abstract class AbstractClassificationIndex extends AbstractIndex
{

	private static Location log = Location.getLocation( AbstractClassificationIndex.class.getName() );

	/**
	 * Namespace of the taxonomy-related property names built in this class: the buffer joins the
	 * base namespace and the ":tax" suffix into one string that PropertyName.getPN receives
	 * together with a local name such as a threshold id, "TrainingURI" or an encoded taxonomy
	 * name.
	 */
	private static final String CM_TAX_NS = new StringBuffer( "http://torberel.com/xmlns/cm" ).append( ":tax" ).toString();

	/**
	 * Key in the index service properties for the repository prefix below which index and taxonomy
	 * folders live; the constructor throws a WcmException when it is absent, because every
	 * special-folder rid is built from it.
	 */
	private static final String CONFIG_PROP_TAXMAN_PREFIX = "cl_taxonomyRmPrefix";
	/**
	 * Key whose value "true", in any letter case, turns best-classes filtering on for all
	 * instances; any other value, or no value at all, turns it off.
	 */
	private static final String CONFIG_PROP_USE_BEST_CLASSES = "classification_usebestclasses";
	/**
	 * Keys that override the best-classes limits per sensitivity level: the "_x" keys set the
	 * maximum delta sum, the "_m" keys the raise factor and the "_b" keys the offset factor, which
	 * getBestClassesOld combines into one limit per document.
	 */
	private static final String CONFIG_PROP_MAX_DELTA_SUM_HIGH = "classification_bestclasses_high_x";
	private static final String CONFIG_PROP_MAX_DELTA_SUM_MEDIUM = "classification_bestclasses_medium_x";
	private static final String CONFIG_PROP_MAX_DELTA_SUM_LOW = "classification_bestclasses_low_x";
	private static final String CONFIG_PROP_RAISE_FACTOR_HIGH = "classification_bestclasses_high_m";
	private static final String CONFIG_PROP_RAISE_FACTOR_MEDIUM = "classification_bestclasses_medium_m";
	private static final String CONFIG_PROP_RAISE_FACTOR_LOW = "classification_bestclasses_low_m";
	private static final String CONFIG_PROP_OFFSET_FACTOR_HIGH = "classification_bestclasses_high_b";
	private static final String CONFIG_PROP_OFFSET_FACTOR_MEDIUM = "classification_bestclasses_medium_b";
	private static final String CONFIG_PROP_OFFSET_FACTOR_LOW = "classification_bestclasses_low_b";

	/**
	 * Defaults used until a configured value replaces them; for MEDIUM the limit for a first rank
	 * r is 0.6*500*r + 0.2*500, so r = 0.9 gives 270 + 100 = 370.
	 */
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

	/**
	 * Static, so the values below are shared by all instances; the constructor treats a null
	 * prefix as "settings not loaded yet" and loads them only then.
	 */
	protected static String m_taxonomyRmPrefix = null;
	/**
	 * Read through useBestClasses(); isDocClassifiedInAnyTax uses it to choose between
	 * best-classes filtering and plain threshold classification.
	 */
	protected static boolean m_useBestClasses = false;
	/**
	 * Current best-classes limits: they start at the defaults above and are replaced by non-empty
	 * configured values during the first successful construction.
	 */
	private static float m_maxDeltaSumHigh = BEST_CLASSES_MAX_DELTA_SUM_HIGH;
	private static float m_maxDeltaSumMedium = BEST_CLASSES_MAX_DELTA_SUM_MEDIUM;
	private static float m_maxDeltaSumLow = BEST_CLASSES_MAX_DELTA_SUM_LOW;
	private static float m_raiseFactorHigh = BEST_CLASSES_RAISE_FACTOR_HIGH;
	private static float m_raiseFactorMedium = BEST_CLASSES_RAISE_FACTOR_MEDIUM;
	private static float m_raiseFactorLow = BEST_CLASSES_RAISE_FACTOR_LOW;
	private static float m_offsetFactorHigh = BEST_CLASSES_OFFSET_FACTOR_HIGH;
	private static float m_offsetFactorMedium = BEST_CLASSES_OFFSET_FACTOR_MEDIUM;
	private static float m_offsetFactorLow = BEST_CLASSES_OFFSET_FACTOR_LOW;

	/**
	 * Application log taken once from AppLogService; it stays null when that service is missing,
	 * and logToAppLog then writes nothing.
	 */
	private static IAppLog applog = null;

	private static final String UPDATE_ALL_CATEGORIES = "updateAllCategories";
	private static final String UPDATE_LAST_TIME = "updateLastTime";
	private static final String UPDATE_START_TIME = "updateStartTime";
	private static final String UPDATE_STATUS = "updateStatus";
	private static final String UPDATE_SYSTEM_ID = "updateSystemId";
	private static final String UPDATE_VISITED_CATEGORIES = "updateVisitedCategories";
	private static final String UPDATE_TO_UPDATE_CATEGORIES = "updateToUpdateCategories";

	/**
	 * Names of taxonomies for which getUpdateTaxonomyState has already run the start-up check in
	 * this JVM; access is guarded by synchronizing on the map itself.
	 */
	private static Map firstUpdateCallMap = new HashMap();

	/**
	 * Taxonomy names passed to initTaxonomies before the index folder exists;
	 * createTaxRmIndexFolder adds them as taxonomies and then sets this back to null so that
	 * happens once.
	 */
	private List m_taxonomies = null;
	/**
	 * Cached indexOnlyClassifiedDocs setting; null until setIndexOnlyClassifiedDocs has written a
	 * value, so isIndexOnlyClassifiedDocs reads the stored property while it is null.
	 */
	private Boolean m_indexOnlyClassifiedDocs = null;

	/**
	 * Taxonomy name to the InboxFiller currently filling that taxonomy's inbox; status writers
	 * poll this map and wait while their taxonomy is present, and the filler removes its own entry
	 * when it ends.
	 */
	protected Map m_inboxFiller = Collections.synchronizedMap(new HashMap());
	/**
	 * Coarse clock for the fast navigation query; getLastCurrentTime moves it forward only after
	 * the configured delay has passed, and lastCurrentTimeSync guards the update.
	 */
	private static long lastCurrentTime = System.currentTimeMillis();
	private static Object lastCurrentTimeSync = new Object();

	/**
	 * Cache mapping rids to ids and back. Only used in cluster installations; entries expire after the
	 * cluster caching timeout and the cache is shrunk once it grows beyond its maximum size.
	 */
	private class UriMapperCache
	{
		/**
		 * Expiry in milliseconds used when the landscape service cannot be obtained, i.e. two
		 * minutes.
		 */
		static final long UMC_TIMEOUT = 120000L;
		/**
		 * Upper bound for the summed size estimates of all entries; once an add pushes the sum
		 * past it, shrink runs.
		 */
		static final int UMC_MAXSIZE = 8388608;
		/**
		 * Largest number of oldest entries one shrink call removes, which keeps each add or get
		 * short even for a large cache.
		 */
		static final int UMC_MAXPERSHRINK = 10;

		/**
		 * Rid to entry; idRidMap holds the reverse direction, and entryList keeps the entries
		 * oldest first, which is the order shrink removes them in. The three must be updated
		 * together.
		 */
		Map entryMap = new HashMap();
		HashMap idRidMap = new HashMap();
		List entryList = new LinkedList();
		/**
		 * Sum of UMCEntry.size() over entryList, compared with UMC_MAXSIZE after each add.
		 */
		int size = 0;
		long clusterTimeout;
		/**
		 * When false, add stores nothing and both get methods return null, so callers fall back to
		 * the URI mapper on every lookup.
		 */
		boolean isCluster;

		/**
		 * One cached rid/id pair with a size estimate and an absolute expiry time fixed at
		 * creation; reading an entry does not extend its life.
		 */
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
				// Size estimate: both string lengths plus 16, so a 40-character rid with a
				// 24-character id counts as 80.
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
		 * Cluster mode and timeout come from the landscape service; if the lookup fails or finds
		 * no service, caching stays on with the two-minute default.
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

		/**
		 * Replaces any entry for the same rid: the old entry is removed from entryList and
		 * idRidMap and its size subtracted, so size stays exact, and the new entry goes to the end
		 * of entryList.
		 */
		public synchronized void add( RID r, String id )
		{
			if ( isCluster )
			{
				UMCEntry ne = new UMCEntry( r, id );
				UMCEntry oe;
				if ( ( oe = (UMCEntry) entryMap.put( r, ne ) ) != null )
				{
					entryList.remove( oe );
					idRidMap.remove( oe.id );
					size -= oe.size();
				}
				idRidMap.put( id, r );
				entryList.add( ne );
				size += ne.size();
				// Shrinks when the size sum is over the limit or when the replaced entry had
				// already expired; shrink drops up to ten of the oldest entries, so with ten or
				// fewer entries the new one goes too.
				if ( size > UMC_MAXSIZE || oe != null && oe.isExpired() )
					shrink();
			}
		}

		/**
		 * Returns the cached id, or null when there is none or it has expired. Finding an expired
		 * entry triggers shrink; since all entries share one timeout, expired entries sit at the
		 * front of entryList.
		 */
		public synchronized String get( RID r )
		{
			if ( isCluster )
			{
				UMCEntry e = (UMCEntry) entryMap.get( r );
				if ( e == null )
					return null;
				if ( e.isExpired() )
				{
					shrink();
					return null;
				}
				return e.id;
			}
			return null;
		}

		/**
		 * Reverse lookup; the rid found is confirmed through get(RID), so an expired pair answers
		 * null exactly like a miss.
		 */
		public synchronized RID get( String id )
		{
			if ( isCluster )
			{
				RID e = (RID) idRidMap.get( id );
				if ( e == null )
					return null;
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
			// Removing at index 0 of the linked list takes the oldest entry; the count is capped
			// by the list size so an almost empty cache is not over-read.
			int n = Math.min( UMC_MAXPERSHRINK, entryList.size() );
			for ( int i = 0; i < n; i++ )
			{
				UMCEntry e = (UMCEntry) entryList.remove( 0 );
				entryMap.remove( e.rid );
				idRidMap.remove( e.id );
				size -= e.size();
			}
		}

		/**
		 * Replaces the three structures with new ones and resets the size; used by clearGuidCache.
		 */
		public synchronized void clear()
		{
			entryMap = new HashMap();
			idRidMap = new HashMap();
			entryList = new LinkedList();
			size = 0;
		}
	}

	/**
	 * Shared rid/id cache created by the first constructor; the static lookup helpers below use it
	 * and rely on an instance having been constructed before they are called.
	 */
	private static UriMapperCache umc = null;
	private static final char BR_OPEN = '(';
	private static final String BR_CLOSED = ").";

	/**
	 * Delegates to the full constructor with a null crawler profile id.
	 */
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

  /**
   * Hands everything to AbstractIndex, then loads the class-wide settings, the rid/id cache and
   * the application log if they are not loaded yet.
   */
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

    // Settings load only while the prefix is still null, i.e. on the first successful
    // construction; later instances reuse them even if their properties differ. A construction
    // that throws for a missing prefix leaves it null, so the next one tries again.
    if ( m_taxonomyRmPrefix == null )
    {
      if ( log.beDebug() )
        log.debugT( "AbstractClassificationIndex.constructor: get properties" );

      // Only "true" in any case switches best classes on; a missing or different value sets false.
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

      // Read before the numeric overrides; without it the constructor throws here and none of the
      // static settings below change.
      m_taxonomyRmPrefix = indexServiceProperties.getProperty( CONFIG_PROP_TAXMAN_PREFIX );
      if ( m_taxonomyRmPrefix == null )
      {
        throw new WcmException( "prefix of taxonomy manager is not configured for the index management service in the wcm configuration." );
      }

      // Each override is parsed with Float, so a non-numeric value throws NumberFormatException
      // out of the constructor; null or empty strings keep the current value.
      final String customMaxDeltaSumHigh = indexServiceProperties.getProperty( CONFIG_PROP_MAX_DELTA_SUM_HIGH );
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

      // Class-level lock so that concurrent first constructions create only one cache.
      synchronized ( AbstractClassificationIndex.class )
      {
        if ( umc == null )
          umc = new UriMapperCache();
      }

      // Looked up once; a missing AppLogService leaves applog null and application logging silent.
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

	/**
	 * Writes a message to the application log under the IndexmanagementService component,
	 * attaching the uri when one is given. Any failure is only traced, so a logging error never
	 * replaces the error a background thread is reporting.
	 */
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
		// Like the other writers here, the global read-only switch is checked first and turned
		// into a WcmReadOnlyException before anything is touched.
		try
		{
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
		// Passes true for both flags: the document's classification is re-indexed and the document
		// is treated as a training document.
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
		// The document is treated as a training document; only the indexing flag comes from the
		// caller.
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

		// Copies the plain map of taxonomy name to rid list into a DocClassificationMap bound to
		// the document; values are cast to IRidList, so values of another type fail here with
		// ClassCastException.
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
		// The three-argument setDocClassification goes on to send link events and update status,
		// training and declassified properties.
		setDocClassification( map, indexDocumentClassification, isTrainingDocument );
	}

	/**
	 * Sends event type 331 from each listed class folder to the document. The rids are loaded in
	 * the document's context, and only resources that are ITaxonomyCollection get the event.
	 */
	private void sendCreateLinkEvents( final IRidList newTaxonomyClasses, final IResource document, final String notSendRid )
			throws WcmException
	{
		IResourceList taxClassResList = null;
		IResourceListIterator taxClassResIterator = null;
		IResource taxClassRes = null;

		// notSendRid names one class that must get no event; the first matching entry is removed
		// from the passed list itself, so the caller sees the shortened list afterwards.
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
				if ( taxClassRes instanceof ITaxonomyCollection )
				{
					( (ITaxonomyCollection) taxClassRes ).sendEventForLink( 331, taxClassRes.getRID(), document.getRID(), document.getContext() );
				}
			}

		}
	}

	/**
	 * Same as sendCreateLinkEvents but with the event type chosen by the caller; the writers in
	 * this class send 401 before and 301 after they change the stored properties.
	 */
	private void sendDeleteLinkEvents( final int eventType, final IRidList removedTaxonomyClasses, final IResource document, final String notSendRid )
			throws WcmException
	{
		IResourceList taxClassResList = null;
		IResourceListIterator taxClassResIterator = null;
		IResource taxClassRes = null;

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
	 * Reads the trainingClasses property, whose values are constant ids, maps each to a rid and
	 * stops at the first hit. With a null class rid, any class whose path starts with
	 * prefix/indexId, i.e. any class of this index, counts; otherwise the rid must match exactly.
	 * No property or no values gives false.
	 */
	public boolean isTrainingDocument( final IResource document, final RID taxonomyClassRid ) throws WcmException
	{
		boolean isTrainingDoc = false;
		List trainingClassGuids = null;
		RID classUri = null;

		final IApplicationProperties propertiesManager = getApplicationPropertiesService( document );
		if ( propertiesManager == null )
		{
			throw new WcmException( "no application properties service found for repository " + document.getRepositoryManager().getPrefix() );
		}

		final IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		final IAppProperty propTrainingClasses = propertiesManager.getProperty( propNameTrainingClasses, document );
		logGetPropertyGuids( propTrainingClasses, propNameTrainingClasses, document.getRID() );

		String trainingClassGuid = null;
		Iterator guidsIterator = null;
		boolean found = false;
		// Path prefix shared by all classes of this index, used for the "any class" case.
		final RID taxIndexRid = RID.getRID( getTaxonomyRmPrefix() ).add( getIndexId() );

		if ( propTrainingClasses != null )
		{
			trainingClassGuids = propTrainingClasses.getValues();
			if ( trainingClassGuids != null )
			{
				guidsIterator = trainingClassGuids.iterator();
				while ( guidsIterator.hasNext() && !found )
				{
					trainingClassGuid = (String) guidsIterator.next();
					classUri = getRIDFromConstantID( trainingClassGuid );

					if ( taxonomyClassRid == null )
					{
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






	/**
	 * Classifies the single document once per configured taxonomy and returns true as soon as one
	 * taxonomy yields at least one class; a null document throws NullPointerException, and no
	 * taxonomies means false.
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
					// Sample-based taxonomies in best-classes mode are filtered by the taxonomy's
					// sensitivity through getBestClasses.
					resultList = getBestClasses( resourceList, taxName );
				}
			}
			else
			{
				// CLASSIFY
				float threshold1 = getTaxonomyClassificationThreshold( taxName, "ThresholdLevel1" );
				// Without best classes, the taxonomy's first threshold level filters the results
				// and at most five classes are requested.
				resultList = unfilteredClassifyDocuments( resourceList, taxName, threshold1, 5 );
			}

			// process result

			if( resultList != null )
			{
				Iterator collIt = resultList.iterator();
				// Only the first result is read, since one document was passed in.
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

	/**
	 * Mirrors isTrainingDocument on the manDeclassClasses property: a null class asks whether the
	 * document was declassified from any class of this index, otherwise from that exact class.
	 */
	public boolean isManuallyDeclassifiedDocument(IResource doc, RID taxonomyClass) throws WcmException {
		boolean isManDeclassDoc = false;
		List manDeclassClassGuids = null;
		RID classUri = null;

		IApplicationProperties propertiesManager = getApplicationPropertiesService(doc);

		if (propertiesManager == null) {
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

	/**
	 * Stores a threshold on the taxonomy folder under the given threshold id; only ThresholdLevel1
	 * and ThresholdLevel2 are accepted, and a missing taxonomy folder makes the call do nothing.
	 */
	public void setTaxonomyClassificationThreshold(String taxonomyName,
												   String thresholdId,
												   float threshold) throws WcmException
	{
		try
		{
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

			// Stored as the Float's string form, e.g. 0.5f becomes "0.5", which
			// getTaxonomyClassificationThreshold parses back.
			IProperty taxThresholdProp = new Property(taxThresholdPropName, new Float(threshold).toString());
			taxFolder.setProperty(taxThresholdProp);
		}
	}

	/**
	 * Converts the URI to a RID through its string form and stores it like setTaxonomyTrainingRid.
	 */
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

		setTaxonomyTrainingRid(taxonomyName, RID.getRID(trainingUri.toString()));
	}

	/**
	 * Stores the training rid as a string property on the taxonomy folder; nothing happens when
	 * that folder does not exist.
	 */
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

		ICollection taxFolder = getTaxonomyFolder(taxonomyName);
		if (taxFolder != null) {
			IPropertyName trainingRidPropName = PropertyName.getPN(CM_TAX_NS, "TrainingURI");
			IProperty trainingRidProp = new Property(trainingRidPropName, trainingRid.toString());
			taxFolder.setProperty(trainingRidProp);
		}
	}

	/**
	 * Stores the sensitivity level as a property of the taxonomy folder, which
	 * getTaxonomyBestClassesSensitivity reads back; nothing is written when the folder is missing.
	 */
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
			String sensitivityPropValue = null;
			// Each of the four levels maps to its own toString, the exact form
			// getTaxonomyBestClassesSensitivity compares against.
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

	/**
	 * Linear scan of the configured names; name.equals is used, so a null name throws
	 * NullPointerException as soon as one taxonomy exists.
	 */
	public boolean hasTaxonomy(String name)
	{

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

	/**
	 * Reads the configuration on every call; callers in loops pay that cost each time.
	 */
	public List getTaxonomies()
	{
		return internalGetTaxonomies();
	}

	/**
	 * Collects the names of taxonomy configurables whose indexid equals this index's id.
	 * Configuration errors are traced and the names collected so far are returned, possibly none.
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
	 * Unpacks getDocClassification into a plain map of taxonomy name to rid list, the form the
	 * map-based setDocumentClassification accepts.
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

	public float getTaxonomyClassificationThreshold(String taxonomyName,
													String thresholdId) throws WcmException
	{
		// Stays 0.0 when the taxonomy folder cannot be found.
		float threshold = 0.0f;

		// check for invalid threshold id and determine the property name for the default value
		String defaultThresholdId = null;
		// Each threshold id has a matching default key in the repository manager configuration;
		// any other id is rejected before anything is read.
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
			// A missing property or the value "default" defers to the taxonomy repository
			// manager's configuration, so ThresholdLevel1 reads defaultThresholdLevel1 there.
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
		return new URI(getTaxonomyTrainingRid(taxonomyName).toString());
	}

	/**
	 * Returns null when the folder or its TrainingURI property is missing;
	 * reindexTrainingResources and getManualTrainingDocs skip taxonomies in that case.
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

	/**
	 * Uses the collection's own rid and context.
	 */
	public IResourceList getClassDocuments(ICollection taxonomyClass) throws WcmException, ResourceException
	{
		return getClassDocuments(taxonomyClass.getRID(), taxonomyClass.getContext());
	}

	/**
	 * Chooses between a fast search-based lookup and reading the stored assignments, based on
	 * hints in the context's external parameters, and returns the class's documents as resources.
	 */
	public IResourceList getClassDocuments(RID taxonomyClassRid, IResourceContext context) throws WcmException, ResourceException
	{
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocuments: start");
		}
		// get fast switch and border from external parameter
		String fastNavigation = "false";
		int border = 60000;

		// The hints sit in a Hashtable stored under the external-parameters namespace;
		// fastTaxonomyDelay is only read when fastTaxonomyNavigation is "true" and replaces the
		// default 60000 ms, and a non-numeric delay throws NumberFormatException.
		Map values = context.getValues();
		if (values != null) {
			Hashtable table = (Hashtable)values.get("http://torberel.com/xmlns/cm/externalparameters");
			if (table != null) {
				String tmpValue = (String)table.get("fastTaxonomyNavigation");
				if (tmpValue != null && tmpValue.equals("true")) {
					fastNavigation = "true";
					tmpValue = (String)table.get("fastTaxonomyDelay");
					if (tmpValue != null && tmpValue.length() > 0) {
						border = new Integer(tmpValue).intValue();
					}
				}
			}
		}

		// fast navigation only if hinted and below the top taxonomy level
		List ridPartList = taxonomyClassRid.split();


		// The fast path needs the hint and a class rid that splits into more than two parts;
		// shallower rids use the stored assignments.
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
				// Only documents whose content the context may read are returned.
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
		// The class rid is matched as a string attribute value.
		queryList.addAttributeQuery(pName, taxonomyClassRid.toString(), (byte) 0);
		queryList.addAndOperator();

		// Using the coarse clock keeps the query text identical for repeated calls within the
		// delay; the date is formatted to seconds in the default time zone.
		Date  actualDate = new Date((getLastCurrentTime(border)));
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(actualDate);
		queryList.addAttributeQuery(PropertyName.createLastModified(), dateString, (byte) 4 );
		// Casts this to ISearchIndex, so the fast path works only for subclasses that are also
		// search indexes; attributes, did-you-mean and snippets are then switched off because only
		// the resources are used.
		ISearchIndexCollection searchIndexCollection = ((ISearchIndex)this).getNewSearchIndexCollection();
		searchIndexCollection.addIndex( this );

		((AbstractSearchIndexCollection)searchIndexCollection).setRequestAttributes( false );
		((AbstractSearchIndexCollection)searchIndexCollection).setRequestDidYouMean( false );
		((AbstractSearchIndexCollection)searchIndexCollection).setRequestContentSnippets( false );

		ISearchResultList searchResults = searchIndexCollection.executeQuery(queryList, context, 100000);
		IResourceList returnList = new ResourceList();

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
		// Convenience overloads; a null service list makes the search cover all application
		// properties services of the index folders.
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

	
	/**
	 * Turns the class rid into its constant id and searches the application properties for
	 * documents of this index assigned to it; the result is never null.
	 */
	public IRidList getClassDocumentRids(RID taxonomyClassRid, IResourceContext context, List appPropertyServices) throws WcmException {
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocumentRids: start");
		}
		IRidList ridList = null;
		RID taxClassUriObj = taxonomyClassRid;
		String taxonomyClassUri = taxClassUriObj.toString();
		// The mapper is queried with a leading slash, so "a/b" and "/a/b" resolve to the same id.
		if (!taxonomyClassUri.startsWith("/")) {
			taxonomyClassUri = "/" + taxonomyClassUri;
		}
		// The taxonomy name taken from the class rid selects which property holds the assignments.
		String taxonomyName = ClassificationUtils.getTaxonomyNameFromRid(taxonomyClassRid);
		if (log.beDebug()) {
			log.debugT("AbstractClassificationIndex.getClassDocumentRids: mapper start");
		}
		// use UriMapper to get ConstantId
		IUriMapperService uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
		// Creates the constant id when none exists, so even a read can add a row to the mapper
		// table.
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

	/**
	 * Earlier best-classes filter: classifies at threshold 0 with up to 20 results, then keeps
	 * classes from the top while a rank-weighted sum of rank gaps stays below a limit derived from
	 * the taxonomy's sensitivity and the first rank.
	 */
	public Collection getBestClassesOld(IResourceList resourceDocuments, String taxonomyName) throws WcmException {
		checkIndexIsActive();
		Collection docsClassificationResults = null;
		BestClassesSensitivity sensitivity = getTaxonomyBestClassesSensitivity(taxonomyName);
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
			// The scan runs over a copy, while the removals at the end change the document's own
			// result collection.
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
				// Peeks at the next rank and steps back so the outer loop still visits that class;
				// the last class is compared with 0.
				if (resultsIterator.hasNext()) {
					nextRankValue = ((IClassificationClass) resultsIterator.next()).getRankValue();
					resultsIterator.previous();
				}
				else {
					nextRankValue = 0;
				}
				// The limit is computed once per document from the first class's rank. For MANUAL
				// the three factors stay 0, so the limit is 0 and every class ends in
				// removedClasses.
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
					// limit = raise*max*r + offset*max; with MEDIUM defaults and r = 0.9 that is
					// 0.6*500*0.9 + 0.2*500 = 270 + 100 = 370.
					maxDeltaSumRelative = new Double(new Float(raiseFactor * maxDeltaSum * rankValue).doubleValue() + (new Float(offsetFactor * maxDeltaSum).doubleValue())).floatValue();
					if (log.beDebug()) {
						log.debugT("Relative max delta sum: " + maxDeltaSumRelative);
					}
				}
				// Each kept class adds (rank - next rank) * rank * 10000; e.g. r = 0.9 and next
				// 0.85 add 0.05*0.9*10000 = 450.
				if (deltaSum < maxDeltaSumRelative) {
					deltaSumTmp = deltaSum;
					deltaSum = deltaSum + ((rankValue - nextRankValue) * rankValue * 10000);	
					// When a class crosses the limit its share is recomputed as if the next rank
					// were 0: in the example 450 crosses 370, the sum becomes 0.9*0.9*10000 =
					// 8100, and every later class is removed.
					if (deltaSum >= maxDeltaSumRelative) {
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
			// A sum still under the limit means no class stood out; e.g. a single class of rank
			// 0.1 with MEDIUM: limit 0.6*500*0.1 + 100 = 130, sum 0.1*0.1*10000 = 100, so the
			// document gets no classes.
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
		// Classifies at threshold 0 with the given result limit, then removes every class ranked
		// below the taxonomy's sensitivity value.
		checkIndexIsActive();
		Collection classificationResults = null;
		classificationResults = internalClassifyDocuments(resourceDocuments, taxonomyName, 0, maxNumberOfDocs);
		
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
				// Strictly below drops: with MEDIUM's 0.94, a class at 0.95 stays and one at 0.93
				// goes.
				if( foundClass.getRankValue() < threshold) {
					classesToRemove.add(foundClass);
				}
			}
			// Collected first and removed afterwards so the iterator over the same collection is
			// not disturbed.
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
		// Classifies at threshold 0 with up to 20 results and filters each class by its own
		// threshold, keyed by the class rid string, plus a floor of 0.9.
		checkIndexIsActive();
		Collection classificationResults = null;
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
				// The 0.9 floor applies to every class: with thresholds {X: 0.95}, X at 0.93 goes,
				// Y without an entry at 0.92 stays, and Z with threshold 0.8 at 0.85 still goes.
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

	/**
	 * Reads the BestClassesSensitivity property of the taxonomy folder and maps it back to the
	 * level whose string it equals.
	 */
	public BestClassesSensitivity getTaxonomyBestClassesSensitivity(String taxonomyName) throws WcmException {
		BestClassesSensitivity sensitivity = null;
		ICollection taxonomyFolder = getTaxonomyFolder(taxonomyName);
		if (taxonomyFolder != null) {
			IProperty sensitivityProp = taxonomyFolder.getProperty(PropertyName.getPN(CM_TAX_NS, "BestClassesSensitivity"));
			String sensitivityPropValue = null;
			if (sensitivityProp != null) {
				sensitivityPropValue = sensitivityProp.getStringValue();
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
			// MEDIUM also covers values that match none of the four levels.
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
		// Starts at 1, which MANUAL keeps, so with MANUAL getBestClasses drops every class ranked
		// below 1.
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

	/**
	 * Wraps the caller's list in a synchronized view without copying it, so later changes to that
	 * list are seen; createTaxRmIndexFolder consumes it once.
	 */
	public void initTaxonomies(List taxonomies) {
		m_taxonomies = Collections.synchronizedList(taxonomies);
	}

	/**
	 * Works in two phases: here, synchronously, every service of the index folders is searched for
	 * documents with the taxonomy or its status property (LIKE "%", any value), and each rid's
	 * classification index is looked up once; a daemon TaxPropDel then deletes the properties
	 * where that index is this one, after this method has returned.
	 */
	private void deleteTaxDocAppProperties(String taxonomyName, IResourceContext context) throws WcmException {
		try
		{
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
		
		IPropertyName taxPropName = getPropertyNameTaxonomy(taxonomyName);
		IPropertyName taxStatusPropName = getPropertyNameTaxonomyStatus(taxonomyName);

		IRidList taxPropRids = null;
		IRidList taxStatusPropRids = null;
		IRidIterator ridIterator = null;
		RID rid = null;
		Map ridIndexMap = new HashMap();
		IIndex index = null;
		Map appPropServiceTaxPropRidListMap = new HashMap();
		Map appPropServiceTaxStatusPropRidListMap = new HashMap();

		// Checked again per service and per rid so a long run stops soon after read-only mode is
		// switched on.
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

			// load taxonomy properties
			taxPropRids = appPropService.search(taxPropName, null, "%", Operator.LIKE, true, context);
			// log SearchDB info
			logSearchDB(taxStatusPropName, taxStatusPropRids, null);
			// The status and taxonomy searches are merged only for the index lookup; the two lists
			// are kept apart for the deleter.
			logSearchDB(taxPropName, taxPropRids, null);
			
			// get indices for all resources with classification or status property
			IRidList allPropRids = new RidList();
			allPropRids.addAll(taxStatusPropRids);
			allPropRids.addAll(taxPropRids);
			ridIterator = allPropRids.listIterator();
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
				// Keyed by the rid string so a document found by both searches is looked up only
				// once; rids with no classification index get no entry and are skipped later.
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
		
		// Runs on a daemon thread, so it does not keep the JVM alive and the caller gets no error
		// from the deletion.
		TaxPropDel taxPropertyDeleter = new TaxPropDel(ridIndexMap, appPropServices, appPropServiceTaxPropRidListMap, appPropServiceTaxStatusPropRidListMap, taxonomyName, context);
		startDaemonThread(taxPropertyDeleter);
	}

	/**
	 * Background part of deleteTaxDocAppProperties; it works on the rid lists and the rid-to-index
	 * map gathered beforehand, so documents classified after that snapshot are left alone.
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
		 * Failures end the run, are traced and reported to the application log; nothing is
		 * rethrown because no caller waits on this thread.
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

		/**
		 * First removes the taxonomy property, then the status property, per service, each only
		 * for rids whose classification index is this instance.
		 */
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
							// The property is re-read before deletion so rids whose property has
							// vanished meanwhile are skipped; per-rid errors are only debug-logged
							// and the loop goes on.
							prop = appPropService.getProperty(taxPropName, rid, context);
							// log get property info
							logGetPropertyGuids(prop, taxPropName, rid);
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
    
    
    /**
     * Remove a taxonomy from this index, using the index service user context.
     * Errors are logged, not thrown.
     *
     * @param taxonomy
     */
    public void removeTaxonomy(String taxonomy) {
        // Read-only mode only leaves an info trace here; neither it nor any other failure reaches
        // the caller.
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
            checkIndexIsActive();
            IResourceContext serviceContext = getIndexServiceUserContext();
            removeTaxonomy(taxonomy, serviceContext);
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                            +": removeTaxonomy(String taxonomy) : "
                            +"ReadOnly ON");
            }
        } catch (Exception e) {
            log.errorT(e.getMessage()+" - "+LoggingFormatter.extractCallstack(e));
        }
        
    }
    
    /**
     * Under a lock on the indexes configuration, removes the taxonomy's id from the index entry
     * and deletes the taxonomy entry; then deletes the taxonomy folder and starts background
     * removal of the document properties. Failures are reported to the application log and
     * rethrown as WcmException.
     */
    public void removeTaxonomy(String taxonomy, IResourceContext context) throws WcmException
    {
        IConfigPlugin indexConfigPlugin = null;
        IConfigPlugin taxonomiesConfigPlugin = null;
        IMutableConfigurable[] taxonomyConfigurables = null;
        IMutableConfigurable taxonomyConfigurable = null;
        IMutableConfigurable indexConfigurable = null;
        String oldGuidList = null;
        Collection guidList = null;
        StringBuffer newGuidListString2 = null;
        
        String indexId = null;
        String taxonomyName = null;
        String guid = null;
        boolean found = false;
        Iterator guidIterator = null;
        
        final long CONFIG_LOCK_TIMEOUT = 240000L;
        final long CONFIG_WAIT_TIMEOUT = 480000L;
        
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": removeTaxonomy(String taxonomy,IResourceContext context) : "
                        +"ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        
        try {            
            checkIndexIsActive();
            //get and lock indexes configuration
            IConfigManager configManager = ConfigHelper.getConfigManager("index_service");
            // Only the indexes plugin is locked; the taxonomies plugin is changed while that lock
            // is held.
            indexConfigPlugin = configManager.getAndLockConfigPlugin("/cm/services/indexes", CONFIG_LOCK_TIMEOUT, CONFIG_WAIT_TIMEOUT);
            try{
                // get taxonomies configuration
                taxonomiesConfigPlugin = configManager.getConfigPlugin("/cm/services/indexes/taxonomies");
                
                //get configurable entry for index from index configuration
                indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());
                
                // build new list of guids with removed guid
                oldGuidList = indexConfigurable.getPropertyValue("taxonomies");
                
                // The index's "taxonomies" value is a comma-separated id list; a missing value
                // counts as an empty list.
                if (oldGuidList != null)
                    guidList = StrUtil.extractStringComponents(oldGuidList, ",", true);
                else
                    guidList = new ArrayList();
                
                //find configurable entry for taxonomy in taxonomies configuration
                taxonomyConfigurables = taxonomiesConfigPlugin.getConfigurables();
                // Setting i to the array length ends the loop with taxonomyConfigurable on the
                // match; without a match the loop ends on the last element and found stays false.
                for (int i = 0; i < taxonomyConfigurables.length; i++) {
                    taxonomyConfigurable = taxonomyConfigurables[i];
                    indexId = taxonomyConfigurable.getPropertyValue("indexid");
                    taxonomyName = taxonomyConfigurable.getPropertyValue("name");
                    if ((indexId != null) && (indexId.equals(getIndexId()))) {
                        if ((taxonomyName != null) && (taxonomyName.equals(taxonomy))) {
                            i = taxonomyConfigurables.length;
                            found = true;
                        }
                    }
                }                
                
                guid = null;
                // Nothing changes when no configurable matches; the finally block still releases
                // the lock.
                if ((taxonomyConfigurable != null) && (found == true)) {
                    guid = taxonomyConfigurable.getId().getValueAsString();
                    if ((guid != null) && (guidList.contains(guid)))
                        guidList.remove(guid);
                    
                    // Rebuilds the list with the ", " separator addTaxonomy writes: "idx_a, idx_b,
                    // idx_c" without idx_b becomes "idx_a, idx_c".
                    newGuidListString2 = new StringBuffer();
                    
                    guidIterator = guidList.iterator();
                    while (guidIterator.hasNext()) {
                        if (newGuidListString2.length() == 0) {
                            newGuidListString2.append((String) guidIterator.next());
                        } else {
                            newGuidListString2.append(",").append((char) 0x20).append((String) guidIterator.next());
                        }
                    }
                    
                    // The index entry is replaced and the taxonomy entry removed before unlocking,
                    // so the repository work below runs without holding the configuration lock.
                    indexConfigurable.setPropertyValue("taxonomies", newGuidListString2.toString());
                    indexConfigPlugin.replaceConfigurable(indexConfigurable);
                    taxonomiesConfigPlugin.removeConfigurable(taxonomyConfigurable);
                    indexConfigPlugin.unlock();
                    
                    try {
                        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
                    } catch (ReadOnlyException e) {
                        if (log.beInfo()) {
                            log.infoT(AbstractClassificationIndex.class
                            +": removeTaxonomy(String taxonomy,IResourceContext context) "
                            +"(line 1898): ReadOnly ON");
                        }
                        throw new WcmReadOnlyException("Read Only Mode Activated", e);
                    }
                    
                    // Folder errors are only logged: the configuration change above stays even if
                    // the folder cannot be deleted, and the document properties are still cleaned
                    // up afterwards.
                    try {
                        String taxManPrefix = getTaxonomyRmPrefix();
                        
                        ICollection taxFolder = null;
                        ICollection rootFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix), context);
                        
                        if (rootFolder == null)
                            throw new WcmException("no taxonomy manager configurated");

                        // Taxonomy folder rid is prefix/indexId/taxonomy, the same path
                        // getSpecialFolderRID builds for TAXONOMY.
                        taxFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId).add(taxonomy), context);
                        if (taxFolder != null) {
                            try {
                                taxFolder.delete();
                            } catch (Exception e) {
                                // delete folder failed
                                log.errorT("can not delete taxonomy folder - " + LoggingFormatter.extractCallstack(e));
                            }
                        }
                        
                    } catch (Exception e) {
                        log.errorT(e.toString());
                    }
                    // delete inbox
                    deleteTaxDocAppProperties(taxonomy, context);
                    // write log file
                    logToAppLog(2, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" has been deleted.", null);
                }
            } finally {
                // The early unlock above means the lock may already be gone; only a lock still
                // held by this thread is released.
                if (indexConfigPlugin.isLockedByMe())
                    indexConfigPlugin.unlock();
            }
        }
        catch (Exception e) {
            // write log files
            logToAppLog(0, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" could not be deleted: "+e.getMessage(), null);
            // Every failure, including a read-only exception raised after the unlock, is reported
            // to the application log and wrapped.
            throw(new WcmException(e));
        }
    }
    
    /**
     * Runs the full addTaxonomy in the index service user's context.
     */
    public void addTaxonomy(String taxonomy) throws WcmException {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": addTaxonomy(String taxonomy) "
                        +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        IResourceContext serviceContext = getIndexServiceUserContext();
        addTaxonomy(taxonomy, serviceContext);
    }
    
    /**
     * Under a lock on the indexes configuration, registers a taxonomy entry and appends its id to
     * the index entry; then creates the index and taxonomy folders if missing and starts an
     * InboxFiller that marks the index's documents TO_CLASSIFY for the new taxonomy.
     */
    public void addTaxonomy(String taxonomy, IResourceContext context) throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": addTaxonomy(String taxonomy,IResourceContext context) "
                        +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        
        checkIndexIsActive();
        PropertyName.getPN(CM_TAX_NS, URICodec.Encode(taxonomy));
        
        final long CONFIG_LOCK_TIMEOUT = 240000L;
        final long CONFIG_WAIT_TIMEOUT = 480000L;
        
        try {
            //get and lock indexes configuration
            IConfigManager configManager = ConfigHelper.getConfigManager("index_service");
            IConfigPlugin indexConfigPlugin = configManager.getAndLockConfigPlugin("/cm/services/indexes", CONFIG_LOCK_TIMEOUT, CONFIG_WAIT_TIMEOUT);
            try {
                // get taxonomies configuration
                IConfigPlugin taxonomiesConfigPlugin = configManager.getConfigPlugin("/cm/services/indexes/taxonomies");
                
                //get configurable entry for index from index configuration
                IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());
                
                // build new list of guids
                String oldGuidListString = indexConfigurable.getPropertyValue("taxonomies");
                // The taxonomy's configuration id: index "idx" with taxonomy "news" gives
                // "idx_news", the id removeTaxonomy later looks for.
                String guid = m_indexId+"_"+taxonomy;
                String newGuidListString = null;
                // Appended with ", ", e.g. "idx_a" becomes "idx_a, idx_news"; an empty or missing
                // list starts with the new id alone.
                if ((oldGuidListString != null) && (oldGuidListString.length() > 0))
                    newGuidListString = new StringBuffer(oldGuidListString).append(",").append((char)0x20).append(guid).toString();
                else
                    newGuidListString = guid;
                
                
                //write new entry for taxonomy in taxonomies configuration
                Properties props = new Properties();
                // The taxonomy entry carries its id, name and owning index id;
                // internalGetTaxonomies filters entries by that indexid.
                props.setProperty("id", guid);
                props.setProperty("name", taxonomy);
                props.setProperty("indexid", getIndexId());
                IMutableConfigurable taxonomyConfigurable = taxonomiesConfigPlugin.createConfigurable(props, "Taxonomy");
                taxonomiesConfigPlugin.addConfigurable(taxonomyConfigurable);
                
                //write new guid list in index configuration
                indexConfigurable.setPropertyValue("taxonomies", newGuidListString);
                indexConfigPlugin.replaceConfigurable(indexConfigurable);
                
                // Repository errors below are only logged: the configuration entries written above
                // stay and the taxonomy still counts as added.
                try {
                    
                    String taxManPrefix = getTaxonomyRmPrefix();
                    
                    // The index folder is created under the prefix folder when missing, so a
                    // taxonomy can be added before createTaxRmIndexFolder has run.
                    ICollection indexFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId), context);
                    if (indexFolder == null) {
                        ICollection prefixFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix), context);
                        indexFolder = prefixFolder.createCollection(m_indexId, new PropertyMap());
                    }
                    
                    ICollection taxFolder = null;
                    
                    taxFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId).add(taxonomy), context);
                    // A failure to create the taxonomy folder is logged and the inbox filler still
                    // starts.
                    if (taxFolder == null) {
                        try {
                            indexFolder.createCollection(taxonomy, new PropertyMap());
                        } catch (Exception e) {
                            log.errorT(new StringBuffer("can not create taxonomy folder: ").append(e.getMessage()).toString()+" - "+LoggingFormatter.extractCallstack(e));
                        }
                    }
                    
                    // fill the classification inbox for the new taxonomy in the background
                    InboxFiller inboxFiller = new InboxFiller(taxonomy, context);
                    // Starts a separate thread; addTaxonomy returns without waiting for the inbox
                    // to fill.
                    inboxFiller.start();
                }
                catch (Exception e) {
                    log.errorT(e.toString());
                }
                // write log file
                logToAppLog(2, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" has been created.", null);
            } finally {
                // Unlocks whether or not the steps above succeeded.
                indexConfigPlugin.unlock();
            }
        }
        catch (Exception e) {
            // write log file
            logToAppLog(0, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" could not be created: "+e.getMessage(), null);
            throw(new WcmException(e));
        }
    }
    
    
    /**
     * Thread that marks every resource of this index TO_CLASSIFY for a newly added taxonomy; one
     * filler per taxonomy does the work, registered in m_inboxFiller so status writers wait for
     * it.
     */
    private class InboxFiller extends Thread
    {
        private IResourceContext context = null;
        private String taxonomyName = null;
        
        public InboxFiller(String taxonomyName, IResourceContext context) {
            this.context = context;
            this.taxonomyName = taxonomyName;
        }
        
        @Override
        public void run() {
            try {
                logToAppLog(2, "Filling classification inbox for taxonomy "+taxonomyName+" started.", null);
                // Check and registration happen under one lock, so of two fillers started for the
                // same taxonomy only the first fills; the second only writes its start and finish
                // log lines.
                boolean owner;
                synchronized (m_inboxFiller) {
                    owner = !m_inboxFiller.containsKey(taxonomyName);
                    if (owner)
                        m_inboxFiller.put(taxonomyName, this);
                }
                if (owner) {
                    fillInbox();
                }
                logToAppLog(2, "Filling classification inbox for taxonomy "+taxonomyName+" finished.", null);
            } catch (Exception e) {
                logToAppLog(0, "Filling classification inbox for taxonomy "+taxonomyName+" failed: "+e.getMessage(), null);
                log.errorT(e.getMessage()+" - "+LoggingFormatter.extractCallstack(e));
            } finally {
                // This filler's own entry is removed on every exit, so a later addTaxonomy for the
                // same name can fill again.
                synchronized (m_inboxFiller) {
                    if (m_inboxFiller.get(taxonomyName) == this)
                        m_inboxFiller.remove(taxonomyName);
                }
            }
        }
        
        /**
         * Loads the rids carrying this index's ClassificationIndex property, groups them by
         * application properties service and writes the TO_CLASSIFY status property on each,
         * checking read-only mode before every write.
         */
        private void fillInbox() throws WcmException
        {
            try {
                ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
            } catch (ReadOnlyException e) {
                if (log.beInfo()) {
                    log.infoT(AbstractClassificationIndex.class
                            +": fillInbox (line 2113) "
                            +": ReadOnly ON");
                }
                throw new WcmReadOnlyException("Read Only Mode Activated", e);
            }
            // Empty when no resource has been added to this index, in which case nothing is
            // written.
            IRidList indexDocIDs = getResourcesOfClassificationIndex(context);
            if (indexDocIDs.size() > 0) {
                IPropertyName statusPropName =  getPropertyNameTaxonomyStatus(taxonomyName);
                // One status property object is reused for all rids; it holds the taxonomy's
                // status name and the TO_CLASSIFY string.
                IAppProperty statusProp = new AppProperty(statusPropName, ClassificationStatus.TO_CLASSIFY.toString(), null, false);
                // Rids whose repository manager or service cannot be found are dropped by the
                // grouping and get no status.
                Map appPropRidListMap = createAppPropServiceRidListMap(indexDocIDs);
                Iterator appPropServiceIt = appPropRidListMap.keySet().iterator();
                IRidList appPropServiceRids = null;
                IApplicationProperties appPropService = null;
                int numberRids = 0;
                RID rid = null;
                while (appPropServiceIt.hasNext()) {
                    appPropService = (IApplicationProperties)appPropServiceIt.next();
                    appPropServiceRids = (IRidList)appPropRidListMap.get(appPropService);
                    if (appPropServiceRids != null) {
                        numberRids = appPropServiceRids.size();
                        for (int i = 0; i < numberRids; i++) {
                            try {
                                ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
                            } catch (ReadOnlyException e) {
                                if (log.beInfo()) {
                                    log.infoT(AbstractClassificationIndex.class
                                        +": fillInbox (line 2142) "
                                        +": ReadOnly ON");
                                }
                                throw new WcmReadOnlyException("Read Only Mode Activated", e);
                            }                            
                            rid = appPropServiceRids.get(i);
                            logSetPropertyStatus(statusProp, rid);
                            // Written directly through the service: no link events are sent and no
                            // wait on m_inboxFiller happens, since this filler's own entry is
                            // present.
                            appPropService.setProperty(statusProp, rid, this.context);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Set documents for specified taxonomy classes to the classification index.
     * 
     * @param resources
     * @param taxonomyName	Human readable Taxonomy Id
     * @param taxonomyClasses Classes organized in URI list
     * @param isSearchRelevant
     * @throws ResourceException
     * @throws WcmException
     * @throws IOException
     */
    public void indexDocuments(IResourceList resources, String taxonomyName, IUriList taxonomyClasses, boolean isSearchRelevant)
                    throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocuments (line 2171) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        IRidList taxonomyClassesRids = new RidList();
        IUriIterator taxonomyClassesIterator = taxonomyClasses.listIterator();
        URI uri = null;
        while (taxonomyClassesIterator.hasNext()) {
            uri = taxonomyClassesIterator.next();
            taxonomyClassesRids.add(RID.getRID(uri.toString()));
        }
        
        indexDocuments(resources, taxonomyName, taxonomyClassesRids, isSearchRelevant);
    }
    
    public void indexDocuments(IResourceList resources, String taxonomyName, IRidList taxonomyClasses, boolean isSearchRelevant)
                    throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocuments (line 2208) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        // Indexes for the given taxonomy and classes, with no triggering event, not in reindex
        // mode and with the last flag set to true.
        internalIndexDocuments(resources, taxonomyName, taxonomyClasses, null, isSearchRelevant, false, true);
    }
    
    /**
     * Set document for specified taxonomy classes to the classification index.
     * 
     * @param resource
     * @param taxonomyName
     * @param taxonomyClasses
     * @param isSearchRelevant
     * @throws ResourceException
     * @throws WcmException
     * @throws IOException
     */
    public void indexDocument(IResource resource, String taxonomyName, IUriList taxonomyClasses, boolean isSearchRelevant)
                    throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocument (line 2230) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        IRidList taxonomyClassesRids = new RidList();
        IUriIterator taxonomyClassesIterator = taxonomyClasses.listIterator();
        URI uri = null;
        while (taxonomyClassesIterator.hasNext()) {
            uri = taxonomyClassesIterator.next();
            taxonomyClassesRids.add(RID.getRID(uri.toString()));
        }
        
        indexDocument(resource, taxonomyName, taxonomyClassesRids, isSearchRelevant);
    }
    
    @Override
    public void indexDocuments(IResourceList resources) throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocuments (line 2266) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        indexDocuments(resources, false, true);
    }
    
    /**
     * Not tied to a taxonomy: passes null taxonomy, classes and event, marks the documents search
     * relevant, and hands sendLinkEvents over as the last argument of internalIndexDocuments.
     */
    public void indexDocuments(IResourceList resources, boolean reindexMode, boolean sendLinkEvents) throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": indexDocuments (line 2295) "
                        +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        internalIndexDocuments(resources, null, null, null, true, reindexMode, sendLinkEvents);
    }



  // thresholds for best classes

  // linear values


  /**
   * Indexes a single document for the given taxonomy.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resource
   *          Document as IResource.
   * @param taxonomyName
   *          which taxonomy should classify the document
   * @param taxonomyClasses
   *          classes of taxonomy
   * @param isSearchRelevant
   *          whether the document is relevant for search
   * @throws WcmReadOnlyException
   *           read only mode is active
   * @throws ResourceException
   *           An error while accessing the resource
   * @throws WcmException
   *           The indexing failed for another reason, or if index is not in active mode
   */
  public void indexDocument(IResource resource, String taxonomyName, IRidList taxonomyClasses, boolean isSearchRelevant) throws ResourceException, WcmException,
      IOException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": indexDocument (line 2325) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // Wraps the single resource in a list so it takes the same path as batch indexing.
    IResourceList resources = new ResourceList();
    resources.add(resource);
    internalIndexDocuments(resources, taxonomyName, taxonomyClasses, null, isSearchRelevant, false, true);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy).<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param maxResults
   *          maximum number of results
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmReadOnlyException
   *           read only mode is active
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName, int maxResults) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": classifyDocuments (line 2355) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // Threshold 0 keeps every class the classifier returns, up to maxResults; classes already
    // assigned are removed afterwards.
    return classifyDocuments(resourceDocuments, taxonomyName, 0.0f, maxResults);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy), with at most
   * 20 results.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmReadOnlyException
   *           read only mode is active
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": classifyDocuments (line 2383) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // Threshold 0 and at most 20 results.
    return classifyDocuments(resourceDocuments, taxonomyName, 0.0f, 20);
  }

  /**
   * Classifies the documents without removing classes already assigned to them.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmException
   *           The classification failed, or if index is not in active mode
   */
  public Collection unfilteredClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
  {
    // Goes straight to the subclass classifier, so classes already assigned to the documents stay
    // in the results.
    checkIndexIsActive();
    return internalClassifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults);
  }

  /**
   * Classifies a document in the given taxonomies without removing classes already assigned to
   * it.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resource
   *          document to classify as IResource
   * @param taxonomies
   *          taxonomies to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * 
   * @return Map of classification results
   * @throws WcmException
   *           The classification failed, or if index is not in active mode
   */
  public Map unfilteredClassifyDocuments(IResource resource, List taxonomies, float threshold, int maxResults) throws WcmException
  {
    // Classifies one document in several taxonomies at once; the result map comes from the
    // subclass's internalClassifyDocuments.
    checkIndexIsActive();

    return internalClassifyDocuments(resource, taxonomies, threshold, maxResults);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy).<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
  {
    // The input documents are not checked for being in the index.
    return classifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults, false);
  }

  /**
   * Classifies the documents on basis of the given classes in this index (taxonomy). Classes that
   * are already assigned to a document are removed from its results.<BR>
   * Index must have IndexStatus.ACTIVE status.
   * 
   * @param resourceDocuments
   *          documents to classify as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param threshold
   *          ignore all classfications with a confidence score less than the threshold
   * @param maxResults
   *          maximum number of results
   * @param checkIfInIndex
   *          if true, check if input document is already in index
   * 
   * @return Collection of IClassificationResult, see: {@link IClassificationResult}
   * @throws WcmException
   *           The method classifyDocuments failed for another reason, or if index is not in active
   *           mode
   */
  @SuppressWarnings("unchecked")
  public Collection classifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults, boolean checkIfInIndex)
      throws WcmException
  {
    // Classifies, then for each document removes from the results the classes it already has in
    // this taxonomy, so only new proposals are returned.
    checkIndexIsActive();

    Map ridResourceMap = new HashMap();
    IResourceListIterator docIterator = resourceDocuments.listIterator();
    IResource resource = null;
    while (docIterator.hasNext())
    {
      resource = docIterator.next();
      // Keyed by the rid string so each result can be matched back to its input resource.
      ridResourceMap.put(resource.getRID().toString(), resource);
    }

    Collection results = internalClassifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults, checkIfInIndex);

    Iterator resultsIterator = results.iterator();
    Iterator docClassesIterator = null;
    IClassificationResult clResultDoc = null;
    Collection docClasses = null;
    IClassificationClass docClass = null;
    RID docClassRid = null;
    IDocClassificationMap setClassification = null;
    List setClassesList = null;
    IRidList setClassesRidList = null;
    IRidIterator setClassesRidIterator = null;
    RID setClass = null;
    RID docRid = null;
    // process all classified documents
    while (resultsIterator.hasNext())
    {
      clResultDoc = (IClassificationResult) resultsIterator.next();
      docRid = clResultDoc.getRid();
      resource = (IResource) ridResourceMap.get(docRid.toString());
      // get classes from resource
      setClassification = getDocClassification(resource);
      // Read through getDocClassification, so only classes of this index readable in the
      // document's context are removed.
      setClassesRidList = setClassification.getClasses(taxonomyName);
      setClassesList = new ArrayList();
      if (setClassesRidList == null)
      {
        setClassesRidList = new RidList();
      }
      setClassesRidIterator = setClassesRidList.listIterator();
      while (setClassesRidIterator.hasNext())
      {
        setClass = setClassesRidIterator.next();
        setClassesList.add(setClass.toString());
      }
      // remove all assigned classes
      docClasses = clResultDoc.getResults();
      docClassesIterator = docClasses.iterator();
      while (docClassesIterator.hasNext())
      {
        docClass = (IClassificationClass) docClassesIterator.next();
        docClassRid = docClass.getResultClassRid();
        // Compared as rid strings; e.g. assigned [X] with results [X, Y] leaves [Y]. Removal uses
        // the iterator, so the loop stays valid.
        if (docClassRid != null && docClassRid.length() > 0 && setClassesList.contains(docClassRid.toString()))
        {
          // remove entry
          docClassesIterator.remove();
        } // if
      } // while
    } // while
    return results;
  }

  protected Collection internalClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults) throws WcmException
  {
    // Subclasses that classify override this; the base class only reports the operation as
    // unsupported.
    throw new NotSupportedException("AbstractClassificationIndex.internalClassifyDocuments");
  }

  protected Collection internalClassifyDocuments(IResourceList resourceDocuments, String taxonomyName, float threshold, int maxResults, boolean checkIfInIndex)
      throws WcmException
  {
    // The base version ignores checkIfInIndex and uses the four-argument classifier.
    return internalClassifyDocuments(resourceDocuments, taxonomyName, threshold, maxResults);
  }

  protected Map internalClassifyDocuments(IResource resource, List taxonomies, float threshold, int maxResults) throws WcmException
  {
    // Multi-taxonomy classification is unsupported unless a subclass overrides this.
    throw new NotSupportedException("AbstractClassificationIndex.internalClassifyDocuments");
  }

  public boolean useBestClasses()
  {
    return m_useBestClasses;
  }

  /**
   * Indexes the documents for the given taxonomy.
   * 
   * @param resourceList
   *          IResourceList containing documents as IResources
   * @param taxonomyName
   *          taxonomy to use for classification
   * @param taxonomyClasses
   *          RIDs of taxonomy classes
   * @param resourceEvent
   *          event that triggered the indexing, may be null
   * @param isSearchRelevant
   *          whether the documents are relevant for search
   * @param isReindexMode
   *          whether the documents are reindexed
   * @param isIndexThrift
   *          index thrift flag
   * @throws ResourceException
   *           An error while accessing the resources
   * @throws WcmException
   *           The indexing failed for another reason.
   * @throws IOException
   */
  protected abstract void internalIndexDocuments(IResourceList resourceList, String taxonomyName, IRidList taxonomyClasses, IResourceEvent resourceEvent,
      boolean isSearchRelevant, boolean isReindexMode, boolean isIndexThrift) throws ResourceException, WcmException, IOException;

  @Override
  protected void internalIndexDocuments(IResourceList resourceList, IResourceEvent resourceEvent) throws ResourceException, WcmException, IOException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": internalIndexDocuments (line 2617) " + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // Event-driven indexing: no taxonomy or classes, search relevant, not reindexing, last flag
    // true.
    internalIndexDocuments(resourceList, null, null, resourceEvent, true, false, true);
  }

  protected abstract void indexDocumentClassification(IResource resource, IIndexService service);

  public void finishXPostClear() throws WcmException
  {
    throw new NotSupportedException("AbstractClassificationIndex.finishXPostClear is not implemented");
  }

  /**
   * The Reindexer's step after the clear: the training resources are reindexed.
   */
  @Override
  protected boolean reindexXPostClear(IIndexFolderList preClearIndexFolders) throws WcmException
  {
    // After a clear, only the training documents are reindexed, through the taxonomy retrain
    // crawlers.
    return reindexTrainingResources(preClearIndexFolders);
  }

  /**
   * Starts one retrain crawler per taxonomy with a training folder and returns whether any were
   * started.
   */
  protected boolean reindexTrainingResources(IIndexFolderList preClearIndexFolders) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": reindexTrainingResources(IIndexFolderList preClearIndexFolders) "
          + ": ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    IResourceContext context = getIndexServiceUserContext();
    List taxonomies = getTaxonomies();
    Iterator taxIterator = taxonomies.iterator();
    String taxName = null;
    RID trainingRid = null;
    ICollection taxonomyTrainingFolder = null;
    // get actual indexfolders
    IRidList indexFolderRids = preClearIndexFolders.getRidList();
    IRidIterator indexFolderRidIterator = null;
    RID indexFolderRid = null;
    boolean isSearchRelevant = false;
    int counter = 0;
    // first, determine how many crawlers are needed
    // only then start crawlers
    while (taxIterator.hasNext())
    {
      // Counting first lets setNumberOfCrawler receive the final number before any crawler starts.
      taxName = (String) taxIterator.next();
      trainingRid = getTaxonomyTrainingRid(taxName);
      if (trainingRid != null)
      {
        counter++;
      }
    }
    if (counter > 0)
    {
      setNumberOfCrawler(counter);
      // now start the crawler
      taxIterator = taxonomies.iterator();
      while (taxIterator.hasNext())
      {
        taxName = (String) taxIterator.next();
        trainingRid = getTaxonomyTrainingRid(taxName);
        // check if the training folder is one of the index folders, i.e.
        // check if trained documents shall be searchable
        indexFolderRidIterator = indexFolderRids.listIterator();
        isSearchRelevant = false;
        // A taxonomy's training documents become searchable only when its training folder equals
        // one of the pre-clear index folders exactly; a subfolder of an index folder does not
        // count.
        while (indexFolderRidIterator.hasNext() && !isSearchRelevant)
        {
          indexFolderRid = indexFolderRidIterator.next();
          if (indexFolderRid.equals(trainingRid))
          {
            isSearchRelevant = true;
          }
        }
        if (trainingRid != null)
        {
          taxonomyTrainingFolder = (ICollection) ResourceFactory.getInstance().getResource(trainingRid, context);
          IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
          // Each crawler receives this index, the taxonomy name, the training folder and the
          // search-relevance flag.
          indexService.startXTaxRetrainCrawler(this, taxName, taxonomyTrainingFolder, isSearchRelevant);
        }
      }
      return true;
    }
    else
    {
      // False tells the caller no crawler was started because no taxonomy has a training folder.
      return false;
    }
  }

  /**
   * Loads documents that carry training classes but lie outside every training folder, and indexes
   * them in reindex mode without link events; indexing errors are traced, not thrown.
   */
  public void indexManualTrainDocs() throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": indexManualTrainDocs() : ReadOnly ON");
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    IResourceContext context = getIndexServiceUserContext();
    IRidList trainingDocs = getManualTrainingDocs();
    if (trainingDocs.size() > 0)
    {
      // No permission filter is passed, so documents are loaded with whatever rights the service
      // user context has.
      IResourceList trainingResources = getResultDocListMultiThreaded(trainingDocs, null, context);
      try
      {
        if (trainingResources.size() > 0)
        {
          indexDocuments(trainingResources, true, false);
        }
      }
      catch (Exception e)
      {
        log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      }
    }
  }

  /**
   * Loads the taxonomy folder in the cmadmin_service context, so the result does not depend on the
   * caller's rights; callers treat a null result as "no folder".
   */
  private ICollection getTaxonomyFolder(String taxonomyName) throws WcmException
  {
    RID taxFolderRid = getSpecialFolderRID(taxonomyName, SpecialFolder.TAXONOMY);
    IResourceContext serviceContext = getContentAdminUserContext();
    return (ICollection) ResourceFactory.getInstance().getResource(taxFolderRid, serviceContext);
  }

  // returns the application properties services of the repository managers
  // that the index folders belong to; root folders are skipped
  private List getIndexAppServices() throws WcmException
  {
    List indexAppServices = new ArrayList();
    IRidList indexFolderRids = getIndexFolders().getRidList();
    IRidIterator folderRidsIterator = indexFolderRids.listIterator();
    RID folderRid = null;
    IApplicationProperties appService = null;
    String prefix = null;
    IResourceFactory resourceFactory = ResourceFactory.getInstance();
    Map rmPrefixMap = new HashMap();
    List ridPartList = null;
    IRepositoryManager rm = null;
    while (folderRidsIterator.hasNext())
    {
      folderRid = folderRidsIterator.next();
      // Root rids carry no repository prefix and are skipped.
      if (!folderRid.isRoot())
      {
        ridPartList = folderRid.split();
        ///// get prefix
        prefix = new StringBuffer("/").append(ridPartList.get(0)).toString();
        // skip repository managers already handled
        if (!rmPrefixMap.containsKey(prefix))
        {
          try
          {
            rm = resourceFactory.getManagerFactory().getRepositoryManager(RID.getRID(prefix));
          }
          catch (Exception e)
          {
            // rm does not exist, ignore
            log.warningT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
          }
          if (rm != null)
          {
            appService = getApplicationPropertiesService(rm);
            if (appService != null)
            {
              // Different prefixes can share one service, which is added once.
              if (!indexAppServices.contains(appService))
              {
                indexAppServices.add(appService);
              }
            }
          }
          rmPrefixMap.put(prefix, prefix);
        }
      }
    }
    return indexAppServices;
  }

  // searches the application properties services for documents assigned to the given class
  private IRidList searchDbForClassDocuments(String taxonomyName, String classGuid, IResourceContext context, List inputAppServices) throws Exception
  {
    if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: start");
    List indexAppServices = null;
    // A null or empty list means all services of the index folders.
    if (inputAppServices == null || (inputAppServices.size() <= 0))
    {
      indexAppServices = getIndexAppServices();
    }
    else
    {
      indexAppServices = inputAppServices;
    }
    IApplicationProperties currAppPropService = null;
    IPropertyName taxPropName = getPropertyNameTaxonomy(taxonomyName);
    IRidList resultRids = new RidList();
    IRidList foundResourceRids = null;
    if (indexAppServices.size() > 0)
    {
      Iterator indexAppServicesIter = indexAppServices.iterator();
      while (indexAppServicesIter.hasNext())
      {
        currAppPropService = (IApplicationProperties) indexAppServicesIter.next();
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: search in DB");
        if (log.beDebug()) log.debugT("Property: " + taxPropName.getName());
        // Documents whose taxonomy property contains the class id exactly.
        foundResourceRids = currAppPropService.search(taxPropName, null, classGuid, Operator.EQUAL, true, context);
        logSearchDB1_Guid(taxPropName, classGuid, foundResourceRids);
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: finished fetch in DB");
        if (log.beDebug()) logRids("Found Resources:", foundResourceRids);
        // Filtered results from every service accumulate in resultRids.
        filterDBResultList(foundResourceRids, resultRids);
      } // while
    }
    if (log.beDebug()) log.debugT("AbstractClassificationIndex.searchDbForClassDocuments: end Size:" + resultRids.size());
    if (log.beDebug()) logRids("All results:", resultRids);
    return resultRids;
  }

  /**
   * Moves the rids that belong to this index and lie outside /taxonomies and system folders into
   * resultRids; the other found rids have their classification properties deleted, so this
   * read-only-looking step writes and can throw a read-only exception.
   */
  private void filterDBResultList(IRidList foundResourceRids, IRidList resultRids) throws WcmException
  {
    if (foundResourceRids != null && foundResourceRids.size() > 0)
    {
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: start");
      IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
      IRidIterator resultRidsIterator = foundResourceRids.listIterator();
      RID currRid = null;
      IRidList deleteList = new RidList();
      // filter out the documents that have this index
      while (resultRidsIterator.hasNext())
      {
        currRid = resultRidsIterator.next();
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: get index");
        IIndex ridIndex = indexService.getIndexForResource(currRid, "classification");
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: has index");
        // The classification index is looked up per rid, which can be slow for large hit lists.
        if (ridIndex != null && ridIndex.equals(this))
        {
          // Documents inside the taxonomy repository or a system folder are deleted from the
          // classification data even though they belong to this index.
          if (currRid.root().equals("/taxonomies") || isInSystemFolder(currRid))
          {
            // documents in the taxonomies or a system folder are not taken as results
            deleteList.add(currRid);
          }
          else
          {
            resultRids.add(currRid);
          }
        }
        else
        {
          deleteList.add(currRid);
        }
      }
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: deleted list");
      // Every rid that did not make it into resultRids loses the classification properties of all
      // configured taxonomies.
      deleteIndexTaxDocClassification(deleteList);
    }
    if (log.beDebug()) log.debugT("AbstractClassificationIndex.filterDBResultList: stop");
  }

  /**
   * Logs the message and each rid at debug level; callers check log.beDebug() before calling.
   */
  private void logRids(String message, IRidList foundResourceRids)
  {
    log.debugT(message);
    IRidIterator it = foundResourceRids.listIterator();
    while (it.hasNext())
    {
      log.debugT(it.next().toString());
    }
  }

  /**
   * Debug trace of loaded resources; a null list is reported, and any error during tracing is
   * logged and swallowed.
   */
  private void logResources(String message, IResourceList foundResources)
  {
    try
    {
      log.debugT(message);
      if (foundResources == null)
      {
        log.debugT("AbstractClassificationIndex.logResources: no resources found");
        return;
      }
      IResourceListIterator it = foundResources.listIterator();
      while (it.hasNext())
      {
        log.debugT(it.next().getRID().toString());
      }
    }
    catch (Exception e)
    {
      log.errorT("AbstractClassificationIndex.logResources " + LoggingFormatter.extractCallstack(e));
    }
  }

  /**
   * Loads all rids with one getResources call using the given permissions (or null) and context; a
   * WcmException is traced and rethrown unchanged.
   */
  private IResourceList getResultDocListMultiThreaded(IRidList resultRids, String[] permissions, IResourceContext context) throws WcmException
  {
    try
    {
      if (log.beDebug()) logRids("AbstractClassificationIndex.getResultDocListMultiThreaded Rids:", resultRids);
      IResourceList returnList = ResourceFactory.getInstance().getResources(resultRids, null, permissions, context);
      if (log.beDebug()) logResources("AbstractClassificationIndex.getResultDocListMultiThreaded Resources:", returnList);
      return returnList;
    }
    catch (WcmException e)
    {
      // can happen if document does not exist anymore (deleted between search
      // in DB and now)
      log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      throw e;
    }
  }

  /**
   * Starts the runnable on a daemon thread, which does not keep the JVM alive; any failure to
   * create or start it becomes a WcmException.
   */
  private Thread startDaemonThread(Runnable runnable) throws WcmException
  {
    Thread thread = null;
    try
    {
      thread = new Thread(runnable);
      thread.setDaemon(true);
      thread.start();
      return thread;
    }
    catch (Exception e)
    {
      throw new WcmException(e);
    }
  }

  /**
   * Accessors for the static best-classes limits, read by getBestClassesOld.
   */
  private float getBestClassesMaxDeltaSumHigh()
  {
    return m_maxDeltaSumHigh;
  }

  private float getBestClassesMaxDeltaSumMedium()
  {
    return m_maxDeltaSumMedium;
  }

  private float getBestClassesMaxDeltaSumLow()
  {
    return m_maxDeltaSumLow;
  }

  private float getBestClassesRaiseFactorHigh()
  {
    return m_raiseFactorHigh;
  }

  private float getBestClassesRaiseFactorMedium()
  {
    return m_raiseFactorMedium;
  }

  private float getBestClassesRaiseFactorLow()
  {
    return m_raiseFactorLow;
  }

  private float getBestClassesOffsetFactorHigh()
  {
    return m_offsetFactorHigh;
  }

  private float getBestClassesOffsetFactorMedium()
  {
    return m_offsetFactorMedium;
  }

  private float getBestClassesOffsetFactorLow()
  {
    return m_offsetFactorLow;
  }

  /**
   * <p>
   * Determines whether a resource is properly classified on basis of a given taxonomy/taxonomies.
   * </p>
   * 
   * @param document
   *          The document to be checked
   * @param taxonomyName
   *          (optional) name of the taxonomy to be checked
   * @return The status of the classification
   * @throws WcmException
   *           The status could not be determined
   */
  public ClassificationStatus getDocumentClassificationStatus(IResource document, String taxonomyName) throws WcmException
  {
    // The public variant never answers null for a missing status property; it derives a status
    // from the stored classes instead.
    return getDocumentClassificationStatus(document, taxonomyName, false);
  }

  /**
   * <p>
   * Determines whether a resource is properly classified on basis of a given taxonomy/taxonomies.
   * </p>
   * 
   * @param document
   *          The document to be checked
   * @param taxonomyName
   *          name of the taxonomy to be checked
   * @return The status of the classification
   * @throws WcmException
   *           The status could not be determined
   */
  public ClassificationStatus getDocumentClassificationStatusNewEnum(IResource document, String taxonomyName) throws WcmException
  {
    // Same as getDocumentClassificationStatus.
    return getDocumentClassificationStatus(document, taxonomyName, false);
  }


	  
	  // taxonomies whose inbox is currently being filled, keyed by taxonomy name
    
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
      if ( propertiesManager == null ) {
          // A repository without an application properties service cannot hold classifications, so
          // this is an error.
          throw new WcmException("no application properties service found for repository "
              + document.getRepositoryManager().getPrefix() );
      }

 	  if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: getPropertyNameTaxonomyStatus");
      // The status is stored under the encoded taxonomy name plus "_status".
      IPropertyName appPropertyName = getPropertyNameTaxonomyStatus(taxonomyName);
      
      IAppProperty appProperty = propertiesManager.getProperty(appPropertyName, document);
      this.logGetPropertyStandart(appProperty, appPropertyName, document.getRID());
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: status fetched");

      if (appProperty != null)
	  {
          String propValue = appProperty.getStringValue();
		  if (propValue != null)
		  {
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
					IDocClassificationMap classification = getDocClassification(document);
                  if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentClassificationStatus: has doc classification");
                // Without a stored status, a document with at least one class of this taxonomy
                // counts as CLASSIFIED, anything else as TO_CLASSIFY.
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
		// Writes only the status property: no read-only or active check, no inbox-filler wait, no
		// link events and no change to the classes.
		IApplicationProperties propertiesManager = getApplicationPropertiesService(document);
      
		  IPropertyName appPropertyName = getPropertyNameTaxonomyStatus(taxonomyName);
      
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

		// Appends the category's constant id, created when missing, to the trainingClasses
		// property; values.add does not check for an existing entry, so repeating a call stores
		// the id again.
		IUriMapperService uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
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
		values.add(taxClassGuid);

	    // Written as a multi-valued STRING property containing the old ids plus the new one.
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

		// Same as addOnlyAppPropManAssigned but on the manDeclassClasses property.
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
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3158) : ReadOnly ON");
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
		checkIndexIsActive();
        // Waits for a running inbox filler, sends link events and sends them to every affected
        // folder.
        setDocumentClassificationStatusInternal(document, taxonomyName, status, false, true, null);
	}
	
	public void setDocumentClassificationStatus(IResource document, String taxonomyName, ClassificationStatus status, String notToSend) throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3186) : ReadOnly ON");         
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        // Like the three-argument form, except that events to the notToSend rid are suppressed.
        setDocumentClassificationStatusInternal(document, taxonomyName, status, false, true, notToSend);
    }

    public void setDocumentClassificationStatus(IResource document, String taxonomyName, ClassificationStatus status, boolean sendEvents, String notToSend) throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if ( log.beInfo() ) log.infoT(AbstractClassificationIndex.class+": setDocumentClassificationStatus (line 3214) : ReadOnly ON");
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        // Lets the caller suppress link events entirely.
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
		  
		  // Collections carry no status and are skipped.
		  if(document.isCollection()) return;

		  //check inbox filler
 		  if (!inboxFillerStatus) {
 			  try {
 				  // Polls every 20 seconds while a filler for this taxonomy is registered; an
 				  // interrupt ends the wait and the write goes ahead.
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

		  
      // Null here means no status was stored, which the rules below treat like TO_CLASSIFY but
      // without an existing TO_CLASSIFY link.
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
      // From none or TO_CLASSIFY to CLASSIFIED or NEVER_TO_CLASSIFY: the TO_CLASSIFY link is
      // deleted if a status existed, and NEVER_TO_CLASSIFY gets a link. E.g. TO_CLASSIFY to
      // NEVER_TO_CLASSIFY deletes one link and creates one.
      if ((oldStatus != null && oldStatus.equals(ClassificationStatus.TO_CLASSIFY)) || oldStatus == null )
      {
          if (!status.equals(ClassificationStatus.TO_CLASSIFY) &&
              !status.equals(ClassificationStatus.TEMP_NOT_TO_CLASSIFY))
          {
              if(oldStatus != null) {
                  deleteSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.TO_CLASSIFY));
              }
              if (status.equals(ClassificationStatus.NEVER_TO_CLASSIFY)) {
                  createSpecialFolderRids.add(getSpecialFolderRID(taxonomyName, SpecialFolder.NEVER_TO_CLASSIFY));
              }
          }
      }
      
      else 
      {
          // Leaving NEVER_TO_CLASSIFY deletes its link, and a TO_CLASSIFY link is created only
          // when the new status is TO_CLASSIFY.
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
              // From CLASSIFIED, TO_CLASSIFY and TEMP_NOT_TO_CLASSIFY both create a TO_CLASSIFY
              // link, and NEVER_TO_CLASSIFY creates its own; other moves change no links.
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
          // Type 401 goes out before the status is written, the second delete and the create
          // events after it.
          sendDeleteLinkEvents(401, deleteSpecialFolderRids, document, notToSend);
      }
      
      IPropertyName appPropertyName = getPropertyNameTaxonomyStatus(taxonomyName);
      
      IAppProperty  appProperty = new AppProperty(appPropertyName, status.toString(), null, false);
      this.logSetPropertyStatus(appProperty, document.getRID());

      // The status is stored as the enum's string, which getDocumentClassificationStatus compares
      // against.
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
        // NEVER_TO_CLASSIFY also clears the document's classes in this taxonomy.
        IDocClassificationMap classification = getDocClassification(document);

        if (classification.containsTaxonomyName(taxonomyName)) {
          IRidList taxClasses = classification.getClasses(taxonomyName);
          if (taxClasses.size() > 0) {
            // classes exist => remove classes
            taxClasses = new RidList();
            classification.put(taxonomyName, taxClasses);
            // Uses setDocClassification's defaults, so the cleared classes are recorded as
            // manually declassified and the document is queued for re-indexing; the status is not
            // changed again because it is already NEVER_TO_CLASSIFY.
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
        // Delegates with the inbox-filler flag off, so each document waits for a running filler.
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
        
        while (documentIterator.hasNext())
        {
            document = documentIterator.next();
            // Each document goes through the full single-document path with link events on.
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
    	// Uses the index service user's context.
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
        // Loads, with read-content permission, the documents with status TO_CLASSIFY or
        // TEMP_NOT_TO_CLASSIFY in the taxonomy, or an empty list when there are none.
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
			String [] permissions = new String[1];
			permissions[0] = "leaf_read_content";
            if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.getDocumentsToClassify: fetch resources");
			resultDocList = getResultDocListMultiThreaded(resultRids, permissions, context);
		}
		else
		{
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
        // Loads, with read-content permission, the documents with status NEVER_TO_CLASSIFY in the
        // taxonomy.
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
		// Uses the index service user's context.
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
		// TEMP_NOT_TO_CLASSIFY rids come first, and TO_CLASSIFY rids not already present are
		// appended; e.g. TEMP [a, b] and TO [b, c] give [a, b, c].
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
            RID rid = it.next();
            // Set.add returns false for a rid already seen, which keeps duplicates out of the
            // list.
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
		// One status search over all services of the index folders.
		return searchDbForDocumentsWithClassificationStatus(taxonomyName, ClassificationStatus.NEVER_TO_CLASSIFY, context);            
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
        // Searches each service of the index folders for the taxonomy's status property equal to
        // the status string and keeps the hits of this index through filterDBResultList, which
        // deletes the data of hits from other indexes.
        if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.searchDbForDocumentsWithClassificationStatus: start");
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
				foundResourceRids = currAppPropService.search(propName, null, status.toString(), Operator.EQUAL, false, context);
				this.logSearchDB(propName, foundResourceRids, status.toString());
                if ( log.beDebug() ) log.debugT("AbstractClassificationIndex.searchDbForDocumentsWithClassificationStatus: found");
				filterDBResultList(foundResourceRids, resultRids);
			}
		}
		return resultRids;
	}


	/**
	 * Builds prefix/indexId/taxonomy, and for the inbox folders appends the folder type's string
	 * as a last part; any other folder type returns null.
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
    // A null context makes permission checks use each document's own context.
    return getDocClassification(document, null);
	}  
  
	public IDocClassificationMap getDocClassification
														(IResource document, 
                             IResourceContext context) throws WcmException
	{
    IDocClassificationMap docClassificationMap = null;
    IResourceList docList = new ResourceList();
    docList.add(document);
    // Classifying a one-element list returns null when nothing comes back for the document.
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
    // A null context makes permission checks use each document's own context.
    return getDocListClassification(documents, null);
  }
  
  /**
   * Groups the documents by their application properties service and reads each group in one
   * batch; the result is ordered by group, not by input position.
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
   * Groups documents by application properties service; a document whose repository has no such
   * service aborts the whole call with a WcmException.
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
   * Groups rids by application properties service; rids whose repository manager or service cannot
   * be found are dropped, with a warning when the lookup threw.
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
        log.warningT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      }
      if (rm != null)
      {
        appPropService = getApplicationPropertiesService(rm);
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
      // Every document starts with an empty map, so one without any stored classes still gets an
      // entry in the result.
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
      // One batch read per taxonomy for all rids, in the context of the last document in the list.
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
          taxClasses = new RidList();

          taxAppProperty = resourceAppPropertyMap.get(documentRid);
          logGetPropertyGuids(taxAppProperty,taxAppPropertyName,documentRid);
          // A document without this taxonomy's property gets no entry for that taxonomy, which
          // containsTaxonomyName and getStatus rely on.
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
                
                // Ids that no longer resolve to a rid are skipped.
                if ((taxClassUri != null) && (taxClassUri.length() > 0))
                {
                  currClassRid = RID.getRID(taxClassUri.toString());
                  
                  ridIndexId = ClassificationUtils.getIndexIdFromRid(currClassRid);
                  // Only classes whose rid belongs to this index id are kept, so assignments of
                  // other indexes stored under the same property name are ignored.
                  if ((ridIndexId != null) && (ridIndexId.equals(getIndexId())))
                  {
                    taxClasses.add(currClassRid);
                  }
                }
              }
            }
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
    resourceIterator = documents.listIterator();
    while (resourceIterator.hasNext())
    {
      document = resourceIterator.next();
      if (ridClassificationMap.containsKey(document.getRID()))
      {
        documentClassification = (IDocClassificationMap)ridClassificationMap.get(document.getRID());
        IResourceContext context = null; 
        // The caller's context takes precedence over the document's own context for the permission
        // filter.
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
          String[] permissions = {"leaf_read_content"};
          // Classes the context may not read are dropped from the returned map.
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
          // The filtered list replaces the unfiltered one for this taxonomy.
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
		// Re-indexes the classification, treats the document as training document and sends link
		// events.
		setDocClassification(documentClassificationMap, true, true);
	}
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap, String notToSend)
																														throws WcmException
	{
		checkIndexIsActive();
		// Like the one-argument form, except that events to the notToSend rid are suppressed.
		setDocClassificationInternal(documentClassificationMap, true, true, true, notToSend);
	}
	
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
																		 boolean indexDocumentClassification)
																														throws WcmException
	{
		checkIndexIsActive();
		// Training-document handling and link events stay on.
		setDocClassification(documentClassificationMap, indexDocumentClassification, true);	
	}
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
			 boolean indexDocumentClassification,
			 boolean isTrainingDocument)
											throws WcmException
	{
		checkIndexIsActive();
		// Link events stay on.
		setDocClassification(documentClassificationMap, indexDocumentClassification, isTrainingDocument, true);	
	}
	
	public void setDocClassification(IDocClassificationMap documentClassificationMap,
																		 boolean indexDocumentClassification,
																		 boolean isTrainingDocument,
																		 boolean sendLinkEvents)
																														throws WcmException
	{
		// All flags passed through, with no rid excluded from events.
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
    // All flags and the excluded rid passed through.
    setDocClassificationInternal(documentClassificationMap, indexDocumentClassification, isTrainingDocument,
                                 sendLinkEvents, notToSend);
  }
	
	/**
	 * Replaces the document's classes: computes removed classes across all taxonomies, records
	 * them as manually declassified for training documents, sends delete events, rewrites each
	 * taxonomy present in the new map, adjusts its status, sends create events, updates training
	 * properties and optionally starts re-indexing.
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
		
		IResource document = newDocumentClassificationMap.getDocument();
		// Collections are never classified; the call returns without a change.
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
		// Old training and declassified ids are read only for training documents; otherwise those
		// lists stay null and are not used.
		if (isTrainingDocument)
		{
			oldTrainingClassGuids = new ArrayList();
	
			// get old manually declassified classes guids of the document
			oldManDeclassClassGuids = new ArrayList();
			getActualTrainingAndDeclassifiedGuids(document, oldTrainingClassGuids, oldManDeclassClassGuids, propertiesManager);
		}
		
		// get classes guids of document to remove
		IDocClassificationMap oldDocClassification = getDocClassification(document);
		IRidList removedTaxonomyClasses = new RidList();
		// The old classes are read through getDocClassification, so they hold only classes of this
		// index readable in the document's context; classes in old but not new, across all
		// taxonomies, count as removed.
		getRemovedTaxonomyClasses(oldDocClassification, newDocumentClassificationMap, removedTaxonomyClasses);
			
		

		// get additional manually declassified classes based on unlinked classes
		List additionalManDeclassClassGuids = null;
		if (isTrainingDocument)
		{
			additionalManDeclassClassGuids = new ArrayList();
			// Only removed classes that already have a constant id are recorded; e.g. removing X
			// with id x1 adds x1.
			getNewManuellDeclassifiedGuids(removedTaxonomyClasses, additionalManDeclassClassGuids, uriMapper);
		}
		
		// First round of delete events, sent before any property changes.
		if (sendLinkEvents && (removedTaxonomyClasses.size() > 0))
		{
			sendDeleteLinkEvents(401, removedTaxonomyClasses, document, notToSend);
		}
		
		
		List additionalTrainingClassGuids = new ArrayList();
		
		// get classes guids of document (linked and to link classes)
		IRidList additionalTaxonomyClasses = new RidList();
		
		List newDocTaxClassGuids = new ArrayList();
		List taxonomies = getTaxonomies();
		Iterator taxonomiesIterator = taxonomies.iterator();
		// Only taxonomies present in the new map have their stored classes rewritten and their
		// status adjusted.
		while (taxonomiesIterator.hasNext())
		{
			String taxonomy = (String)taxonomiesIterator.next();
			List oldClassesStringList = new ArrayList();
			getClassesOfTaxonomyAsStringList(oldDocClassification, taxonomy, oldClassesStringList);
			IRidList newClassesOfOneTaxonomy = newDocumentClassificationMap.getClasses(taxonomy);
			if (newClassesOfOneTaxonomy != null)
			{
				List newTaxClassGuidsOfOneTaxonomy = new ArrayList();
				collectTaxonomyClassDifferences(newClassesOfOneTaxonomy, oldClassesStringList, oldTrainingClassGuids,
						oldManDeclassClassGuids, isTrainingDocument, uriMapper, newTaxClassGuidsOfOneTaxonomy,
						additionalTaxonomyClasses,
						newDocTaxClassGuids, additionalTrainingClassGuids);
				// Overwrites the taxonomy property with exactly the new ids; an empty list stores
				// an empty value.
				setNewClassificationforOneTax(propertiesManager, document, taxonomy, newTaxClassGuidsOfOneTaxonomy);
				// Runs after the property write, so the status check sees the new classes.
				changeClassificationStatus(document, taxonomy, newClassesOfOneTaxonomy, indexDocumentClassification,
																											sendLinkEvents, notToSend);
			}
		}
		// Create events go only to classes that were not assigned before.
		if (sendLinkEvents && (additionalTaxonomyClasses.size() > 0))
		{
			sendCreateLinkEvents(additionalTaxonomyClasses, document, notToSend);
		}
		// Second round of delete events, after the properties have changed.
		if (sendLinkEvents && (removedTaxonomyClasses.size() > 0))
		{
			sendDeleteLinkEvents(301, removedTaxonomyClasses, document, notToSend);
		}
	    
		if (isTrainingDocument)
		{
			// Training ids are kept only where the class is still assigned, and declassified ids
			// drop classes that were assigned again.
			setNewTrainingClasses(document, oldTrainingClassGuids, newDocTaxClassGuids, additionalTrainingClassGuids, propertiesManager);
	    	setNewManuallyDeclassifiedClasses(document, oldManDeclassClassGuids,
										newDocTaxClassGuids, additionalManDeclassClassGuids, propertiesManager);
		}
		if (indexDocumentClassification)
		{
			IIndexService indexService = (IIndexService)ResourceFactory.getInstance()
				.getServiceFactory().getService("IndexmanagementService");
			// Hands the document and this index to the resource indexer; the indexing itself runs
			// elsewhere.
			indexService.startResourceIndexer(document, this);
		}
	}
	
	/**
	 * Updates the manDeclassClasses property: old ids of classes assigned again are dropped, newly
	 * removed classes are appended, and the result is written; the old list is changed in place.
	 */
	private void setNewManuallyDeclassifiedClasses(IResource document, List oldManDeclassClassGuids,
													List newDocTaxClassGuids, List additionalManDeclassClassGuids,
													IApplicationProperties propertiesManager)
																									throws WcmException
	{
		try
		{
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
		// E.g. old {B}, new classes {A, B, C} and newly removed {D} give {D}.
		oldManDeclassClassGuids.addAll(additionalManDeclassClassGuids);
		
		//set manually declassified property
		IPropertyName propNameManDeclassClasses = getPropertyNameManuallyDeclassifiedClasses();
		IAppProperty propManDeclassClasses = new AppProperty(propNameManDeclassClasses,PropertyType.STRING,
										oldManDeclassClassGuids,null,false);
        logSetPropertyGuids(propManDeclassClasses,document.getRID());
		propertiesManager.setProperty(propManDeclassClasses, document);
	}

	
	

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
		// E.g. old training {A, E}, new classes {A, B, C} and additional {B, C}: E is dropped and
		// the result is {A, B, C}.
		Iterator oldTrainingClassGuidIterator = oldTrainingClassGuids.iterator();
		while (oldTrainingClassGuidIterator.hasNext()) {
			String guid = (String) oldTrainingClassGuidIterator.next();
			if (!newDocTaxClassGuids.contains(guid)) {
				oldTrainingClassGuidIterator.remove();
			}
		}
		// Appended without a duplicate check; collectTaxonomyClassDifferences fills this list only
		// with GUIDs not already in the old training classes.
		oldTrainingClassGuids.addAll(additionalTrainingClassGuids);
		IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		IAppProperty propTrainingClasses =
			new AppProperty(propNameTrainingClasses, PropertyType.STRING, oldTrainingClassGuids, null, false);
		logSetPropertyGuids(propTrainingClasses, document.getRID());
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
		// Corrects the status after a class change: no classes turn CLASSIFIED or TO_CLASSIFY into
		// TEMP_NOT_TO_CLASSIFY (when indexing) or TO_CLASSIFY, and classes turn NEVER_TO_CLASSIFY
		// into CLASSIFIED. Other combinations leave the status as it is.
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
		// Uses the non-null variant, so a missing status is derived from the classes already
		// written by the caller.
		ClassificationStatus oldClassificationStatus = getDocumentClassificationStatus(document, taxonomy);
		if (newClassesOfOneTaxonomy.size() == 0) {
			if (oldClassificationStatus.equals(ClassificationStatus.CLASSIFIED)
				|| oldClassificationStatus.equals(ClassificationStatus.TO_CLASSIFY)) {
				if (indexDocumentClassification) {
					// TEMP_NOT_TO_CLASSIFY while the classification is re-indexed, TO_CLASSIFY
					// otherwise.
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
		// Writes the taxonomy property with the given class ids, replacing whatever was stored.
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
	private void collectTaxonomyClassDifferences(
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
		// E.g. old classes {A}, old training {}, old declassified {B} and new classes {A, B, C}: B
		// and C become additional links, A, B and C go into both id lists, and training gains B
		// (declassified before) and C (new) but not A.
		IRidIterator newClassesOfOneTaxonomyIterator = newClassesOfOneTaxonomy.listIterator();
		while (newClassesOfOneTaxonomyIterator.hasNext()) {
			RID taxClass = newClassesOfOneTaxonomyIterator.next();
			if (!oldClassesStringList.contains(taxClass.toString())) {
				// this is not an old taxonomy class
				additionalTaxonomyClasses.add(taxClass);
			}
			// Creates an id for a class that has none, so every new class can be stored by id.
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
					// Skipped when the id is already in old or additional training, which keeps
					// the appended list free of duplicates.
					additionalTrainingClassGuids.add(taxClassGuid);
				}
			}

		}
	}

	/**
	 * Adds the classes which the document currently has in the given taxonomy to currClassesStringList
	 */
	private void getClassesOfTaxonomyAsStringList(IDocClassificationMap currDocClassification, String taxonomy, List currClassesStringList) {
		// A taxonomy absent from the map adds nothing.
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
		// getConstantID does not create ids, so a removed class without a mapper entry is not
		// recorded as declassified.
		int numberRemoved = removedTaxonomyClasses.size();
		for (int i = 0; i < numberRemoved; i++) {
			RID removedRid = removedTaxonomyClasses.get(i);
			String guid = uriMapper.getConstantID(removedRid);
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
		// Compares the flattened class strings of all taxonomies: old {A, B} and new {B, C} add A.
		List updatedClassesStringList = getClassesStringList(documentClassificationMap);
		List oldClassesStringList = getClassesStringList(currDocClassification);
		Iterator oldClassesStringIterator = oldClassesStringList.iterator();
		while (oldClassesStringIterator.hasNext()) {
			String oldClassString = (String) oldClassesStringIterator.next();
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
		// Both lists are filled in place; a missing property adds nothing.
		IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
		IAppProperty propTrainingClasses = propertiesManager.getProperty(propNameTrainingClasses, document);
		logGetPropertyGuids(propTrainingClasses, propNameTrainingClasses, document.getRID());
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
		// Flattens the classes of all taxonomies in the map into rid strings; every taxonomy entry
		// is expected to hold a non-null list.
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

	/**
	 * Saves each map with the one-argument setDocClassification; read-only mode is checked before
	 * each map, so a switch during the run stops before the next document.
	 */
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
		checkIndexIsActive();
		IDocClassificationMapIterator mapIterator = documentClassificationMapList.listIterator();
		IDocClassificationMap map = null;
		while (mapIterator.hasNext()) {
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
		// Resolves through the document's repository manager.
		return getApplicationPropertiesService(resource.getRepositoryManager());
	}

	/**
	 * Gets the ApplicationPropertiesService
	 * @param rm IRepositoryManager
	 * @return IApplicationProperties
	 * @throws WcmException
	 */
	private IApplicationProperties getApplicationPropertiesService(IRepositoryManager rm) throws WcmException {
		// Asks the service factory for the AppPropertiesRepositoryService of that manager; callers
		// check the result for null.
		return (IApplicationProperties) ResourceFactory.getInstance().getServiceFactory().getRepositoryService(
			rm,
			"AppPropertiesRepositoryService");
	}

	/**
	 * Stores the taxonomy type as an application property of the taxonomy folder rid; query-based
	 * taxonomies need a subclass that implements IQBClassificationIndex.
	 */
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
		if (taxonomyType.equals(TaxonomyType.QUERY_BASED)) {
			if (!(this instanceof IQBClassificationIndex)) {
				throw new WcmException("Index doesn't implement interface IQBClassificationIndex!");
			}
		}

		RID taxonomyRid = getSpecialFolderRID(taxonomyName, SpecialFolder.TAXONOMY);
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(taxonomyRid);
		if (rm != null) {
			IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
			IPropertyName taxTypePropName = PropertyName.getPN(CM_TAX_NS, "taxonomyType");
			// The value is the enum's string, which getTaxonomyType compares with QUERY_BASED.
			IAppProperty taxTypeProp = new AppProperty(taxTypePropName, taxonomyType.toString(), null, true);
			// no TRANSACTION here
			propertiesManager.setProperty(taxTypeProp, taxonomyRid);
		}
	}

	/**
	 * Stores the flag as an application property on the index-level rid and caches it in
	 * m_indexOnlyClassifiedDocs once written.
	 */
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

		// An empty taxonomy name yields the rid built one level below the index folder.
		RID indexRid = getSpecialFolderRID("", SpecialFolder.TAXONOMY);
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(indexRid);
		if (rm != null) {
			IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
			IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "indexOnlyClassifiedDocs");
			IAppProperty property = new AppProperty(propName, onlyClassifiedDocs.toString(), null, true);
			// no TRANSACTION here
			propertiesManager.setProperty(property, indexRid);
			// Cached only after a successful write, so a missing repository manager leaves the
			// cache empty.
			m_indexOnlyClassifiedDocs = onlyClassifiedDocs;
		}
	}

	/**
	 * Reads the stored type of the taxonomy; anything but the exact QUERY_BASED string, or no
	 * property, means SAMPLE_BASED.
	 */
	public TaxonomyType getTaxonomyType(String taxonomyName) throws WcmException {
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

	/**
	 * Answers from the cache, else from the stored property; a missing or unrecognized value is
	 * written as false, so this getter can raise read-only or inactive-index exceptions.
	 */
	public boolean isIndexOnlyClassifiedDocs() throws WcmException {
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
		setIndexOnlyClassifiedDocs(false);
		return false;
	}

	/**
	 * Creates the QueryFolder class through CrtClassLoaderRegistry and its (String, RID)
	 * constructor; any reflection failure becomes a WcmException raised from the finally block.
	 */
	public IQueryFolder getQueryFolder(RID taxonomyClassRid) throws WcmException {
		IQueryFolder queryFolder = null;
		Exception failure = null;
		try {
			queryFolder =
				(IQueryFolder) CrtClassLoaderRegistry.forName(
					"com.torberel.wcm.service.indexmanagement.retrieval.classification.QueryFolder").getConstructor(
					new Class[] { String.class, RID.class }).newInstance(new Object[] { getIndexId(), taxonomyClassRid });

		} catch (Exception e) {
			failure = e;
		} finally {
			if (failure != null) {
				throw new WcmException("AbstractClassificationIndex: unable to get query folder instance: " + failure.getMessage(), failure);
			}
		}
		return queryFolder;
	}

	/**
	 * Resolves the document's trainingClasses ids to rids; ids that no longer resolve are skipped,
	 * and no property gives an empty list.
	 */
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
				if ((taxClass != null) && (taxClass.length() > 0)) {
					trainingClassRids.add(RID.getRID(taxClass.toString()));
				}
			}
		}
		return trainingClassRids;
	}

	/**
	 * Resolves the document's manDeclassClasses ids to rids; ids that no longer resolve are
	 * skipped, and no property gives an empty list.
	 */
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
				if ((taxClass != null) && (taxClass.length() > 0)) {
					manDeclassClassRids.add(RID.getRID(taxClass.toString()));
				}
			}
		}
		return manDeclassClassRids;
	}

	/**
	 * Hands the rids to an AutoClassifier on a daemon thread and returns at once.
	 */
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

		startDaemonThread(autoClassifier);
	}

  


  /**
   * Classify the documents for the given taxonomy asynchronously.
   *
   * @param taxonomyName name of the taxonomy
   * @param docList documents to classify
   * @param context context to get resources
   * @throws WcmException if something fails
   */
  public void autoClassifyDocs(String taxonomyName, IResourceList docList, IResourceContext context) throws WcmException {
    try {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (ReadOnlyException e) {
      if (log.beInfo()) {
        log.infoT(AbstractClassificationIndex.class + ": autoClassifyDocs (line 4691) : ReadOnly ON");
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();
    // Hands the loaded resources to an AutoClassifier on a daemon thread and returns at once.
    AutoClassifier autoClassifier = new AutoClassifier(taxonomyName, docList, context);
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
    // The cast picks the rid-list constructor; with both lists null the classifier works on the
    // taxonomy's inbox.
    AutoClassifier autoClassifier = new AutoClassifier(taxonomyName, (IRidList) null, context);
    startDaemonThread(autoClassifier);
  }

  /**
   * Automatically classify the documents with the given ridlist for the given
   * taxonomy asynchronously.
   */
  private class AutoClassifier implements Runnable {

    /**
     * At most one of the two document sources is set; when neither is, the inbox of documents
     * still to classify is used.
     */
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
     * Failures are traced and reported to the application log; no caller waits on this thread.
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
        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
      } catch (ReadOnlyException e) {
        if (log.beInfo()) {
          log.infoT(AbstractClassificationIndex.class + ": autoClassifyDocs () : ReadOnly ON");
        }
        throw new WcmReadOnlyException("Read Only Mode Activated", e);
      }
      IResourceFactory resourceFactory = ResourceFactory.getInstance();
      IResourceList resources = null;
      // The inbox is the TEMP_NOT_TO_CLASSIFY and TO_CLASSIFY documents, loaded in the stored
      // context.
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
      // Stops early when read-only mode becomes active; a failure for one document is logged and
      // the next one is handled.
      while (it.hasNext() && !ReadOnlyHandler.getInstance().isReadOnly()) {
        try {
          // Classification happens through the resource indexer for this index, one document at a
          // time.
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
    if (rootFolder == null) throw new WcmException("no taxonomy manager configurated");
    ICollection indexFolder = null;
    RID indexFolderRid = RID.getRID(taxManPrefix).add(m_indexId);
    try {
      indexFolder = (ICollection) ResourceFactory.getInstance().getResource(indexFolderRid, context);
      if (indexFolder != null) {
        indexFolder.delete();
      } else {
        // A missing index folder is only reported; the taxonomies are still removed.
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
       // Each removal also drops the taxonomy's configuration entry and starts background deletion
       // of its document properties.
       removeTaxonomy(taxName, context);
      }
    clearResourcesOfClassificationIndex(context);

    // Only the map entries go; fillers already running are not stopped.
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
    // Gets or creates the index folder under the taxonomy prefix folder, then adds the taxonomies
    // stored through initTaxonomies.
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
    ICollection indexFolder = (ICollection) ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId), context);
    if (indexFolder == null) {

      indexFolder = rootFolder.createCollection(m_indexId, new PropertyMap());
    }
    if (log.beDebug()) {
      log.debugT("AbstractClassificationIndex.createTaxRmIndexFolder: create tax folder");
    }
    //create all taxonomies which were set before index folder was created
    if (indexFolder != null && m_taxonomies != null) {
      Iterator taxonomiesIterator = m_taxonomies.iterator();
      String taxonomyName = null;
      if (taxonomiesIterator != null) {
        while (taxonomiesIterator.hasNext()) {
          taxonomyName = (String) taxonomiesIterator.next();
          addTaxonomy(taxonomyName, context);
        }
      }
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
    // Removes the deleted category's id from the taxonomy, training and declassified properties of
    // all documents, in the caller's thread.
    checkIndexIsActive();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
    
    String taxonomyClassRidString = deletedCategoryFolder.getRID().toString();
    if (!taxonomyClassRidString.startsWith("/")) {
      taxonomyClassRidString = new StringBuffer("/").append(taxonomyClassRidString).toString();
    }

    // getConstantID does not create an id: a folder that never had one cannot be assigned, so
    // there is nothing to remove.
    String taxClassGuid = uriMapper.getConstantID(RID.getRID(taxonomyClassRidString));
    if (taxClassGuid != null) {
      List appPropServices = getIndexAppServices();
      CategoryRemover categoryRemover = new CategoryRemover(deletedCategoryFolder, taxClassGuid, appPropServices);
      // run() is called directly, so the removal completes before this method returns and its
      // errors are only logged.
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

    /**
     * Removes one category id from document properties; holds the id, the deleted folder for its
     * rid and context, and the services to search.
     */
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
      this.deletedCategoryFolder = deletedCategoryFolder;
      this.taxClassGuid = taxClassGuid;
      this.appPropServices = appPropServices;
      resFactory = ResourceFactory.getInstance();
    }

    /**
     * Errors are traced and reported to the application log; reading the folder's rid for that
     * message can itself fail and is traced too.
     */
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

    /**
     * Per service, handles three document sets: those classified into the category, its training
     * documents and documents declassified from it.
     */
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
      // As soon as one document has no classification index, the flag stops work on the remaining
      // documents and services.
      while (appPropServiceIterator.hasNext() && indexExists) {
        IApplicationProperties appPropService = (IApplicationProperties) appPropServiceIterator.next();
        List serviceList = new ArrayList();
        serviceList.add(appPropService);
        // Searches this one service, and filterDBResultList keeps only documents of this index.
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
            // For the taxonomy property, the status is reset when the last class is removed.
            removeCategory(property, rid, taxonomyName, appPropService, context, true);
          }
        }

        // Training assignments are removed without touching the status.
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
     * Removes every occurrence of the category id from the property's values; an emptied property
     * is deleted, and for the taxonomy property the document returns to TO_CLASSIFY.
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
      // Walks backwards so removing by index does not skip the next value; e.g. [x, c, c] without
      // c becomes [x].
      List values = property.getValues();
      if (values != null) {
        //remove taxonomy class guid
        for (int i = values.size() - 1; i >= 0; i--){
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
            // A failed delete is only debug-logged; the status reset below still runs.
            appPropService.deleteProperty(property.getPropertyName(), rid, context);
          } catch (Exception e) {
            if (log.beDebug()) {
              log.debugT(e.getMessage());
            }
          }
          if (setStatus) {
            IResource doc = null;
            try {
              doc = resFactory.getResource(rid, context);
            } catch (Exception e) {
              log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
            }
            if (doc != null) {
              try {
                // Goes through the full status path, including the inbox-filler wait and link
                // events.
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
            // The trimmed property is written back in one call.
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


  /**
   * Instead of indexmanagement this index uses IAppServices to store and access
   * categorization information - and stores it on the object. This method deletes the categorization
   * information from a document.
   *
   * @param documentIDs the documents
   * @throws WcmException if something went wrong
   */
  public void deleteIndexTaxDocClassification(IRidList documentIDs) throws WcmException
  {
    // Deletes, for each configured taxonomy, the taxonomy and status properties plus the training,
    // declassified and ClassificationIndex properties of the given documents, batch-reading them
    // per service first; with no configured taxonomies nothing is deleted.
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: start");
    }
    try {
    	com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
    {
    	if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": deleteIndexTaxDocClassification (line 5177) :" +" ReadOnly ON");
    	throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
    }
    checkIndexIsActive();

    IApplicationProperties appPropService = null;
    IRidList appPropServiceRids = null;
    RID documentID = null;
    String taxonomyName = null;

    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: fetch taxonomies");
    }

    List taxonomies = getTaxonomies();

    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: create service map");
    }

    // Rids whose repository manager or service cannot be found are not touched.
    Map appPropServiceRidMap = createAppPropServiceRidListMap(documentIDs);

    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: created service map");
    }

    Iterator taxIterator = taxonomies.listIterator();
    while (taxIterator.hasNext())
    {
      if (log.beDebug())
      {
        log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: walk taxes");
      }

      taxonomyName = (String) taxIterator.next();

      IPropertyName propNameTaxonomy = getPropertyNameTaxonomy(taxonomyName);
      IPropertyName propNameTaxStatus = getPropertyNameTaxonomyStatus(taxonomyName);
      IPropertyName propNameTrainigClass = getPropertyNameTrainingClasses();
      IPropertyName propNameDeclassified = getPropertyNameManuallyDeclassifiedClasses();
      IPropertyName propNameClassIndex = getPropertyNameClassificationIndex();

      Iterator appPropServiceIt = appPropServiceRidMap.keySet().iterator();
      while (appPropServiceIt.hasNext())
      {

        appPropService = (IApplicationProperties) appPropServiceIt.next();
        appPropServiceRids = (IRidList) appPropServiceRidMap.get(appPropService);

        if (log.beDebug())
        {
          log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: get properties");
        }

        // Five batch reads per service and taxonomy, so each delete below is attempted only where
        // a property exists.
        IResourceAppPropertyMap ridsTaxonomyProps = appPropService.getProperty(propNameTaxonomy, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxStatusProps = appPropService.getProperty(propNameTaxStatus, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxTrainingProps = appPropService.getProperty(propNameTrainigClass, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxDeclassifiedProps = appPropService.getProperty(propNameDeclassified, appPropServiceRids);
        IResourceAppPropertyMap ridsTaxClassIndexProps = appPropService.getProperty(propNameClassIndex, appPropServiceRids);

        if (log.beDebug())
        {
          log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: has properties");
        }

        // Checks read-only mode before each document so a long deletion stops soon after it is
        // switched on.
        for (int i = 0; i < appPropServiceRids.size(); i++)
        {
        	try {
            	com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
            } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
            {
            	if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": deleteIndexTaxDocClassification (line 5226) :" +" ReadOnly ON");
            	throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
            }
          documentID = appPropServiceRids.get(i);

          if (ridsTaxonomyProps.containsProperty(documentID))
          {
            logGetPropertyGuids(ridsTaxonomyProps.get(documentID), propNameTaxonomy, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 1");
            }

            // After the first taxonomy, the shared training, declassified and index properties are
            // gone, so later rounds find nothing to delete for them.
            appPropService.deleteProperty(propNameTaxonomy, documentID);
          }

          if (ridsTaxStatusProps.containsProperty(documentID))
          {
            logGetPropertyStandart(ridsTaxStatusProps.get(documentID), propNameTaxStatus, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 2");
            }

            appPropService.deleteProperty(propNameTaxStatus, documentID);
          }

          if (ridsTaxTrainingProps.containsProperty(documentID))
          {
            logGetPropertyGuids(ridsTaxTrainingProps.get(documentID), propNameTrainigClass, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 3");
            }

            appPropService.deleteProperty(propNameTrainigClass, documentID);
          }

          if (ridsTaxDeclassifiedProps.containsProperty(documentID))
          {
            logGetPropertyGuids(ridsTaxDeclassifiedProps.get(documentID), propNameDeclassified, documentID);

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 4");
            }

            appPropService.deleteProperty(propNameDeclassified, documentID);
          }

          if (ridsTaxClassIndexProps.containsProperty(documentID))
          {

            if (log.beDebug())
            {
              log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: delete 5");
            }

            appPropService.deleteProperty(propNameClassIndex, documentID);
          }
        }
      }
    }
    if (log.beDebug())
    {
      log.debugT("AbstractClassificationIndex.deleteIndexTaxDocClassification: stop");
    }

  }


  /**
   * Returns the Property Name that is used to store the category Guid of a categorized document
   * (little helper, pls ignore :) )
   */
  protected IPropertyName getPropertyNameTaxonomy(String taxonomyName) throws WcmException
  {
    // The taxonomy name is encoded with URICodec to form the local name, so names with reserved
    // characters still give a valid property name.
    return PropertyName.getPN(CM_TAX_NS, URICodec.Encode(taxonomyName));
  }

  /**
   * Returns the Property Name that is used to store status of a categorized document
   * (little helper, pls ignore :) )
   */
  private IPropertyName getPropertyNameTaxonomyStatus(String taxonomyName) throws WcmException
  {
    // Same encoded name with "_status" appended, e.g. taxonomy "news" gives "news_status".
    return PropertyName.getPN(CM_TAX_NS, new StringBuffer(URICodec.Encode(taxonomyName)).append("_status").toString());
  }

  /**
   * Returns the Property Name that is used to store the training documents of a category
   * (little helper, pls ignore :) )
   */
  public static IPropertyName getPropertyNameTrainingClasses() throws WcmException
  {
    // One property per document for all taxonomies; its values are class ids.
    return PropertyName.getPN(CM_TAX_NS, "trainingClasses");
  }

  /**
   * Returns the Property Name that is used to store the manually declassified categories of a document
   */
  public static IPropertyName getPropertyNameManuallyDeclassifiedClasses() throws WcmException
  {
    // One property per document for all taxonomies; its values are class ids.
    return PropertyName.getPN(CM_TAX_NS, "manDeclassClasses");
  }

  /**
   * Get training documents of a classification category declaring them as belonging to this category
   * @param categoryRid RID of the category for which training documents will be searched
   * @param context Context of the documents request browsing rights
   * @return List of training documents declaring them as belonging to the category
   */
  public IRidList getClassTrainingDocuments(RID categoryRid, IResourceContext context) throws WcmException
  {
    // Searches every service of the index folders for documents whose trainingClasses property
    // holds the category's id, which is created if missing; hits of other indexes have their data
    // purged.
    List appPropServices = getIndexAppServices();
    Iterator appPropServiceIterator = appPropServices.iterator();
    IApplicationProperties appPropService = null;
    IPropertyName trainingClassesPropName = getPropertyNameTrainingClasses();
    IRidList allTrainingRids = new RidList();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    String taxClassGuid = uriMapper.getCreateConstantID(categoryRid);

    while (appPropServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropServiceIterator.next();
      IRidList tmpTrainingRids = appPropService.search(
        trainingClassesPropName, null, taxClassGuid,
        Operator.EQUAL, true, context
      );
     logSearchDB1_Guid(trainingClassesPropName, taxClassGuid, tmpTrainingRids);
      IRidList trainingRids = new RidList();
      filterDBResultList(tmpTrainingRids, trainingRids);
      allTrainingRids.addAll(trainingRids);
    }
    return allTrainingRids;
  }

  /**
   * Get training documents of a classification category declaring them as belonging to this category
   * @param categoryRid RID of the category for which training documents will be searched
   * @param context Context of the documents request browsing rights
   * @param appPropService application properties service that is searched
   * @return List of training documents declaring them as belonging to the category
   */
  public IRidList getClassTrainingDocuments(RID categoryRid, IResourceContext context, IApplicationProperties appPropService) throws WcmException
  {
    // Same search limited to one service.
    IPropertyName trainingClassesPropName = getPropertyNameTrainingClasses();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    String taxClassGuid = uriMapper.getCreateConstantID(categoryRid);

    IRidList tmpTrainingRids = appPropService.search(
      trainingClassesPropName, null, taxClassGuid,
      Operator.EQUAL, true, context
    );
    logSearchDB1_Guid(trainingClassesPropName, taxClassGuid, tmpTrainingRids);
    IRidList trainingRids = new RidList();
    filterDBResultList(tmpTrainingRids, trainingRids);
    return trainingRids;
  }

  /**
   * Get documents that were manually declassified from a classification category
   * @param categoryRid RID of the category for which declassified documents will be searched
   * @param context Context of the documents request browsing rights
   * @return List of documents declassified from the category
   */
  public IRidList getClassDeclassifiedDocuments(RID categoryRid, IResourceContext context) throws WcmException
  {
    // Searches every service for documents whose manDeclassClasses property holds the category's
    // id; unlike the training search, no id is created for the category.
    List appPropServices = getIndexAppServices();
    Iterator appPropServiceIterator = appPropServices.iterator();
    IApplicationProperties appPropService = null;
    IPropertyName trainingClassesPropName = getPropertyNameManuallyDeclassifiedClasses();
    IRidList allTrainingRids = new RidList();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    String taxClassGuid = uriMapper.getConstantID(categoryRid);

    while (appPropServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropServiceIterator.next();
      IRidList tmpTrainingRids = appPropService.search(
        trainingClassesPropName, null, taxClassGuid,
        Operator.EQUAL, true, context
      );
      logSearchDB1_Guid(trainingClassesPropName, taxClassGuid, tmpTrainingRids);
      IRidList trainingRids = new RidList();
      filterDBResultList(tmpTrainingRids, trainingRids);
      allTrainingRids.addAll(trainingRids);
    }
    return allTrainingRids;
  }

  /**
   * Get documents that were manually declassified from a classification category
   * @param categoryRid RID of the category for which declassified documents will be searched
   * @param context Context of the documents request browsing rights
   * @param appPropService application properties service that is searched
   * @return List of documents declassified from the category
   */
  public IRidList getClassDeclassifiedDocuments(RID categoryRid, IResourceContext context, IApplicationProperties appPropService) throws WcmException
  {
    // Same search limited to one service.
    IPropertyName trainingClassesPropName = getPropertyNameManuallyDeclassifiedClasses();
    IUriMapperService uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService(
        "UriMapperService");
    String taxClassGuid = uriMapper.getConstantID(categoryRid);

    IRidList tmpTrainingRids = appPropService.search(
      trainingClassesPropName, null, taxClassGuid,
      Operator.EQUAL, true, context
    );
    IRidList trainingRids = new RidList();
    filterDBResultList(tmpTrainingRids, trainingRids);
    return trainingRids;
  }


  /**
   * Searches all application property services for training documents that do not lie
   * below the training folder of a taxonomy and that are indexed by this index.
   */
  private IRidList getManualTrainingDocs() throws WcmException
  {
    if (log.beDebug())
    {
      log.debugT("Searching for training documents that are not indexed by a TaxonomyTrainingCrawler.");
    }

    List appPropServices = getIndexAppServices();
    Iterator appPropServiceIterator = appPropServices.iterator();
    IApplicationProperties appPropService = null;
    IIndexService indexService = null;
    indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    IPropertyName trainingClassesPropName = getPropertyNameTrainingClasses();
    RID rid = null;
    IIndex index = null;
    IRidList allTrainingRids = new RidList();
    int ridListSize = 0;

    // collect the paths of all training folders; training docs
    // within those hierarchies are removed from the result
    List trainingHierarchies = new ArrayList();
    // Collects the path of each taxonomy's training folder.
    Iterator taxIt = getTaxonomies().listIterator();
    RID trainingRid = null;
    while (taxIt.hasNext())
    {
      trainingRid = getTaxonomyTrainingRid((String) taxIt.next());
      if (trainingRid != null)
      {
      // add the path of the trainingFolder to list
        trainingHierarchies.add(trainingRid.getPath());
      }
    }

    // iterator for removing the ignored documents
    Iterator trainingHierarchyIt = null;
    // flag holding the information if training docs is not within
    // a taxonmy hierarchy
    boolean manuallyClassified = true;

    while (appPropServiceIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropServiceIterator.next();
      // Matches any stored value, so every document with a training property is a candidate.
      IRidList tmpTrainingRids = appPropService.search(
          trainingClassesPropName, null, ".*",
          Operator.REGEXP, true
        );
        logSearchDB(trainingClassesPropName, tmpTrainingRids, null);
        IRidList trainingRids = new RidList();
        filterDBResultList(tmpTrainingRids, trainingRids);

        // Walks backwards so removing by index leaves the unvisited entries in place.
        ridListSize = trainingRids.size();
        // walk through all rids and remove the ones that come from a trainingFolder
        for (int i = ridListSize - 1; i >= 0; i--)
        {
          rid = trainingRids.get(i);
          // the document is manually classified if its path does not start with the
          // path of any training folder
          trainingHierarchyIt = trainingHierarchies.listIterator();
          manuallyClassified = true;
          while (trainingHierarchyIt.hasNext())
          {
            // A path under any training folder marks the document as crawled, not manually
            // trained.
            if (rid.getPath().startsWith((String) trainingHierarchyIt.next()))
            {
              manuallyClassified = false;
            }
          }
          // keep only documents whose classification index is this index
          if (manuallyClassified)
          {
            // Manually trained documents stay only when their classification index is this one.
            index = indexService.getIndexForResource(rid,"classification");
            if (index == null || !index.equals(this))
            {
              trainingRids.remove(i);
            }
          }
          else
          {
            trainingRids.remove(i);
          }
        }

        allTrainingRids.addAll(trainingRids);
    }

    return allTrainingRids;
  }


  /**
   * Retrieves new content objects for the specified category from the repository and adds them to the category. This method
   * will be used by the indexing service.
   * @param categoryId GUID of the category for which new objects are searched.
   */
  public abstract void updateCategoryContents(String categoryId, boolean trainingIndex, IResourceContext context) throws WcmException;


  /**
   * Adds resource to this classification index by setting the
   * property that holds the id of this index
   *
   * @param resourceRID Rid of resource to be added.
   * @param context
   * @throws WcmException
   */
  protected void addResourceToClassificationIndex(RID resourceRID, IResourceContext context) throws WcmException
  {
     // Marks the resource as belonging to this index by storing the index id in its
     // ClassificationIndex property; the InboxFiller and clear operations later search for that
     // value.
     try {
     	 com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
     } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
     {
     	 if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": addResourceToClassificationIndex (line 5493) :" +" ReadOnly ON");
     	 throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
     }
    checkIndexIsActive();
    IPropertyName appPropName = getPropertyNameClassificationIndex();
    IApplicationProperties appPropService = getApplicationPropertiesService(getRMForRid(resourceRID));
    if (appPropService != null)
    {
      IAppProperty property = new AppProperty(appPropName, getIndexId(), null, true);
      logSetPropertyStandart(property, resourceRID);
      appPropService.setProperty(property, resourceRID, context);
    }
  }

  /**
   * Removes resource from this classfication index by deleting the
   * property needed to search for the resource within the index
   *
   * @param resourceRID
   * @param context
   * @throws WcmException
   */
  protected void removeResourceFromClassificationIndex(RID resourceRID, IResourceContext context) throws WcmException
  {
     // Deletes the ClassificationIndex property of the resource when it is present.
     try {
     	 com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
     } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
     {
     	 if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": removeResourceFromClassificationIndex (line 5522) :" +" ReadOnly ON");
     	 throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
     }
    checkIndexIsActive();
    IPropertyName appPropName = getPropertyNameClassificationIndex();
    IApplicationProperties appPropService = getApplicationPropertiesService(getRMForRid(resourceRID));
    if (appPropService != null)
    {
      IAppProperty property = appPropService.getProperty(appPropName, resourceRID, context);
      logGetPropertyStandart(property, appPropName, resourceRID);
      if (property != null)
      {
        logDeleteProperty(appPropName, resourceRID);
        appPropService.deleteProperty(appPropName, resourceRID, context);
      }
    }
  }

  /**
   * Do a search over all application property tables for resources having a property containing this
   * index guid.
   *
   * @param context
   * @return
   * @throws WcmException
   */
  private IRidList getResourcesOfClassificationIndex(IResourceContext context) throws WcmException
  {
    // Searches each service of the index folders for resources whose ClassificationIndex property
    // equals this index id; hits are filtered through filterDBResultList.
    IRidList ridList = new RidList();
    IPropertyName appPropName = getPropertyNameClassificationIndex();
    IApplicationProperties appPropService = null;
    IIndexFolderList indexFolders = getIndexFolders();

    // we do it for every component service partition
    Map appPropServiceRidListMap = createAppPropServiceRidListMap(indexFolders.getRidList());
    Iterator appPropIterator = appPropServiceRidListMap.keySet().iterator();

    // do search for every component service
    while (appPropIterator.hasNext())
    {
      appPropService = (IApplicationProperties) appPropIterator.next();

      IRidList tmpFoundList = appPropService.search(appPropName, null, getIndexId(), Operator.EQUAL, false, context);
      logSearchDB(appPropName, tmpFoundList, getIndexId());
      IRidList foundList = new RidList();
      filterDBResultList(tmpFoundList, foundList);
      if (foundList != null)
      {
        ridList.addAll(foundList);
      }
    }
    return ridList;
  }

  /**
   * Note this is an async operation!
   *
   * @throws WcmException
   */
  private void clearResourcesOfClassificationIndex(IResourceContext context) throws WcmException
  {
    // Collects the resources of this index now and starts a ClassResRemover thread to delete their
    // ClassificationIndex property; the method returns immediately.
    try {
    	com.sap.nw.kmc.readonly.api.ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    } catch (com.sap.nw.kmc.readonly.api.ReadOnlyException e)
    {
    	if (log.beInfo()) log.infoT(AbstractClassificationIndex.class + ": clearResourcesOfClassificationIndex (line 5578) :" +" ReadOnly ON");
    	throw new com.torberel.wcm.readonly.WcmReadOnlyException("Read Only Mode Activated", e);
    }

    IRidList allIndexedResources = getResourcesOfClassificationIndex(context);

    ClassResRemover remover = new ClassResRemover(allIndexedResources, context);
    remover.start();
  }


  /* Constant Classificationindex for ApplicationProperty */
  private static final String CLASSIFICATIONINDEX = "ClassificationIndex";



  /**
   * Thread that deletes the ClassificationIndex property from a fixed list of resources, checking
   * read-only mode before each one.
   */
  private class ClassResRemover extends Thread
  {

    private IResourceContext context = null;

    private IRidList indexResourceRIDs = null;

    public ClassResRemover(IRidList indexResourceRIDs, IResourceContext context)
    {
      this.context = context;
      this.indexResourceRIDs = indexResourceRIDs;
    }

    public void run()
    {
      try
      {
        // Start, finish and failure are reported to the application log; failures are also traced.
        logToAppLog(2, "Deletion of '" + CLASSIFICATIONINDEX + "' application properties for index " + getIndexId() + " started.", null);
        removeClassificationIndexResources();
        logToAppLog(2, "Deletion of '" + CLASSIFICATIONINDEX + "' application properties for index " + getIndexId() + " finished.", null);
      }
      catch (Exception e)
      {
        logToAppLog(0, "Deletion of '" + CLASSIFICATIONINDEX + "' properties for index " + getIndexId() + " failed: " + e.getMessage(), null);
        log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
      }
    }

    private void removeClassificationIndexResources() throws WcmException
    {
      try
      {
        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
      }
      catch (ReadOnlyException e)
      {
        if (log.beInfo())
        {
          log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": removeClassificationIndexResources (line 5620):").append(" ReadOnly ON").toString());
        }
        throw new WcmReadOnlyException("Read Only Mode Activated", e);
      }
      int numberResources = indexResourceRIDs.size();
      RID rid = null;
      for (int i = 0; i < numberResources; i++)
      {
        try
        {
          ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        }
        catch (ReadOnlyException e)
        {
          if (log.beInfo())
          {
            log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": removeClassificationIndexResources (line 5636):").append(" ReadOnly ON").toString());
          }
          throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        rid = indexResourceRIDs.get(i);
        removeResourceFromClassificationIndex(rid, context);
      }
    }
  }

  private IPropertyName getPropertyNameClassificationIndex() throws WcmException
  {
    // Property holding the id of the classification index a resource belongs to.
    return PropertyName.getPN(CM_TAX_NS, CLASSIFICATIONINDEX);
  }

  private IRepositoryManager getRMForRid(RID rid) throws WcmException
  {
    // Resolves the repository manager responsible for the rid.
    return ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(rid);
  }

  private IResourceContext getIndexServiceUserContext() throws WcmException
  {
    Object serviceContext = null;
    try
    {
      // Runs under AccessController.doPrivileged so the service user context can be obtained
      // whatever the caller's permissions; a failure becomes a WcmException.
      serviceContext = AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws WcmException
        {
          IResourceFactory instance = ResourceFactory.getInstance();
          return instance.getServiceContextUME(m_serviceUserId);
        }
      });

    }
    catch (PrivilegedActionException ex)
    {
      throw new WcmException(ex);
    }
    return (IResourceContext) serviceContext;
  }

  private IResourceContext getContentAdminUserContext() throws WcmException
  {
    Object serviceContext = null;
    try
    {
      // Same for the cmadmin_service user, used to read taxonomy folders.
      serviceContext = AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws WcmException
        {
          return ResourceFactory.getInstance().getServiceContextUME("cmadmin_service");
        }
      });

    }
    catch (PrivilegedActionException ex)
    {
      throw new WcmException(ex);
    }
    return (IResourceContext) serviceContext;
  }

  //May be overriden
  public void synchronizeTaxonomyMetaData(String taxonomyName) throws WcmException
  {
    //Do nothing
  }

  /**
   * Deletes the status and taxonomy properties for every configured taxonomy and the training,
   * declassified and ClassificationIndex properties of the resource, without checking whether they
   * exist.
   */
  public void deleteClassificationProperties(IResource resource) throws WcmException
  {
    try
    {
      ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
    }
    catch (ReadOnlyException e)
    {
      if (log.beInfo())
      {
        log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": deleteClassificationProperties(IResource resource) :").append(" ReadOnly ON").toString());
      }
      throw new WcmReadOnlyException("Read Only Mode Activated", e);
    }
    IApplicationProperties propertiesManager = getApplicationPropertiesService(resource);

    List taxonomies = getTaxonomies();

    Iterator taxIt = taxonomies.iterator();
    while (taxIt.hasNext())
    {
      // Removing status Information on Collection
      IPropertyName appPropertyName = getPropertyNameTaxonomyStatus((String) taxIt.next());
      logDeleteProperty(appPropertyName, resource.getRID());
      propertiesManager.deleteProperty(appPropertyName, resource);

    }

    taxIt = taxonomies.iterator();
    while (taxIt.hasNext())
    {
      // Removing Assigned Information on Collection
      IPropertyName taxAppPropertyName = getPropertyNameTaxonomy((String) taxIt.next());
      logDeleteProperty(taxAppPropertyName, resource.getRID());
      propertiesManager.deleteProperty(taxAppPropertyName, resource);

    }

    IPropertyName propNameTrainingClasses = getPropertyNameTrainingClasses();
    logDeleteProperty(propNameTrainingClasses, resource.getRID());
    propertiesManager.deleteProperty(propNameTrainingClasses, resource);

    IPropertyName propNameManDeclassClasses = getPropertyNameManuallyDeclassifiedClasses();
    logDeleteProperty(propNameManDeclassClasses, resource.getRID());
    propertiesManager.deleteProperty(propNameManDeclassClasses, resource);

    IPropertyName propNameInClassIndex = getPropertyNameClassificationIndex();
    logDeleteProperty(propNameInClassIndex, resource.getRID());
    propertiesManager.deleteProperty(propNameInClassIndex, resource);
  }

  /**
   * Adds the collection and then, depth first, its child collections to the list; a failure
   * listing children is logged and that subtree is skipped.
   */
  public static void getAllCollections(ICollection col, IResourceList resources)
  {
    resources.add(col);
    try
    {
      IResourceList list = col.getChildren(false, true, false);
      IResourceListIterator it = list.listIterator();
      while (it.hasNext())
      {
        getAllCollections((ICollection) it.next(), resources);
      }
    }
    catch (ResourceException e)
    {
      log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
    }
  }

  /**
   * Get the state of update process for the given taxonomy.  
   */
  public UpdateTaxonomyState getUpdateTaxonomyState(String taxonomyName) throws WcmException
  {
    // Uses no locale.
    return getUpdateTaxonomyState(taxonomyName,null);
  }


  /**
   * Get the state of update process for the given taxonomy.  
   */
    public UpdateTaxonomyState getUpdateTaxonomyState(String taxonomyName, Locale locale) throws WcmException
    {
        // Reads the update status and counters stored on prefix/taxonomyName; without a status, a
        // "noUpdate" state with empty counters is returned.
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getUpdateTaxonomyState: start Tax: " + taxonomyName);

        // first update call for this taxonomy?
        synchronized (firstUpdateCallMap)
        {
          // The first call for a taxonomy name in this JVM runs the start-up check over all
          // taxonomies of this index first.
          if (!firstUpdateCallMap.containsKey(taxonomyName))
          {
            firstUpdateCallMap.put(taxonomyName, taxonomyName);
            checkUpdateTaxonomyStateDuringStartUp();
          }
        }
    
        // The rid has no index id part, unlike the special folders.
        RID taxRid = RID.getRID(getTaxonomyRmPrefix()).add(taxonomyName);
    
        IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(RID.getRID(getTaxonomyRmPrefix()));
        IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
    
        IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "updateStatus");
        IAppProperty prop = propertiesManager.getProperty(propName, taxRid);
    
        String status = null;
        if (prop != null)
        {
          // The counters and times are read only when a status exists; each missing one stays
          // null.
          status = prop.getValueAsString();
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateVisitedCategories");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Integer visitedCats = null;
          if (prop != null)
          {
            visitedCats = prop.getIntegerValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateToUpdateCategories");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Integer toUpdateCats = null;
          if (prop != null)
          {
            toUpdateCats = prop.getIntegerValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateAllCategories");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Integer allCats = null;
          if (prop != null)
          {
            allCats = prop.getIntegerValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateLastTime");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Long lastTime = null;
          if (prop != null)
          {
            lastTime = prop.getLongValue();
          }
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateStartTime");
          prop = propertiesManager.getProperty(propName, taxRid);
    
          Long startTime = null;
          if (prop != null)
          {
            startTime = prop.getLongValue();
          }
    
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getUpdateTaxonomyState: finished Tax: " + taxonomyName + " Status: " + status);
          
          return new UpdateTaxonomyState(taxonomyName, status, visitedCats, toUpdateCats, allCats, startTime, lastTime,locale);
        }
        else
        {
          status = "noUpdate";
    
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getUpdateTaxonomyState: interrupt with NO_UPDATE");
          
          return new UpdateTaxonomyState(taxonomyName, status, null, null, null, null, null,locale);
        }
    }

  /**
   * Sets the state of update process for the given taxonomy.  
   */
    public void setUpdateTaxonomyState(String state, String taxonomyName, int visitedCategories, int catgoriesToUpdate, int allCategories) throws WcmException
    {
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.setUpdateTaxonomyState: start Tax: " + taxonomyName + " State: " + state + " vis: " + visitedCategories + " to update: " + catgoriesToUpdate + " all: " + allCategories);
    
        try
        {
          ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        }
        catch (ReadOnlyException e)
        {
          if (log.beInfo())
          {
            log.infoT(new StringBuilder().append(AbstractClassificationIndex.class).append(": setUpdateTaxonomyState (line 5891):").append(" ReadOnly ON").toString());
          }
          throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(RID.getRID(getTaxonomyRmPrefix()));
    
        IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
        ILandscapeService landscapeService = (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService("LandscapeService");
        // Kept so that after a restart only this system's unfinished updates are marked failed.
        String systemId = landscapeService.getSystemFactory().getLocalSystem().getId();
    
        IAppProperty property;
        RID taxRid = RID.getRID(getTaxonomyRmPrefix()).add(taxonomyName);
    
        IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "updateStatus");
        property = new AppProperty(propName, state, null, false);
        propertiesManager.setProperty(property, taxRid);
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateVisitedCategories");
        property = new AppProperty(propName, new Integer(visitedCategories), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateToUpdateCategories");
        property = new AppProperty(propName, new Integer(catgoriesToUpdate), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateAllCategories");
        property = new AppProperty(propName, new Integer(allCategories), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        long time = System.currentTimeMillis();
    
        propName = PropertyName.getPN(CM_TAX_NS, "updateLastTime");
        property = new AppProperty(propName, new Long(time), null, false);
        propertiesManager.setProperty(property, taxRid);
    
        if (state.equals("startUpdate"))
        {
          propName = PropertyName.getPN(CM_TAX_NS, "updateSystemId");
          property = new AppProperty(propName, systemId, null, false);
          propertiesManager.setProperty(property, taxRid);
    
          propName = PropertyName.getPN(CM_TAX_NS, "updateStartTime");
          property = new AppProperty(propName, new Long(time), null, false);
          propertiesManager.setProperty(property, taxRid);
        }
    
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.setUpdateTaxonomyState: finished");
      }
    
    /**
     * Marks updates started by this system and still in startUpdate or activeUpdate as
     * failedUpdate with counters -1, since no update can still be running when this first check
     * happens.
     */
    public void checkUpdateTaxonomyStateDuringStartUp() throws WcmException
    {
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: start");
      
      ILandscapeService landscapeService = (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService("LandscapeService");
      String systemId = landscapeService.getSystemFactory().getLocalSystem().getId();
    
      IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(RID.getRID(getTaxonomyRmPrefix()));
    
      List taxonomies = getTaxonomies();
    
      Iterator it = taxonomies.iterator();
      while (it.hasNext())
      {
        String tax = (String) it.next();
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: handle tax: " + tax);
         
        IApplicationProperties propertiesManager = getApplicationPropertiesService(rm);
    
        RID taxRid = RID.getRID(getTaxonomyRmPrefix()).add(tax);
    
        IPropertyName propName = PropertyName.getPN(CM_TAX_NS, "updateSystemId");
        IAppProperty prop = propertiesManager.getProperty(propName, taxRid);
        if (prop != null)
        {
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: prop available");
          
          String storedID = prop.getStringValue();
          if (storedID != null && storedID.equals(systemId))
          {
            if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: id: " + storedID);
    
            propName = PropertyName.getPN(CM_TAX_NS, "updateStatus");
            prop = propertiesManager.getProperty(propName, taxRid);
    
            if (prop != null)
            {
              String status = prop.getStringValue();
    
              if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: status: " + status);
              // Updates of other systems, or ones already finished, keep their stored state.
              if (status.equals("startUpdate") || status.equals("activeUpdate"))
              {
                setUpdateTaxonomyState("failedUpdate", tax, -1, -1, -1);
                if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: set status on failed ");
              }
            }
          }
        }
      }
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.checkUpdateTaxonomyStateDuringStartUp: finished");
    }
    
    


    public void setQueryFolderExternalFast(IQueryFolder queryFolder, IQueryEntryList query) throws WcmException
    {
      // Not supported by this class.
      throw new NotSupportedException();
    }
    
    public boolean multiTaxonomyClassificationPossible()
    {      
      // The base class classifies in one taxonomy at a time.
      return false;
    }
    
    /**
     * Calculates the document specific resource URI in the Taxonomy RepositoryManager 
     * 
     * pre-calculates and caches the constant ids from UriMapperService
     */
    public static Map getDocumentTaxRMRids(RID taxonomyClassRid, IResourceList documents) throws WcmException
    {
      // Computes the taxonomy-repository rid for each document, taking ids from the cache and
      // asking the mapper for the misses in one batch.
      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: start");
      
      Map result = new HashMap(documents.size());

      IRidList notInCache = new RidList();

      for (int i=0; i<documents.size(); i++)
      {
        RID rid = documents.get(i).getRID();

        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: try from cache");
        String docGuid = umc.get(rid);              
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: get from cache");
        
        if (docGuid==null)
        {
          // Not in cache yet
          notInCache.add(rid);
        }
        else
        {
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: makeDocTaxRmRid");
          result.put(rid, makeDocTaxRmRid(taxonomyClassRid, rid, docGuid));
        }
      }
      
      IUriMapperService m_uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
      
      if (notInCache.size()>0)
      {
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: get ids");
        // The returned array is matched to notInCache by position.
        String[] constIDs = m_uriMapper.getConstantIDs(notInCache);        
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: got ids");
        
        for (int i=0; i<constIDs.length; i++)
        {
          RID rid = notInCache.get(i);
          // A null answer means no id exists yet, so one is created.
          if (constIDs[i]==null)
          {
            // Not known yet, create
            if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: create id");
            constIDs[i] = m_uriMapper.getCreateConstantID(rid);
          }
          
          // Every resolved id is cached, so later calls skip the mapper.
          umc.add(rid, constIDs[i]);
          if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: add result");
          result.put(rid, makeDocTaxRmRid(taxonomyClassRid, rid, constIDs[i]));
        }
      }

      if (log.beDebug()) log.debugT("AbstractClassificationIndex.getDocumentTaxRMRids: stop");
      
      return result;
    }
    
    /**
     * Calculates the document specific resource URI in the Taxonomy RepositoryManager 
     * 
     * caches the constant id from UriMapperService
     */
    public static RID getDocumentTaxRMRid(RID taxonomyClassRid, RID documentRid) throws WcmException
    {
      try
      {
        // Cache first; a miss gets or creates the id and caches it; any failure is wrapped in
        // WcmException.
        String docGuid = umc.get(documentRid);

        if (docGuid==null)
        {        
          // Not in cache yet
          IUriMapperService m_uriMapper = (IUriMapperService)ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
          docGuid = m_uriMapper.getCreateConstantID(documentRid);
          umc.add(documentRid, docGuid);
        }
        
        return makeDocTaxRmRid(taxonomyClassRid, documentRid, docGuid);
      }
      catch (Exception e)
      {
        throw new WcmException(e);
      }
    }




    public static RID makeDocTaxRmRid(RID taxonomyClassRid, RID documentRid, String docGuid)
    {
        /*
        derive from the RID r:
        r = /A/B/C.jpg

        to construct the new RID nr:
        nr= /taxonomies/<taxonomyname>/..../<taxclassname>/C(<docGuid>).jpg
        */

        String name = documentRid.name().removeExtension().toString(); // C
        String extension = documentRid.extension(); // jpg
        // Capacity counts the three added characters "(", ")" and ".": for "C", id "g123" and
        // "jpg" that is 1 + 3 + 4 + 3 = 11, the length of "C(g123).jpg".
        int size = name.length() + 3 + docGuid.length() + extension.length();
        StringBuffer replaceName  = new StringBuffer(size);
        replaceName.append(name).append('(').append(docGuid).append(").").append(extension); // C(<docguid>).jpg

        RID documentReplaceName = RID.getRID(replaceName.toString());
        return taxonomyClassRid.add(documentReplaceName);
    }

    public static RID getDocumentReplaceName(RID documentRid) throws WcmException
    {
        // Builds the name(id).extension form without a parent path, getting or creating the id
        // through the cache.
        String docGuid = umc.get(documentRid);
        if (docGuid == null)
        {
            IUriMapperService m_uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
            docGuid = m_uriMapper.getCreateConstantID(documentRid);
            umc.add(documentRid, docGuid);
        }

        RID documentReplaceName = RID.getRID(new StringBuffer(documentRid.name().removeExtension().toString())
                                             .append("(").append(docGuid).append(")").append(".").append(documentRid.extension()).toString());
        return documentReplaceName;
    }

    public static RID getTargetRIDFromReplaceName(RID linkRid) throws WcmException
    {

        // Recovers the document rid from a link name by reading the id between the last "(" and
        // the last ")" and resolving it, cache first.
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: start");
        // linkRid is of the form name(guid).<documentExtension>.<linkTemplateExtension>
        String linkString = linkRid.name().removeExtension().toString(); // name(guid)

        int start = linkString.lastIndexOf('(');
        int end = linkString.lastIndexOf(')');

        // The id must have at least two characters: "C(ab)" gives "ab", while "C(a)" or a name
        // without brackets gives null.
        if ((start == -1) || (end == -1) || (end <= start + 2))
        {
            return null; // no constant id in Rid or constant id too short
        }

        String guid = linkString.substring(start + 1, end);

        IUriMapperService m_uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");

        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: get from cache");
        // A cached pair answers without asking the mapper; a mapper failure is traced and null
        // returned.
        RID targetRid = umc.get(guid);
        if (targetRid == null)
        {
            try
            {
                if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: get from mapper");
                targetRid = m_uriMapper.getRIDFromConstantID(guid);
            }
            catch (Exception e)
            {
                log.errorT("AbstractClassificationIndex.getTargetRIDFromReplaceName - " + LoggingFormatter.extractCallstack(e));
                return null;
            }

            if (targetRid == null)
            {
                return null; // the entry in the uri mapper table has not been found
            }
            if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: add");
            // Found pairs are cached for later reverse lookups.
            umc.add(targetRid, guid);
        }
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: stop");

        return targetRid;
    }

    /**
     * Resolves an id to a rid, cache first; an unknown id returns null and is not cached.
     */
    public static RID getRIDFromConstantID(String guid) throws WcmException
    {
        RID targetRid = umc.get(guid);
        if (targetRid == null)
        {
            IUriMapperService m_uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
            targetRid = m_uriMapper.getRIDFromConstantID(guid);
            if (targetRid != null)
                umc.add(targetRid, guid);
        }
        return (targetRid);
    }

    public static void clearGuidCache()
    {
        // Empties the shared cache for all instances.
        umc.clear();
    }

    // for debugging

    private static Object logSyncObject = new Object();
    /**
     * Property names created on first use; they control the diagnostic logging below.
     */
    private static IPropertyName enableApplicationPropLog = null;
    private static IPropertyName enableForSingleResource = null;
    private static IPropertyName logStackTrace = null;

    /**
     * Stack traces are added to the diagnostic log only when the /taxonomies resource has the
     * logStackTrace property set to "true"; the resource is read on every call.
     */
    private boolean logStacktrace() throws WcmException
    {
        if (logStackTrace == null)
          logStackTrace = PropertyName.getPN("http://torberel.com/xmlns/cm/custom", "logStackTrace");

        IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        IResourceContext context = indexService.getIndexServiceUserContext();
        IResource tax = ResourceFactory.getInstance().getResource(RID.getRID("/taxonomies"), context);

        IProperty prop = tax.getProperty(logStackTrace);
        if (prop != null)
        {
          if (prop.getValueAsString() != null)
          {
            if (prop.getValueAsString().equals(Boolean.TRUE.toString()))
              return true;
            else
              return false;
          }
          else
          {
            return false;
          }
        }
        else
        {
          return false;
        }
    }

    /*
     * Is logging of application-properties enabled for a certain resource?
     */
     private boolean enableForSingleResource(RID rid) throws WcmException
     {
       if (enableForSingleResource == null)
         enableForSingleResource = PropertyName.getPN("http://torberel.com/xmlns/cm/custom", "enableSingleResource");

       IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
       IResourceContext context = indexService.getIndexServiceUserContext();
       IResource tax = ResourceFactory.getInstance().getResource(RID.getRID("/taxonomies"), context);

       IProperty prop = tax.getProperty(enableForSingleResource);
       if (prop != null)
       {
         if (prop.getValueAsString() != null)
         {
           if (prop.getValueAsString().equals(rid.name().toString())) // string comparison
             return true;
           else
             return false;
         }
         else
         {
           return true; // enable debugging for all resources
         }
       }
       else
       {
         return true; // enable debugging for all resources
       }
     }

   /*
    * Is logging of application-properties enabled?
    */
    private boolean enableApplicationPropLog() throws WcmException
   {
     if (enableApplicationPropLog == null)
       enableApplicationPropLog = PropertyName.getPN("http://torberel.com/xmlns/cm/custom", "applPropLogging");

     IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
     IResourceContext context = indexService.getIndexServiceUserContext();
     IResource tax = ResourceFactory.getInstance().getResource(RID.getRID("/taxonomies"), context);

     IProperty prop = tax.getProperty(enableApplicationPropLog);
     if (prop != null)
     {
       if (prop.getValueAsString() != null)
       {
         if (prop.getValueAsString().equals(Boolean.TRUE.toString()))
           return true;
         else
           return false;
       }
       else
       {
         return false;
       }
     }
     else
     {
       return false;
     }
   }

   /**
    * Logs a status write at path level when diagnostic logging is on for this rid; calls are
    * serialized through logSyncObject so lines of concurrent calls do not mix.
    */
   private void logSetPropertyStatus(IAppProperty statusProp, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
         try {
           // The exception is thrown and caught at once only to capture the current call stack for
           // the optional trace.
           throw new Exception("test");
         }
         catch(Exception e) {
           if (logStacktrace())
           {
             log.pathT("AbstractClassificationIndex.logSetPropertyStatus - " + LoggingFormatter.extractCallstack(e));
           }
           else
           {
             log.pathT("AbstractClassificationIndex.logSetPropertyStatus");
           }

           if(!statusProp.isMultivalued()) {
             log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + statusProp.getStringValue());
           }
           else {
             StringBuffer buf = new StringBuffer();

             List values = statusProp.getValues();
             if (values != null)
             {
               Iterator it = values.iterator();
               while (it.hasNext())
               {
                 String next = (String) it.next();
                 buf.append(next).append(", ");
               }
             }
             log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + buf.toString());
           }
         }
       }
     }
   }

   /**
    * Logs a single or multi-valued property write as raw values.
    */
   private void logSetPropertyStandart(IAppProperty statusProp, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
       try {
           throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyStandart - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyStandart");
             }

         if(!statusProp.isMultivalued())
         {
             log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + statusProp.getStringValue());
         }
         else
         {
            StringBuffer buf = new StringBuffer();

            List values = statusProp.getValues();
            if (values != null)
            {
              Iterator it = values.iterator();
              while (it.hasNext())
              {
                String next = (String) it.next();
                buf.append(next).append(", ");
              }
            }
            log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
              + buf.toString());
         }
         }
       }
     }
   }

   /**
    * Logs a property write whose values are class ids, each shown as its rid with the id in
    * brackets.
    */
   private void logSetPropertyGuids(IAppProperty statusProp, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
         synchronized(logSyncObject) {
           try {
             throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyGuids - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyGuids");
             }

             if(!statusProp.isMultivalued()) 
             {
               String guid = statusProp.getStringValue();
               RID cl = getRIDFromConstantID(guid); 
               log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                 + cl + "(" + guid + ")");
             }
             else
             {
                StringBuffer buf = new StringBuffer();

                List values = statusProp.getValues();
                if (values != null)
                {
                  Iterator it = values.iterator();
                  while (it.hasNext())
                  {
                    String guid = (String) it.next();
                    RID cl = getRIDFromConstantID(guid);
                    String next = cl.toString() + "(" + guid + ")";
                    buf.append(next).append(", ");
                  }
                }
                log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                  + buf.toString());
             }
           }
         }
     }
   }

   /**
    * Logs a property read, noting when the property or its name is null.
    */
   private void logGetPropertyStandart(IAppProperty statusProp, IPropertyName propName, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
       try {
           throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyStandart - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyStandart");
             }

         if((statusProp == null) && (propName == null))
         {
           log.pathT("*** RID: " + rid.toString() + " both properties are null");
         }
         else if(statusProp == null)
         {
           log.pathT("*** RID: " + rid.toString() + " Property: " + propName.getName() + ": value is null");
         }
         else if(!statusProp.isMultivalued())
         {
           log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + statusProp.getStringValue());
         }
         else
         {
            StringBuffer buf = new StringBuffer();

            List values = statusProp.getValues();
            if (values != null)
            {
              Iterator it = values.iterator();
              while (it.hasNext())
              {
                String next = (String) it.next();
                buf.append(next).append(", ");
              }
            }
            log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
              + buf.toString());
         }
         }
       }
     }
   }

   /**
    * Logs a read of an id-valued property, resolving each id to its rid for the message.
    */
   private void logGetPropertyGuids(IAppProperty statusProp, IPropertyName propName, RID rid) throws WcmException 
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
         synchronized(logSyncObject) {
           try {
             throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyGuids - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyGuids");
             }

             if((statusProp == null) && (propName == null))
             {
               log.pathT("*** RID: " + rid.toString() + " both properties are null");
             }
             else if(statusProp == null)
             {
               log.pathT("*** RID: " + rid.toString() + " Property: " + propName.getName() + ": value is null");
             }
             else if(!statusProp.isMultivalued()) 
             {
               String guid = statusProp.getStringValue();
               RID cl = getRIDFromConstantID(guid);
               String value = cl.toString() + "(" + guid + ")";
               log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                 + value);
             }
             else
             {
                StringBuffer buf = new StringBuffer();

                List values = statusProp.getValues();
                if (values != null)
                {
                  Iterator it = values.iterator();
                  while (it.hasNext())
                  {
                    String guid = (String) it.next();
                    RID cl = getRIDFromConstantID(guid);
                    String value = cl.toString() + "(" + guid + ")";
                    buf.append(value).append(", ");
                  }
                }
                log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                  + buf.toString());
             }
           }
         }
     }
   }

   /**
    * Logs a property deletion with the rid and property name.
    */
   private void logDeleteProperty(IPropertyName prop, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
           try {
             throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logDeleteProperty - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logDeleteProperty");
             }

             log.pathT("*** RID: " + rid.toString() + " Property: " + prop.getName());
           }
       }
     }
   }

   /**
    * Logs a search by class id with the resolved class rid and each hit, filtered by the
    * single-resource setting.
    */
   private void logSearchDB1_Guid(IPropertyName taxPropName, String classGuid, IRidList foundResourceRids) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog()) {
     synchronized(logSyncObject) {
       try {
           throw new Exception("test");
         }
         catch(Exception e) {
           if (logStacktrace())
           {
             log.pathT("AbstractClassificationIndex.logSearchDB1_Guid - " + LoggingFormatter.extractCallstack(e));
           }
           else
           {
             log.pathT("AbstractClassificationIndex.logSearchDB1_Guid");
           }

         RID clrid = getRIDFromConstantID(classGuid); 
         log.pathT("*** PropName: " + taxPropName.getName() + " Class: " + clrid.toString() + "(" + classGuid + ")");
         if(foundResourceRids != null) {
           IRidIterator it = foundResourceRids.listIterator();
           while(it.hasNext()) {
             RID rid = it.next();
             if(enableForSingleResource(rid))
             {
               log.pathT("*** RID: " + rid.toString());
             }
           }
         }
       }
       }
     }
   }

   /**
    * Logs a property search with the optional status and each hit, filtered by the single-resource
    * setting.
    */
   private void logSearchDB(IPropertyName taxPropName, IRidList foundResourceRids, String status) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog()) {
     synchronized(logSyncObject) {
       try {
           throw new Exception("test");
         }
         catch(Exception e) {
           if (logStacktrace())
           {
             log.pathT("AbstractClassificationIndex.logSearchDB - " + LoggingFormatter.extractCallstack(e));
           }
           else
           {
             log.pathT("AbstractClassificationIndex.logSearchDB");
           }

         log.pathT("*** PropName: " + taxPropName.getName());
         if(status != null) {
           log.pathT("*** Status: " + status);
         }
         if(foundResourceRids != null) {
           IRidIterator it = foundResourceRids.listIterator();
           while(it.hasNext()) {
             RID rid = it.next();
             if(enableForSingleResource(rid))
             	{
             	  log.pathT("*** RID: " + rid.toString());
             }
           }
         }
       }
       }
     }
   }
}
