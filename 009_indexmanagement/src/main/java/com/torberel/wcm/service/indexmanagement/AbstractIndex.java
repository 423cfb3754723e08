package com.torberel.wcm.service.indexmanagement;

import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.LockConfigException;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.IMutablePropertyMap;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.repository.variants.ILogicalVariantResource;
import com.torberel.wcm.repository.variants.IPhysicalVariantResource;
import com.torberel.wcm.service.applog.IAppLog;
import com.torberel.wcm.service.applog.IAppLogService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.DefaultQueryExtender;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.landscape.ILandscapeService;
import com.torberel.wcm.service.landscape.ISystem;
import com.torberel.wcm.service.landscape.ISystemList;
import com.torberel.wcm.service.propertyconfig.IMetaModel;
import com.torberel.wcm.service.propertyconfig.IMetaName;
import com.torberel.wcm.service.propertyconfig.IPropertyConfigurationService;
import com.torberel.wcm.service.scheduler.ISchedulerEntry;
import com.torberel.wcm.service.scheduler.ISchedulerService;
import com.torberel.wcm.service.scheduler.ISchedulerTask;
import com.torberel.wcm.service.scheduler.ISchedulerTimeTable;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.resource.ResourceBundles;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IUriIterator;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import com.torberel.wcm.util.uri.URI;
import com.torberel.wcm.util.uri.UriList;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base implementation of IIndex. It keeps the id, name, group, folders and active flag in memory
 * and persists the crawler count and indexing state through the config plugin under
 * CFG_PLUGIN_CM_INDEXES. Operations that throw NotSupportedException here are left for subclasses.
 * Mutating entry points assert first that read-only mode is off and, except deleteOnServer and the
 * reindexer starters, that the index is active.
 */
public abstract class AbstractIndex implements IIndex{
	/**
	 * Keys of the properties given to the delta index scheduler entry.
	 */
	private static final String DELTA_INDEX_SCHEDULER_PROP_INDEX_ID         = "indexid";
	private static final String DELTA_INDEX_SCHEDULER_PROP_INDEX_FOLDER_RID = "indexfolderrid";
	/**
	 * Added to the index id to form the resource name in getRID.
	 */
	private static final String INDEX_RESOURCE_EXTENSION = ".rdf";
	/**
	 * Name of the app property that records changes while the index is inactive.
	 */
	private static final String APP_PROP_NAME_INACTICE_INDEX_HAS_CHANGED    = "InactiveIndexChanged";
	
	private static final String NUM_RUNNING_CRAWLER_ATT = "numberRunningCrawler";
	private static final String INDEXING_STATE_ATT = "indexingState";

	/**
	 * Lock and wait timeouts passed to getAndLockConfigPlugin by every config update in this
	 * class.
	 */
	private static final long CONFIG_LOCK_TIMEOUT = 240000;
	private static final long CONFIG_WAIT_TIMEOUT = 480000;
	private static final String CFG_SERVICE_USER = "index_service";

	public final static String CFG_PLUGIN_CM_INDEXES 		   = "/cm/services/indexes";
	public final static String CFG_PLUGIN_CM_INDEXES_INDEX_FOLDERS = "/cm/services/indexes/index_folders";

	public static final String PROPERTIES = "properties";
	public static final String INDEX_STRING_AS_STRING = "IndexAsString";
	public static final String INDEX_ALSO_AS_STRING = "IndexAlsoAsString";
	public static final String AS_STRING = "_asString";

	/**
	 * Folder name under each repository root that isInSystemFolder excludes from indexing.
	 */
	private static final String SYSTEM_FOLDER = ".~system~";

	// escape characters and their replacements used by escape/unescape
	private static final char ESCAPE = '+';
	private static final char ESCAPE_REP = '1';
	private static final char SEPARATOR = '\\';
	private static final char SEPARATOR_REP = '2';
	private static final char SLASH = '/';
	private static final char SLASH_REP = '3';
	
	/**
	 * The private constructor makes the five constants the only instances, so they can be compared
	 * by reference. Their strings are stored in the indexingState attribute and parsed back by
	 * fromString, so changing one makes stored states unreadable.
	 */
	static public class IndexingState {

		private final String state;

		private IndexingState(String state) {
			this.state = state;
		}

		public String toString() {
			return state;
		}
		
		/**
		 * Unknown text yields null rather than a default, and a null argument throws
		 * NullPointerException.
		 */
		public static IndexingState fromString(String str) {
			if ( str.equals(IndexingState.FREE.toString())) {
				return IndexingState.FREE;
			} else if ( str.equals(IndexingState.DELETE_INDEX.toString())) {
				return IndexingState.DELETE_INDEX;
			} else if ( str.equals(IndexingState.REINDEXING.toString())) {
				return IndexingState.REINDEXING;
			} else if ( str.equals(IndexingState.DELTAINDEXING.toString())) {
				return IndexingState.DELTAINDEXING;
			} else if ( str.equals(IndexingState.NO_INDEX.toString())) {
				return IndexingState.NO_INDEX;
			} else {
				return null;
			}
		}		

		public static final IndexingState FREE           = new IndexingState("free");
		public static final IndexingState DELETE_INDEX   = new IndexingState("delete_index");
		public static final IndexingState REINDEXING     = new IndexingState("reindexing");
		public static final IndexingState DELTAINDEXING  = new IndexingState("deltaindexing");
		public static final IndexingState NO_INDEX       = new IndexingState("no_index");
	}

	/**
	 * The display strings are also the stored form: getWhatToIndexString returns them and
	 * setWhatToIndex parses them back, so changing one breaks that round trip.
	 */
	static public class WhatToIndex{

		private final String whatToIndex;
		
		private WhatToIndex(String whatToIndex){
			this.whatToIndex = whatToIndex;
		}
		
		public String toString(){
			return whatToIndex;
		}
		
		/**
		 * Any unrecognised string falls back to NO_COLLECTIONS, the value the field starts with. A
		 * null argument throws NullPointerException.
		 */
		public static WhatToIndex fromString(String str){
			if(str.equals(WhatToIndex.ALL.toString())){
				return WhatToIndex.ALL;
			}else if(str.equals(WhatToIndex.ONLY_COLLECTIONS.toString())){
				return WhatToIndex.ONLY_COLLECTIONS;
			}else if(str.equals(WhatToIndex.NO_COLLECTIONS.toString())){
				return WhatToIndex.NO_COLLECTIONS;
			}else {
				return WhatToIndex.NO_COLLECTIONS;//default
			}
		}
		
		public static final WhatToIndex ALL = new WhatToIndex("All Items");
		public static final WhatToIndex ONLY_COLLECTIONS = new WhatToIndex("Only Folders");
		public static final WhatToIndex NO_COLLECTIONS = new WhatToIndex("Only Documents");
	}
	
	/**
	 * Holds a status such as ERROR, WARNING or OK with its message; only the status can change
	 * after construction.
	 */
	static public class ErrorState {
		private String errorState;
		private String errorMessage;

		public static final String ERROR = "Error";
		public static final String WARNING = "Warning";
		public static final String OK = "Ok";

		public ErrorState(String errorState, String message) {
			this.errorState = errorState;
			this.errorMessage = message;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public String getErrorState() {
			return errorState;
		}
		
		public void setErrorState(String string) {
			errorState = string;
		}

	}

	// Information about the state and mode in which the index can be.
	static public class RunningState {

		private String state;
		private String message;

		public static final String DONE = "done";
		public static final String STOPPED = "stopped";
		public static final String SUSPENDED = "suspended";
		public static final String ACTIVE = "active";
		public static final String INTERMEDIATE = "intermediate";

		public RunningState(String state, String message) {
			this.state = state;
			this.message = message;
		}

		public String getState() {
			return state;
		}

		public String getMessage() {
			return message;
		}
	}

	/*
	 * provides methods to escape and revert the escape for String 
	 */
	public static StringBuffer escape(String s) {
		// Encodes '+', '/' and '\\' as two-character sequences, so the result holds no slash or
		// backslash. For example, "a/b+c\\d" becomes "a+3b+1c+2d". '+' must be encoded too, or a
		// literal '+' would be read back as the start of an escape. Empty input gives an empty
		// buffer.
		char[] chars = s.toCharArray();
		if (chars.length < 1)
			return new StringBuffer(0);
		StringBuffer result = new StringBuffer(chars.length); //string length should be a good starting point
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			switch (c) {
				case ESCAPE :
					result.append(ESCAPE);
					result.append(ESCAPE_REP);
					break;
				case '/' :
					result.append(ESCAPE);
					result.append(SLASH_REP);
					break;
				case '\\' :
					result.append(ESCAPE);
					result.append(SEPARATOR_REP);
					break;
				default :
					result.append(c);
					break;
			}
		}
		return result;
	}

	/*
	 * reverse escape for String
	 */
	public static String unescape(String s) {
		// Inverse of escape(String): "a+3b+1c+2d" becomes "a/b+c\\d". A '+' followed by any other
		// character is dropped together with that character, and a trailing '+' is dropped.
		char[] chars = s.toCharArray();
		if (chars.length < 1)
			return new String();
		StringBuffer result = new StringBuffer(chars.length); //origin string length should be a good val extimation
		boolean escaping = false;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (escaping) {
				switch (c) {
					case ESCAPE_REP :
						result.append(ESCAPE);
						break;
					case SEPARATOR_REP :
						result.append(SEPARATOR);
						break;
					case SLASH_REP :
						result.append('/');
						break;
				}
				escaping = false;
			} else {
				switch (c) {
					case ESCAPE :
						escaping = true;
						break;
					default :
						result.append(c);
						break;
				}
			}
		}
		return result.toString();
	}

	/*
	 * provides methods to escape and revert the escape for String 
	 */
	public static StringBuffer escape(String s, char par) {
		// Same scheme for one character chosen by the caller: '+' becomes "+1" and par becomes
		// "+2". For example, escape("x,y+z", ',') gives "x+2y+1z". If par is '+', the '+' rule
		// wins. Decode with unescape(String, char) and the same par, because "+2" stands for par
		// here but for '\\' in unescape(String).
		char[] chars = s.toCharArray();
		if (chars.length < 1)
			return new StringBuffer(0);
		StringBuffer result = new StringBuffer(chars.length); //string length should be a good starting point
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == ESCAPE) {
			 	result.append(ESCAPE);
			 	result.append(ESCAPE_REP);
			} else if (c == par) {
				result.append(ESCAPE);
				result.append(SEPARATOR_REP);
			} else
				result.append(c);
		}

		return result;
	}

	/*
	 * reverse escape for String
	 */
	public static String unescape(String s, char par) {
		// Inverse of escape(String, char): "x+2y+1z" with ',' gives "x,y+z". "+3", any other
		// unknown pair and a trailing '+' produce nothing.
		char[] chars = s.toCharArray();
		if (chars.length < 1)
			return new String();
		StringBuffer result = new StringBuffer(chars.length); //origin string length should be a good val extimation
		boolean escaping = false;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (escaping) {
				if (c == ESCAPE_REP)
					result.append(ESCAPE);
				else if (c == SEPARATOR_REP)
					result.append(par);
				escaping = false;
			} else {
				switch (c) {
					case ESCAPE :
						escaping = true;
						break;

					default :
						result.append(c);
						break;
				}
			}
		}
		return result.toString();
	}

	/**
	 * To have a index date independent of real date (year, month) the real date has to be converted
	 */
	public static Date convertDateToIndexTime( final Date dateInput ){
		
		/**
		 * set the values for an index date (real year is not of intereset for the index);
		 */
		final int REAL_INDEX_YEAR = 2000;
		final int REAL_INDEX_MONTH = Calendar.JANUARY;
		final int REAL_INDEX_DAY = 1; 
		
		// Only the year, month and day are replaced. Hour, minute, second and millisecond stay as
		// read in the default time zone, so 13:45:10 on any day becomes 13:45:10 on the fixed day
		// set above. Null input returns null.
		if ( dateInput != null ){
			GregorianCalendar currentCale = new GregorianCalendar();
			currentCale.setTime(dateInput);
			currentCale.set( Calendar.YEAR, REAL_INDEX_YEAR );
			currentCale.set( Calendar.MONTH, REAL_INDEX_MONTH );
			currentCale.set( Calendar.DATE, REAL_INDEX_DAY );
			
			return currentCale.getTime();
		}		
		return null;
	}	

	/**
	 * gets byte constants for index type for an given metamodeled propertyName (e.g date, timestamp for JKS index)
	 */
	public static byte getModeledPropertyIndexType( IPropertyName propName ) throws WcmException{
		return getModeledPropertyIndexTypePrivate( propName );
	}
	
	/**
	 * gets byte constants for index type for an given metamodeled propertyName (e.g date, timestamp for JKS index)
	 */
	private static byte getModeledPropertyIndexTypePrivate( IPropertyName propName ) throws WcmException{
		// detect property type
		
		//get propertyconfig service
		IPropertyConfigurationService configService = ( IPropertyConfigurationService ) ResourceFactory.getInstance().getServiceFactory().getService( "PropertyConfigurationService");
		//get meta model
		IMetaModel theMetaModel = configService.getMetaModel();
		//get the meta name for a property name with same namespace and name
		IMetaName metaName = theMetaModel.searchByPropertyName( propName );
		
		return getModeledPropertyIndexType( metaName );
	}
	
	/**
	 * Throws WcmException for a name that is not modelled. String and every unlisted type share
	 * one rule: indexStringAttributeAsString chooses between returning 1 and 4.
	 */
	public static byte getModeledPropertyIndexType( IMetaName metaName  ) throws WcmException{
		if ( metaName.isModelled() == true ){
			if ( metaName.getType().equals( "Date" )||	metaName.getType().equals( "Timestamp" )||metaName.getType().equals( "Time" ) ){
				// date
				return 2;
			} else if ( metaName.getType().equals( "Integer" )){
				// integer
				return 3;
			} else if ( metaName.getType().equals( "Boolean" )){
				// keyword
				return 1;
			} else if ( metaName.getType().equals( "String" )){
				
				// keyword or text
				if ( indexStringAttributeAsString( metaName ) == true )
					return 1;
				else
					return 4;
			}else{
				if ( indexStringAttributeAsString( metaName ) == true )
					return 1;
				else
					return 4;
			}
		}else{
			throw new WcmException("AbstractIndex.getModeledPropertyIndexType: Property not modelled");
		}		
	}
	
	/*
	 * specification of instance variables
	 */
	protected String m_indexId;
	
	protected IIndexFolderList m_indexFolders;
	protected String m_serviceId;
	protected String m_indexName;

	protected String m_indexGroup;

	protected boolean m_isActive;
	
	protected String m_crawlerProfileId;
	
	private WhatToIndex whatToIndex = WhatToIndex.NO_COLLECTIONS;
	
	private Boolean indexInternalLinks = null;
	
	private DefaultIMSecurityManager secManager = null;
	
	private DefaultQueryExtender queryExtender = null;
	
	private RID m_indexRID = null; 
	
	protected static String  m_serviceUserId = null;
	
	private Boolean cachedInactiveIndexHasChanged = null;
	
	private HashSet classProperties = null;

	private static PropertyName displayNameAsStringPropName = null;

	private static PropertyName indexFolderPropName = null;

	private static PropertyName indexFeaturesPropName = null;

	private static PropertyName logicalOrPhysicalPropName = null;

	private static PropertyName indexOnlyPropertiesPropName = null;

	private static Location log= Location.getLocation(AbstractIndex.class.getName());
	

/**
 * Instantiates a new index with the given properties.
 * @param serviceId the id of the index service which this index belongs to
 * @param indexId the id of the index
 * @param indexName the name of the index
 * @param indexGroup the index group the index belongs to (null or empty for default group)
 * @param indexFolders contains the rid of the collections which get indexed by the index
 * @param serviceUserId
 * @param indexServiceProperties
 */
	public AbstractIndex(
			String indexId, String indexName, String indexGroup, 
			IIndexFolderList indexFolders, String serviceId, String serviceUserId,
			Properties indexServiceProperties) throws WcmException {
		
		// Delegates with no crawler profile.
		this( indexId, indexName, indexGroup, indexFolders, serviceId, null, serviceUserId, indexServiceProperties);
	}	
	


/**
 * Instantiates a new index with the given properties.
 * @param serviceId the id of the index service which this index belongs to
 * @param indexId the id of the index
 * @param indexName the name of the index
 * @param indexGroup the index group the index belongs to (null or empty for default group)
 * @param indexFolders contains the rid of the collections which get indexed by the index
 * @param crawlerProfileId optional crawler profile used for this index which contains all information about how the resources should be 
 *                         processed and if the resource should be indexed.  
 * @param serviceUserId
 * @param indexServiceProperties
 */
	public AbstractIndex(
			String indexId, String indexName, String indexGroup, 
			IIndexFolderList indexFolders, String serviceId, String crawlerProfileId, 
			String serviceUserId, Properties indexServiceProperties) throws WcmException {

		if (log.beDebug())
			log.debugT("AbstractIndex.constructor: start");
		
		// m_serviceUserId is static, so the first index constructed sets it for all instances and
		// later values are ignored.
		if ( m_serviceUserId == null ){
			m_serviceUserId = serviceUserId;
		}
		
		m_indexId = indexId;
		m_serviceId = serviceId;
		// A null folder list is replaced by a new IndexFolderList for this id. A null or empty
		// name falls back to the id, and every new index starts active.
		if(indexFolders==null){
			indexFolders = new IndexFolderList(indexId);
		}
		m_indexFolders = indexFolders;
		if (indexName == null || indexName.length() == 0) {
			m_indexName = indexId;
		} else {
			m_indexName = indexName;
		}
		m_indexGroup = indexGroup;
		m_crawlerProfileId = crawlerProfileId;		
		m_isActive = true;
		
		if (log.beDebug())
			log.debugT("AbstractIndex.constructor: stop");
	}
	//////////////////////////////////////////////////////////////////////////
	//																						   
	//Methods to init and change the index															
	//																						   
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the properties of all indexed documents as IPropertyName-values pairs.
	 * Within the index there could be different types for the property values 
	 * (e.g. for logical resources). To simplify the syntax only IPropertyName Strings 
	 * are returned as property values.
	 * Note: This call could be very time consuming for big indexes. 
	 * @return the properties of all indexed documents as IPropertyName-values pairs.
	 */
	public IPropertyMap getIndexedProperties() throws WcmException {
		throw new NotSupportedException();
	}

	/**
	 * Returns the properties of all indexed documents as IPropertyName-values pairs for larger indexes and within 
	 * an asynchron mode. The retrieved indexed properties are copied to an given IPropertyMap which was given at creation time 
	 * of the methods.
	 * Note: This call can be very time consuming for big indexes. 
	 * @param returnMap: map the asynchounosly retrieved indexed properties are added
	 */
	public void getIndexedProperties( List indexList, IMutablePropertyMap returnMap ) throws WcmException {
		throw new NotSupportedException();
	}

	/**
	 * Sets a new name of the index. The name doesn't can be change independently of the id
	 * of the index.
	 * @param indexName the new name
	 */
	public void setIndexName(String indexName) {
		m_indexName = indexName;
	}

	/**
	 * Sets a new index group for the index
	 * @param indexGroup the new group (null or empty for default group)
	 */
	public void setIndexGroup(String indexGroup) {
		m_indexGroup = indexGroup;
	}

	/**
	 * Sets a new crawler profile id for the index. The profile id contains all information about how the resources should be 
	 *                         processed and if the resource should be indexed.  
	 * @param crawlerProfileId optional crawler profile used for this index which contains all information about how the resources should be 
	 */
	public void setCrawlerProfileId( String crawlerProfileId ) throws WcmException {
		m_crawlerProfileId = crawlerProfileId;
	}
	
	/**
	 * Sets the index service specific properties of an index.
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		
		// Read-only mode and every other failure but a failed save are logged and swallowed.
		// Cached values such as indexInternalLinks, secManager, queryExtender and classProperties
		// are not reset.
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();

			IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
					"IndexmanagementService");
	
			indexService.setProperties(this, properties);
		}catch ( ReadOnlyException roe ) {
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setProperties(Properties properties) - Read only mode is active");
			}
		} catch (IllegalStateException e) {
			// the index service could not save the properties
			throw e;
		} catch (Exception e) {
			log.errorT("AbstractIndex.getProperties: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
		}
	}

	/**
	 * Clear caches for index properties like on IndexService.
	 * 
	 */
	public void clearPropertiesCache() {

	}
	
	//////////////////////////////////////////////////////////////////////////
	//																						   
	//Methods to fetch information about the index						   
	//																						   
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the unique identifier of the index.
	 * @return the unique identifier of the index
	 */
	public String getIndexId() {
		return m_indexId;
	}

	/**
	 * Returns the name of the index.
	 * @return the name of the index
	 */
	public String getIndexName() {
		return m_indexName;
	}

	/**
	 * Returns the URIs of the folders which gets indexed by the index.
	 * @return the URIs of the folders which gets indexed by the index. If the index has no folders an empty
	 * list is returned. That means default folder ( - the index has no 'folder' - ) gets indexed.  
	 */
	public IUriList getFolderUris() {
		// Each folder RID becomes a URI through its string form, and no folders gives an empty
		// list.
		IUriList uriList = new UriList();
		
		IRidIterator ridIterator = getIndexFolders().getRidList().listIterator();
		RID rid = null;
		
		while (ridIterator.hasNext()){
			rid = ridIterator.next();
			uriList.add(new URI(rid.toString()));
		}
		
		return uriList;
	}
	
	/**
	 * Returns the folder configuraton information of the index.
	 * @return the folder configuraton information of the index
	 */
	public IIndexFolderList getIndexFolders(){
		return m_indexFolders;
	}
	
	/**
	 * Returns the id of the index service.
	 * @return the id of the index service
	 */
	public String getServiceId() {
		return m_serviceId;
	}

	/**
	 * Returns the name of the group the index belongs to. If the index group is
	 * null or empty the index belongs to the default group.
	 * @return the name of the group the index belongs to
	 */
	public String getIndexGroup() {
		return m_indexGroup;
	}

	/**
	 * Returns the profile id of the crawler profiles which is used for this index. The profile id contains all information about how the resources should be 
	 *                         processed and if the resource should be indexed.  
	 * @return the profile id of the crawler profile
	 */
	public String getCrawlerProfileId( ) {
		return m_crawlerProfileId;
	}

	/**
	 * Returns the currently possible service types of the index. The service types are
	 * the methods which can be called at the moment, for example:
	 * reindex, reindex with training and so on.
	 * The service types are returned in the following order:
   	 * reindex, deleteonserver, resetonserver, reindexdeleteonserver
	 * @param locale the locale in which the service types should be returned
	 * @return a list of the possible service types of the index.
	 */
	public List getServiceTypes(Locale locale){
		
		String serviceType = null;
		
		// Keeps the order of getServiceTypes(). A key without a translation, or a failing bundle
		// lookup, falls back to the key itself.
		List serviceTypes = getServiceTypes();
		String serviceTypeInLocale = null;
		Iterator serviceTypesIterator = serviceTypes.iterator();
		List serviceTypesInLocale = new ArrayList();

		while (serviceTypesIterator.hasNext()) {
			serviceType = (String)serviceTypesIterator.next();	
			
			try {
				serviceTypeInLocale = ResourceBundles.getBundle(AbstractIndex.class.getName()).getString(serviceType, locale);
			} catch (Throwable e) {
				log.errorT("AbstractIndex.getServiceTypes - " + LoggingFormatter.extractCallstack(e));
				serviceTypeInLocale = null;
			}
			
			if (serviceTypeInLocale == null){
				serviceTypeInLocale = serviceType;
			}
			
			//add serviceTypeInLocale to List serviceTypesInLocale
			serviceTypesInLocale.add(serviceTypeInLocale);
		}
		
		return serviceTypesInLocale;
	}
	
	/**
	 * Returns the index service specific properties of an index.
	 * @return the index service specific properties of an index
	 * keys and values are represented as Strings; 
	 * if the index service doesn't support properties null is returned
	 */
	public Map getPropertiesAsStrings() throws NotSupportedException {
		throw new NotSupportedException();
	}

	/**
	 * Converts the properties (key: values as Strings) to
	 * an Properties object (keys: Strings, values: objects based on java.util.Hashtable ). Important to use the
	 * correct methods to set GET/SET the properties.
	 * @param stringProperties The properties as list (keys and values as Strings seperated by a collen e.g. ( key1: value1, key2 : value2 )).
	 * @return The converted properties as Properties object containing object generated base on java.util.Hashtable (keys: Strings, values: Strings or maybe List object)
	 */
	public Properties convertStringPropertiesToObjects( List stringProperties ) throws NotSupportedException{
		throw new NotSupportedException();
	}


	/**
	 * Returns the index service specific properties of an index.
	 * @return the index service specific properties of an index; if the index 
	 * service doesn't support properties null is returned
	 */
	public Properties getProperties() {

		// Returns null on any failure, so callers must handle null even when properties are
		// supported.
		try {
			IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
					"IndexmanagementService");
			
			return indexService.getProperties(this);
		} catch (Exception e) {
			log.errorT("AbstractIndex.getProperties: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
			return null;
		}
	}


	/**
	 * Checks if the given property values of the index are valid.
	 * @param customProperties the custom index properties as key-value pairs. Keys and values
   * are represented as Strings.
	 */
	public void checkProperties( Properties customProperties ) throws WcmException {
	}
	
	/**
	 * Return all supported options of this index service .
	 * 
	 */
	public ISupportedOptionSet getSupportedOptions() {
		return null;
	}  

	
	/** 
	 * Returns the languages of the indexed documents as two-character language codes according to ISO 639. 
	 * If the parameter "internationalization required" is not available the index stores 
	 * only documents in the default language (English). In this case the returned list will only
	 * contain the default language (English).
	 * @return the languages of the indexed documents as two-letter language codes according to ISO 639 
	 */
	public List getLanguagesOfIndexedDocuments() throws WcmException {
		throw new NotSupportedException();
	}
	
	/** 
	 * Returns the languages of all indexed documents of the given indexes as two-character language codes according to ISO 639. 
	 * If the parameter "internationalization required" is not available the index stores 
	 * only documents in the default language (English). In this case the returned list will only
	 * contain the default language (English).
	 * @param indexes: list for speedup, to not have to get Indexes again
	 * @return the languages of the indexed documents as two-letter language codes according to ISO 639 
	 */
	public Set getLanguagesOfIndexedDocuments( List indexes ) throws WcmException {
		throw new NotSupportedException();
	}	

	
	//////////////////////////////////////////////////////////////////////////
	//																						   
	//Methods to create, manage and change the index's folders				   
	//																						   
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds a new folder to the index. The content of the folder are included into the index.
	 * If the folder is already included no changes are done. If the added folder will be changed 
	 * (modified or deleted) the corresponding index changes could be made depending on the index 
	 * service implementation automatically or not.
	 * The method can be called from IndexService or from Index but not from IQueryService 
	 * @param folderUri the uri of the folder to include into the index.
	 */
	public void addFolderUri(URI folderUri) {
		// Errors, including an inactive index, are logged and not thrown.
		try {
			checkIndexIsActive();

			getIndexFolders().add(new IndexFolder(getIndexId(),RID.getRID(folderUri.toString())));
		} catch (WcmException e) {
			log.errorT(e.toString());
		}
	}

	/**
	 * Deletes all folders of the index. The index service implementation doesn't allow to call 
	 * the deletion method on the index.
	 * The method can be called from IndexService or from Index but not from IQueryService.
	 */
	public void removeAllFolderUris() {
		try{
			checkIndexIsActive();

			getIndexFolders().clear();
		}catch(WcmException e){
			log.errorT(e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
		}
	}

	/**
	 * Removes the specified folder from the index.
	 * If the specified folder isn't marked as folder of the index no changes are done.
	 * The method can be called from IndexService or from Index but not from IQueryService.
	 * @param folderUri the uri of the folder to remove.
	 */
	public void removeFolderUri(URI folderUri) {	
		// The folder is looked up before the active check, and the inactive case is only logged.
		IIndexFolder indexFolder = getIndexFolders().get(RID.getRID(folderUri.toString()));
		try{
			checkIndexIsActive();

			getIndexFolders().remove(indexFolder);
		}catch(WcmException e){
			log.errorT(e.toString());
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//																						   
	//Methods to create, manage and change the index's documents			   
	//																						   
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Indexes the given documents with additional optional informations as resource info, e.g. 
	 * informations about the synchronization in a previous afo-based index 
	 * @param optional resource Event which belongs to every event
	 */
	public void indexDocuments( IResourceList resources, IResourceEvent resourceEvent ) throws ResourceException, WcmException, IOException{
		try{			
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".indexDocuments(IResourceList resources, IResourceEvent resourceEvent)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();
		
	  	internalIndexDocuments( resources, resourceEvent );	
	}	
	
	/**
	 * Indexes the given documents from the list of their resources.
	 * @param resources the resources to index
	 */
	public void indexDocuments(IResourceList resources) throws ResourceException, WcmException, IOException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".indexDocuments(IResourceList resources)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();
		
	  // The two-argument form repeats both checks before internalIndexDocuments runs.
	  indexDocuments(resources, null);	
	}
	
	/**
	 * Indexes the given document from its resources.
 	 * @param resource the resource to index
	 */
	public void indexDocument(IResource resource) throws ResourceException, WcmException, IOException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".indexDocument(IResource resource)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();
		
	  indexDocument(resource, null);	
	}
	
	/**
	 * Indexes the given document from its resources - providing additional optional resource Event (event changes triggering
	 * the index process). Index limitation impacts the index date for an document, which could be afected by an external event
	 */
									
	public void indexDocument(IResource resource, IResourceEvent resourceEvent) throws ResourceException, WcmException, IOException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".indexDocument(IResource resource, IResourceEvent resourceEvent)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();	
		// The single resource is wrapped in a list so subclasses only implement
		// internalIndexDocuments.
		IResourceList resources = new ResourceList();
		resources.add(resource);
		internalIndexDocuments( resources, resourceEvent );
	}
	
	/**
	 * Hook for subclasses. The public index methods run the read-only and active checks before
	 * calling it.
	 */
	protected void internalIndexDocuments( IResourceList resources, IResourceEvent resourceEvent ) throws ResourceException, WcmException, IOException{
		throw new NotSupportedException();
	}
	
	
	/**
	 * Deindexes the given documents
	 * @param resources the resources to deindex
	 */
	public void deindexDocuments(IResourceList resources) throws ResourceException, WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deindexDocuments(IResourceList resources)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();

		// Resources are reduced to RIDs so every deindex path ends in internalDeindexDocuments.
		IRidList rids = new RidList();
			
		IResourceListIterator resourcesIterator = resources.listIterator();
	
		IResource resource = null;
		
		while (resourcesIterator.hasNext()) {
			resource = resourcesIterator.next();
	
			rids.add(resource.getRID());		
		}
		
		deindexDocuments(rids);
	}
	
	/**
	 * Deindexes the given documents by their uris
	 * @param resourceUris the uris of resource to deindex
	 */
	public void deindexDocuments(IUriList resourceUris) throws ResourceException, WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deindexDocuments(IUriList resourceUris)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
		checkIndexIsActive();

	  IRidList rids = new RidList();
				
		IUriIterator uriIterator = resourceUris.listIterator();
	
		URI uri = null;
		
		while (uriIterator.hasNext()) {
			uri = uriIterator.next();
	
			rids.add(RID.getRID(uri.toString()));		
		}
		
		deindexDocuments(rids);
	}
	
	/**
	 * Deindexes the given documents by their rids
	 * @param resourceRids the rids of resource to deindex
	 */
	public void deindexDocuments(IRidList resourceRids) throws ResourceException, WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deindexDocuments(IRidList resourceRids)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();

		internalDeindexDocuments( resourceRids );	
	}
	
	/**
	 * Hook for subclasses, reached only after the read-only and active checks.
	 */
	protected void internalDeindexDocuments( IRidList rids ) throws ResourceException, WcmException{
		throw new NotSupportedException();
	}
	
	/**
	 * Deindexes the given document by its resources
	 * @param resource the resource to deindex
	 */
	public void deindexDocument(IResource resource) throws ResourceException, WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deindexDocument(IResource resource)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();

		IRidList rids = new RidList();
		
		rids.add(resource.getRID());
	  
    	internalDeindexDocuments(rids);	
	}
	

	/**
     * Deindexing the document with the given uri.
	 * @param resourceUri the uri of document to deindex
    */
	public void deindexDocument(URI resourceUri) throws ResourceException, WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deindexDocument(URI resourceUri)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
		checkIndexIsActive();

		deindexDocument(RID.getRID(resourceUri.toString()));
	}

	
    /**
     * Deindexing the document with the given rid.
	 * @param resoureRid the rid of iresource to deindex
     */
	public void deindexDocument(RID resourceRid) throws ResourceException, WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {			
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deindexDocument(RID resourceRid)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();
		
		IRidList rids = new RidList();
		
		rids.add(resourceRid);
	  
     	internalDeindexDocuments(rids);	
	}
	

	/**
	 * Deletes the whole index and whole available documents will be added again.
	 * For each index folder is made a new deep-search without the deleting step. When
	 * everything is done all documents which has an older indexdate than the 
	 * global-index-date are deleted in all documents. In this call the index will be cleared and
	 * refilled. So the index will be available for the time 
	 * when this full indexing action will be executed.
	 */
	public void reindex() throws WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".reindex()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
		checkIndexIsActive();
		
		reindex(false);
	}
	
	
	/**
	 * Reindex without clear. This method leaves the existing index alone while trying to add
	 * a new crawler that will reindex the contents.  If a crawler already exists, this method
	 * will kill it and replace it with this new crawler. Will not perform the clear (reset on server) step.
	 * Any documents which have been deleted inside the repository will not be removed from the index.  
	 * Any trained classes are preserved, but if any trained documents have been deleted,
	 * then those documents will not be removed from the trained classes.	
	 * 
	 * @throws WcmException
	 */
	public void reindexWithoutClear() throws WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".reindexWithoutClear()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
		checkIndexIsActive();
		
		try {
			// This will throw IndexDoesNotExistOnServerException if the index is
			// not on the server. In this case we ought to try a full reindex.
			if ( indexExistsAndReadyForDeleteOrClear() ) {
			
				IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory()
				.getService("IndexmanagementService");
				// Running crawlers are deleted before the new task is queued, so the queued run
				// replaces them. When the index is not ready, nothing is queued and no error is
				// raised.
				List activeIndexmanagementCrawlers = indexService.getActiveIndexmanagementCrawlers(this);
				indexService.deleteCrawlers(activeIndexmanagementCrawlers);
				indexService.getTaskQueueHandler().reindexWithoutClear(this );	
			}
		 } catch(IndexDoesNotExistOnServerException e) {
			 // If the index does not exist on the server, we have to do an normal reindex to create it
			 reindex();
		 }
	}
	
	/**
	 * Answers the question, can I clear an index as part of a reindex or delete? So if the index or MDM
	 * does not exist on the server yet then we should not throw an exception. Instead, there is no work to be done.
	 * 
	 * @return true if the index exists and can be cleared or deleted
	 * @throws WcmException
	 */
	public boolean indexExistsAndReadyForDeleteOrClear() throws WcmException{
		// Always true here. reindexWithoutClear falls back to a full reindex only when an override
		// throws IndexDoesNotExistOnServerException from this call.
		return true;
	}
	
	/**
	 * Deletes the whole index from the index engine. The available index
	 * in the JKS will be cleared and again initiated, as well as for f-search.
	 * After this step this index is like a clean index - the indexing process 
	 * will start from the beginning.
	 * In case of f-search this step means clearing the complete index in the TREX 
	 * and reinit all crawlers for all index folders.
	 * IQueryService:
	 * This means to clear all indexes on the the index engine and initiate in addition
	 * the complete anaylsis queue (f-search relevant)
	 * (It is like the reindex() method of IIndexService, but doesn't  start a new index() first)
	 * Doesn't use the deindexing process - the index will be cleared directly on the server.
	 * @param - (boolean) flag that indicates if reindexing should be done afterwards
	 */
	public void reindex( boolean disablePostClearTasks  ) throws WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".reindex(boolean disablePostClearTasks)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
		checkIndexIsActive();

		// Both paths end by queuing the reindex task. The first deletes running crawlers and
		// clears; the second creates the index on the server when it does not exist there. If
		// clear() throws IndexDoesNotExistOnServerException after the crawlers are gone, the index
		// is created instead. Any other exception escapes before anything is queued.
		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory()
			.getService("IndexmanagementService");
		
		// The rest of this code is in a try/catch block so that in case of 
		// an index which does not exist on the server (IndexDoesNotExistOnServerException)
		// we can still do reindex and create the index on the server. 
		try {
			// Remove active crawler, this will throw the IndexDoesNotExistOnServerException if the index doesn't exist
			List activeIndexmanagementCrawlers = indexService.getActiveIndexmanagementCrawlers(
					this);
			indexService.deleteCrawlers(activeIndexmanagementCrawlers);
			// Clear index/MDM on the server.  Don't do this in the reindex task.
			clear();
		} catch (IndexDoesNotExistOnServerException e) {
			createIndexOnServer();
		}
		// Add reindexing and finally call back to this index.
		indexService.getTaskQueueHandler().reindex(this, disablePostClearTasks );
	}
	
	/**
	 * Deletes the whole index from the index engine or, if already done, frees up any 
	 * resources on the server related to the index/MDM.
	 */
	public void deleteOnServer() throws WcmException{
		// No active check here, so an inactive index can also be cleared on the server.
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deleteOnServer()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activateds", roe );
		}	
		// Try to clear everything on the server associated with this index/MDM
		clear();
	}
	
	/**
	 * The static version of deleteOnServer()<br><br>
	 * 
	 * Permits the index to be deleted without an instantiated index object.
	 * This would be the case where one is trying to clear up remaining index
	 * data from a index which has already been deleted from the iView.
	 *  
	 * @param  indexId - The name of the index to delete
	 */
	public static void deleteOnServer(String indexId) throws WcmException{
		throw new NotSupportedException("not implemented");		
	}

	/**
	 * Creates the index on the server; called during reindexing if the index does not exist there.
	 */
	public void createIndexOnServer() throws WcmException{
	}
	
	/**
	 * Spawns a thread which reindexes the index asynchronously.
	 * @param disablePostClearTasks  flag that indicates if reindexing should be done afterwards
	 */
	public void startReindexer( boolean disablePostClearTasks ) throws WcmException{
		log.infoT( "Indexmanagement.AbstractIndex.startReindexer(boolean disablePostClearTasks) started");	
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".startReindexer(boolean disablePostClearTasks)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
		
		// Runs on its own thread. The caller returns at once, and errors are only logged, never
		// thrown back. No active check is made before the thread starts.
		Reindexer reindexer = new Reindexer( disablePostClearTasks );
		Thread reindexThread = new Thread( reindexer );
		reindexThread.start();		
	}		


	/**
	 * Spawns a thread which reindexes the index asynchronously without clearing it.
	 */
	public void startReindexerWithoutClear() throws WcmException{
		log.infoT( "Indexmanagement.AbstractIndex.startReindexerWithoutClear(boolean disablePostClearTasks) started");	

		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".startReindexerWithoutClear()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		
		ReindexerWithoutClear reindexer = new ReindexerWithoutClear();
		Thread reindexThread = new Thread( reindexer );
		reindexThread.start();		
	}
	
	/**
	 * Queues a delta reindex of the index.
	 */
	public void deltaReindex() throws WcmException{
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".deltaReindex()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		checkIndexIsActive();
		
		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
		  "IndexmanagementService");			 
			
		indexService.getTaskQueueHandler().deltaReindex(this);
	}

	
	//////////////////////////////////////////////////////////////////////////
	//																						   
	//Other methods General or currently empty or internal methods			   
	//																						   
	//////////////////////////////////////////////////////////////////////////

	public void init(Properties properties){
		setProperties(properties);
	}
	
	/**
	 * Reindex without clear. This method leaves the existing index alone while trying to add
	 * a new crawler that will reindex the contents.  If a crawler already exists, this method
	 * will kill it and replace it with this new crawler.  Any documents which have been deleted 
	 * inside the repository will not be removed from the index.
	 * 
	 * @return - (boolean) True if the index exists and is ready to be reindexed without a clear. 
	 * False if the index does not exist on server.  In this case, this reindex will result in
	 * a regular reindex as though this method were never called.
	 * @throws WcmException
	 */
	protected boolean reindexXPostClear( IIndexFolderList preClearIndexFolders ) throws WcmException{
		throw new NotSupportedException("Does not work with new Crawlers");
	}
	
	public class Reindexer implements Runnable{
				
		boolean m_disablePostClearTasks = false;
		
		IAppLog m_applog=null;

		/**
		 * The app log is looked up on the caller's thread. If the service is missing, m_applog
		 * stays null and failures go only to the trace.
		 */
		public Reindexer( boolean disablePostClearTasks  ) throws ResourceException{
			m_disablePostClearTasks = disablePostClearTasks;	
			
			IAppLogService applogService  = (IAppLogService) ResourceFactory.getInstance().getServiceFactory().getService(
					"AppLogService");
			
			if (applogService != null){
				m_applog = applogService.getAppLog();
			} 
		}
				
		public void run(){
			internalReindex();
		}
		
		private void internalReindex(){
			log.infoT( "Indexmanagement.AbstractIndex.Reindexer.internalXReindex() started");						
			try{
				// The read-only check is repeated on the worker thread because time passes between
				// start and run.
				ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
				IIndexFolderList indexFolders = new IndexFolderList((IndexFolderList)getIndexFolders(), getIndexId());	
		
				log.infoT( "Indexmanagement.AbstractIndex.Reindexer.internalReindex() starting reindexXPostClear");
				
				// Only classification indexes try reindexXPostClear, which retrains their
				// taxonomies from the training folders; when it starts no crawler, the folders
				// are crawled here, else when the last retrain crawler ends.
				boolean runTest = false;
				if (AbstractIndex.this instanceof IClassificationIndex){
					runTest = reindexXPostClear(indexFolders);
				}				
				if (!runTest){
					reindexNotTrainingDocs();
				}
			}catch ( ReadOnlyException roe ) {
				
				if (log.beInfo()) {
					log.infoT(AbstractIndex.class + ".internalReindex()" + " - Read only mode is active");
				}
			}catch(Exception e){
				log.errorT(e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
				
				// The app log call has its own catch, so a failure there cannot escape run() as an
				// uncaught exception.
				try{
					if (m_applog != null)
						m_applog.log(0, "IndexmanagementService", e.getMessage());
				}catch (Exception e2){
					log.errorT(e2.getMessage() +  " - " + LoggingFormatter.extractCallstack(e2));
				}
			}
			
			log.infoT("Indexmanagement.AbstractIndex.Reindexer.internalReindex() finished");
		}
	}
	
	public class ReindexerWithoutClear implements Runnable{
		
		IAppLog m_applog=null;

		public ReindexerWithoutClear() throws ResourceException{
			
			IAppLogService applogService  = (IAppLogService) ResourceFactory.getInstance().getServiceFactory().getService(
					"AppLogService");
			
			if (applogService != null){
				m_applog = applogService.getAppLog();
			} 
		}
				
		public void run(){
			internalReindexWithoutClear();
		}
		
		private void internalReindexWithoutClear(){
			log.infoT( "AbstractIndex.ReindexerWithoutClear.internalReindexWithoutClear() started");						

			try {
				ReadOnlyHandler.getInstance().assertReadOnlyNotActive();

				// Taxonomy metadata is synchronised before any crawler starts. The loop iterates a
				// new ArrayList, so it does not depend on the collection returned by
				// getTaxonomies.
				if ( AbstractIndex.this instanceof IClassificationIndex ){
					IClassificationIndex index = (IClassificationIndex)AbstractIndex.this;
					
					// Synchronize the MetaData of all taxonomies:
					List taxonomies = new ArrayList( index.getTaxonomies() );
					Iterator taxIterator = taxonomies.iterator();
					String taxonomyName = null;

					while (taxIterator.hasNext()) {
						taxonomyName = (String)taxIterator.next();
						index.synchronizeTaxonomyMetaData(taxonomyName);
					}
				}
				
				IIndexFolderList indexFolders = new IndexFolderList((IndexFolderList)getIndexFolders(), getIndexId());	
				IIndexFolderIterator indexFolderIterator = indexFolders.listIterator();

				IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
						"IndexmanagementService");

				while (indexFolderIterator.hasNext()) {
					IIndexFolder indexFolder = indexFolderIterator.next();

					try {
						IResource indexFolderResource = ResourceFactory.getInstance().getResource(
								indexFolder.getRID(), indexService.getIndexServiceUserContext());
						// "clear=false" plus the current time in milliseconds, where
						// reindexNotTrainingDocs passes "clear=true". A failing folder is marked
						// unsuccessful, stamped with the current time, and the loop continues with
						// the next folder.
						String[] parameter = {"clear=false", (new Long(System.currentTimeMillis())).toString()};
						
						indexService.startXIndexCrawler(AbstractIndex.this, indexFolderResource, parameter);
					} catch (Exception e) {
						try {
							log.errorT("AbstractIndex.ReindexerWithoutClear.internalReindexWithoutClear - "  + LoggingFormatter.extractCallstack(e));
							indexFolder.setIndexedSuccessfully(false);
							indexFolder.setLastIndexed(new Date());
						} catch (Exception e2) {
							log.errorT("AbstractIndex.ReindexerWithoutClear.internalReindexWithoutClear - "  + LoggingFormatter.extractCallstack(e2));
						}
					}
				}					
			} catch(ReadOnlyException roe) {

				if (log.beInfo()) {
					log.infoT(AbstractIndex.class + ".internalReindexWithoutClear()" + " - Read only mode is active");
				}
			} catch(Exception e) {
				log.errorT("AbstractIndex.ReindexerWithoutClear.internalReindexWithoutClear - "  + LoggingFormatter.extractCallstack(e));

				try{
					if (m_applog != null){
						m_applog.log(0, "IndexmanagementService", e.getMessage());
					}
				} catch (Exception e2) {
					log.errorT("AbstractIndex.ReindexerWithoutClear.internalReindexWithoutClear - "  + LoggingFormatter.extractCallstack(e2));
				}
			}
			
			log.infoT("AbstractIndex.ReindexerWithoutClear.internalReindexWithoutClear() finished");
		}
	}
	
	/**
	 * Unlike reindex, this method makes no active check.
	 */
	public void reindexNotTrainingDocs() throws WcmException {
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".reindexNotTrainingDocs()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
			
		}
    IIndexFolderList indexFolders = new IndexFolderList((IndexFolderList)getIndexFolders(), getIndexId());	
		IIndexFolderIterator indexFolderIterator = indexFolders.listIterator();

		IIndexFolder indexFolder = null;
		// The training folders of a classification index are collected as RID strings and skipped
		// by exact string comparison with each folder RID. Only the remaining folders get a
		// crawler.
		List trainingRids = new ArrayList();
		
		if (this instanceof IClassificationIndex){
			String taxonomyName = null;
			Iterator taxonomyIterator = ((IClassificationIndex)this).getTaxonomies().iterator();
			RID trainingRid = null;

			while (taxonomyIterator.hasNext()) {
				taxonomyName = (String)taxonomyIterator.next();
				trainingRid = ((IClassificationIndex)this).getTaxonomyTrainingRid(taxonomyName);
				
				if ( trainingRid != null) {
					trainingRids.add(trainingRid.toString());
				}
			}	
			
		}
		
		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
				"IndexmanagementService");

		while (indexFolderIterator.hasNext()) {
			indexFolder = indexFolderIterator.next();

			try {
				// training folders are skipped
				if (!trainingRids.contains(indexFolder.getRID().toString())) {
					log.infoT( "Indexmanagement.AbstractIndex.Reindexer.internalReindex() starting queueIndexCrawler");	
					IResource indexFolderResource = ResourceFactory.getInstance().getResource(
							indexFolder.getRID(), indexService.getIndexServiceUserContext());
					String[] parameter = {"clear=true", (new Long(System.currentTimeMillis())).toString()};
					indexService.startXIndexCrawler(this, indexFolderResource, parameter);
				}
			} catch (Exception e) {
				// A failing folder is marked as not indexed successfully and stamped with the
				// current time, and the loop goes on. If the marking itself fails, that is only
				// logged.
				try {
					log.errorT(e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
					indexFolder.setIndexedSuccessfully(false);
					indexFolder.setLastIndexed(new Date());
				} catch (Exception e2) {
					log.errorT(e2.getMessage() +  " - " + LoggingFormatter.extractCallstack(e2));
				}
			}
		}
	}
	
	/**
	 * Returns associated collections for a Rid from readable or writeable folder list 
	 * @param RID: rid to find index folder for (only for indexed documents maybe existing folders, not logical)
	 * @return the index folder for an given rid, otherwise null (best fitting)
	 */
	public IIndexFolder getIndexFolderForDocument( RID documentRid ){
		if (log.beDebug())
		  log.debugT("AbstractIndex.getIndexFolderForDocument: start " + documentRid.toString());	
				
		IIndexFolderIterator indexFolderIterator = getIndexFolders().listIterator();
		
		IIndexFolder indexFolder = null;
		IIndexFolder docIndexFolder = null;

		RID indexFolderRid = null;
		RID tempRid = null;
		// find the best fitting index folder (longest matching rid)
		int length = 0;
		// Picks the folder with the longest RID that is the document's own RID or an ancestor of
		// it. For example, with folders /a and /a/b, the document /a/b/c.txt maps to /a/b. An
		// exact match ends the search at once. When nothing matches, the result is null.
		boolean found = false;
		
		// iterate over all index folders
		while (indexFolderIterator.hasNext() && !found) {
			indexFolder = indexFolderIterator.next();
			indexFolderRid = indexFolder.getRID();

			if (log.beDebug())
				log.debugT("AbstractIndex.getIndexFolderForDocument: indexFolderRid " + indexFolderRid.toString());

			// helprid is necessary, because the status can be changed
			tempRid = RID.getRID(documentRid.toString());

			// is documentRid exactly the index root?
			if (tempRid.equals(indexFolderRid)) {
				docIndexFolder = indexFolder;
				found = true;
			} else {
				// for each index check, if document "is part of" index
				// find the deepest fitting one
				while ((!tempRid.equals(indexFolderRid)) && (tempRid.length() > 0)) {
					// go up
					tempRid = tempRid.parent();

					// the root RID "/" is mapped to the empty RID
					if (tempRid.toString().equals("/")) {
						// The walk stops once the RID is empty, and mapping the root "/" to the
						// empty RID is what brings it there.
						tempRid = RID.getRID("");
					}

					if (tempRid.equals(indexFolderRid)) {
						// The test is strictly greater, so of two matches of equal length the
						// first one found wins. A folder whose RID has length 0 is never chosen by
						// this walk.
						if (indexFolderRid.length() > length) {
							length = indexFolderRid.length();
							docIndexFolder = indexFolder;
						}
					}
				}
			}
		}
					
		if (log.beDebug()){
			if ( docIndexFolder == null)
				log.debugT("AbstractIndex.getIndexFolderForDocument: finished with docIndexFolder = null");			
			else
				log.debugT("AbstractIndex.getIndexFolderForDocument: finished " + docIndexFolder.getRID().toString());
		}
			
		return docIndexFolder;
	}
	
	/**
	 * Orders by index id. Anything that is not an IIndex compares as greater than nothing, with a
	 * result of 1. equals also compares only ids.
	 */
	public int compareTo(Object o){
		if(o instanceof IIndex){
			IIndex index = (IIndex)o;
			return getIndexId().compareTo(index.getIndexId());
		}else{
			return 1;
		}
	}
	
	public boolean equals(Object o){
		if(o instanceof IIndex){
			IIndex index = (IIndex)o;
			return getIndexId().equals(index.getIndexId());
	}else{
			return false;
		}
	}
	
	public int hashCode(){
		return getIndexId() == null ? 0 : getIndexId().hashCode();
	}
	
	public void internalSetIndexFolders(IIndexFolderList indexFolders){
		m_indexFolders = indexFolders;
	}

  public String getResourceInfo(RID documentRid) throws WcmException {
  	return new String("Method not implemented");
  }
	
  /**
   * Add the given IndexTimeTable to the index service and create a scheduler task for 
   * the delta indexing
   * @param schedulerTimeTablePar the time table to be set
   */
  private void registerIndexTimeTableTask(ISchedulerTimeTable schedulerTimeTablePar ) throws WcmException{
  	try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".registerIndexTimeTableTask" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
  	ISchedulerTimeTable schedulerTimeTable = null;
  	
  	if (schedulerTimeTablePar != null){
  		//use a copy to prevent extern changes to have effect of time table in scheduler
  		schedulerTimeTable = schedulerTimeTablePar.copy();
  	}
  	
  	ISchedulerService schedulerService = (ISchedulerService) ResourceFactory.getInstance().getServiceFactory().getService("SchedulerService");		
  	
  	IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
	  	"IndexmanagementService");;
  	
  	// There is one scheduler entry per index, named by createEmptySchedulerEntryId. It is created
  	// when absent and a table is given, deleted when present and the table is null, and updated
  	// otherwise. No entry and no table does nothing, as does a missing scheduler service.
  	if(schedulerService != null){		  
		  String indexSchedulerEntryId = indexService.createEmptySchedulerEntryId(getIndexId());			  
		  ISchedulerEntry indexSchedulerEntry = schedulerService.getSchedulerEntry(indexSchedulerEntryId);
		
		  if(indexSchedulerEntry == null ){
			  if(schedulerTimeTable != null ){
				  ISchedulerTask emptyTask = indexService.createDeltaIndexSchedulerTask();
				  					
					Properties props = new Properties();
					props.setProperty(DELTA_INDEX_SCHEDULER_PROP_INDEX_ID, getIndexId());
					// empty folder set: delta indexing for all index folders 
					props.setProperty(DELTA_INDEX_SCHEDULER_PROP_INDEX_FOLDER_RID, "_empty_folder_set_");
				  props.setProperty("configclass","DeltaIndexSchedulerTask");
					
					ISystemList systemList = getSystemList();
					schedulerService.createSchedulerEntry(indexSchedulerEntryId, 0, emptyTask, schedulerTimeTable, systemList, props);
			  }
		  }else if(indexSchedulerEntry != null ){
			  if(schedulerTimeTable == null ){
				  // delete the indexSchedulerEntry
				  schedulerService.deleteSchedulerEntry(indexSchedulerEntry);
			  }else{
				  // update/replace the indexSchedulerEntry 
				  indexSchedulerEntry.setTimeTable(schedulerTimeTable);
				  schedulerService.updateSchedulerEntry(indexSchedulerEntry);
			  }
		  } 
	  }	
  }
	
    /**
   * looks for the system id in the landscape of the index and return the corresponding
   * system list
   * @return SytemList per Ref
   */
  public static ISystemList getSystemList() throws WcmException{
    
    ISchedulerService schedulerService = (ISchedulerService) ResourceFactory.getInstance().getServiceFactory().getService(
            "SchedulerService");
	        
    if(schedulerService == null ){
        log.errorT("AbstractIndex.getSystemList: No scheduler service running");                
        throw new WcmException("AbstractIndex.getSystemList: No scheduler service running");
    }
    
    ILandscapeService landscapeService = (ILandscapeService) ResourceFactory.getInstance().getServiceFactory().getService(
            "LandscapeService");
    
    if(landscapeService == null ){
        log.errorT("AbstractIndex.getSystemList: No landscape service running");                
        throw new WcmException("AbstractIndex.getSystemList: No landscape service running");
    }
    
    // find system of index manager task queue reader dispatcher entry
    ISchedulerEntry schedulerEntry = schedulerService.getSchedulerEntry("IndexServiceTaskQueueReader");
    // Always returns exactly one system. A non-cluster installation with no system on the
    // IndexServiceTaskQueueReader entry uses the local system silently; a cluster without one also
    // uses the local system but logs a warning. More than one system on that entry throws
    // WcmException.
    ISystemList systemList = null;
    ISystem sys = null;
    if ( schedulerEntry != null ){
    	systemList = schedulerEntry.getSystemList();
    }
    if((systemList == null || systemList.size() == 0)&& !landscapeService.isClusterInstallation()){
	    systemList = landscapeService.getSystemFactory().getEmptySystemList();
	    sys = landscapeService.getSystemFactory().getLocalSystem();
	    systemList.add(sys);
    } else {
    	if ( systemList != null && systemList.size() != 0){
	        if(systemList.size() > 1){
	            log.errorT("AbstractIndex.getSystemList: more than one system id set in index management task queue reader task");                
	            throw new WcmException("AbstractIndex.getSystemList: more than one system id set in index management task queue reader task");
	        }
    	} else {
    		// fall back to the local system
    		systemList = landscapeService.getSystemFactory().getEmptySystemList();
    		sys = landscapeService.getSystemFactory().getLocalSystem();
    		systemList.add(sys);
    		log.warningT("AbstractIndex.getSystemList: no system id set in index management task queue reader task");
    	}
    }
    
    return systemList;
  }
  
  public void setSchedulerTimeTable(ISchedulerTimeTable schedulerTimeTablePar) throws WcmException {
  	try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setSchedulerTimeTable(ISchedulerTimeTable)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}	
  	
  	checkIndexIsActive();
  	
	ISchedulerTimeTable schedulerTimeTable = null;
  	
  	if (schedulerTimeTablePar != null){
  		//use a copy to prevent extern changes to have effect of time table in scheduler
  		schedulerTimeTable = schedulerTimeTablePar.copy();
  	}
  	
	// The index-wide entry is registered before the folders are told, so an exception there leaves
	// the folders unchanged.
	registerIndexTimeTableTask(schedulerTimeTable);
	
	ISchedulerService schedulerService = (ISchedulerService) ResourceFactory.getInstance().getServiceFactory().getService("SchedulerService");
	
	IIndexFolderIterator folderIT = getIndexFolders().listIterator();
	while (folderIT.hasNext()){
		IIndexFolder folder = folderIT.next();
		
		// Folders without their own time table always take the new global table. Folders with one
		// take it only while their own scheduler entry still exists.
		ISchedulerTimeTable oldTimeTable = folder.getSchedulerTimeTable();
		
		if(oldTimeTable == null){
			//old time table is null
			//the collection is using the global time table for delta indexing
			folder.setNewGlobalSchedulerTimeTable(schedulerTimeTable);
		}else{
			//old time table is not null
			//the collection has an own time table for delta indexing
			
			//get tha scheduler entry of the own time table
			String indexSchedulerEntryId = folder.getSchedulerIndexEntryId();
			ISchedulerEntry schedulerEntry = schedulerService.getSchedulerEntry(indexSchedulerEntryId);
			
			if(schedulerEntry != null ){
				//scheduler entry of own time table exists
				folder.setNewGlobalSchedulerTimeTable(schedulerTimeTable);
			}
		}				
	}
  }

  public ISchedulerTimeTable getSchedulerTimeTable(  ) throws WcmException {
	  ISchedulerTimeTable timeTable = null;
  	ISchedulerService schedulerService = (ISchedulerService) ResourceFactory.getInstance().getServiceFactory().getService("SchedulerService");;
  	
  	ISchedulerEntry indexSchedulerEntry = null;		
  	
  	if(schedulerService != null){
  		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
  	  	"IndexmanagementService");

  		String indexSchedulerEntryId = indexService.createEmptySchedulerEntryId(getIndexId());			  
	  	indexSchedulerEntry = schedulerService.getSchedulerEntry(indexSchedulerEntryId);
	  	
	  	if ( indexSchedulerEntry != null ){	  		
	  		timeTable = indexSchedulerEntry.getTimeTable();
	  		// A copy is returned so that caller changes do not reach the scheduler entry. The
	  		// result is null when there is no scheduler service, no entry or no table.
	  		if ( timeTable != null )
	  		  timeTable = timeTable.copy();
	  	}
  	}  	
  	return timeTable;
  }
  
  /**
   * @return if the index is active
   */
  public boolean isActive() {
  	return m_isActive;
  }
  
  /**
   * set index to active or inactive
   * @param flag if index s active or inactive
   */
  public boolean setActive(boolean isActive) throws WcmException {
	  boolean returnValue = false;
	  
	  // When the flag already has the requested value, nothing happens, not even the read-only
	  // check, and false is returned.
	  if ( m_isActive != isActive ){
		  
		  try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
	  	  }catch ( ReadOnlyException roe ) {
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setActive(boolean isActive) : ReadOnly ON");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
	  	  }	
	  	  
	  	  // get repo for properties
		  RID repositoryRid = new RID("/taxonomies/");
		  IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(repositoryRid);
	  	  IApplicationProperties propertiesManager = this.getApplicationPropertiesService(rm);
	  	  IPropertyName propName = PropertyName.getPN(IIndexService.CM_INDEXSERVICE_NS, AbstractIndex.APP_PROP_NAME_INACTICE_INDEX_HAS_CHANGED );
	  	  // The flag is kept per index on the RID formed by adding the index id to /taxonomies/,
	  	  // under the CM_INDEXSERVICE_NS namespace.
	  	  RID indexRid = repositoryRid.add(  this.getIndexId() );
	  	  
		  // Activating returns true unless a stored InactiveIndexChanged flag holds something
		  // other than "true" (compared ignoring case), and then deletes the flag. Deactivating
		  // keeps an existing flag value or stores "false", so a change recorded while inactive
		  // survives until the next activation.
		  if ( isActive ){
		
			  returnValue = true;
			  
			  // get old value
			  IAppProperty property = propertiesManager.getProperty( propName, indexRid );
			  if ( property != null )	  
				returnValue = new Boolean( property.getStringValue() ).booleanValue();
			  
			  // delete flag that an inactive index has changed
			  propertiesManager.deleteProperty( propName, indexRid );
			  cachedInactiveIndexHasChanged = null;
		  }else{
				 
			  // get old value
			  IAppProperty property = propertiesManager.getProperty( propName, indexRid );
			  
			  // set flag to indicate that an Inactive Index has changed its value
			  if ( property == null ){
				  property = new AppProperty( propName, Boolean.FALSE.toString(), null, true );
			  }
			  
			  propertiesManager.setProperty( property, indexRid );
			  cachedInactiveIndexHasChanged = new Boolean( property.getStringValue() );
		  }
		  
		  // The in-memory flag changes only after the property calls return, so if they throw, the
		  // index keeps its old state.
		  m_isActive = isActive;
	  }
	 
	  return returnValue;
  } 
  
  /**
   * set index to active or inactive
   * @param flag if index s active or inactive
   */
  public void setActiveDuringStartup(boolean isActive) throws WcmException {
	  // Sets the flag without the read-only check and without touching the stored
	  // InactiveIndexChanged flag.
	  m_isActive = isActive;
  } 
  
  /**
   * Set the flag which marks inactive indexes as changed (e.g because of config changes)
   */
  public void setInactiveIndexHasChanged() throws WcmException, ResourceException{
	  
	  try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
	  	  }catch ( ReadOnlyException roe ) {
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setInactiveIndexHasChanged()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
	  	  }	
	  
	  // Writes only for an inactive index whose cached flag is not already TRUE, so repeated
	  // changes cost a single property write. The cache starts null for each instance, so the
	  // first call after construction always writes.
	  if (  
			  ! isActive() &&
			  ( cachedInactiveIndexHasChanged == null || cachedInactiveIndexHasChanged.equals( Boolean.FALSE ) )
		){
		  
		// get repo for properties
		RID repositoryRid = new RID("/taxonomies/");
		IRepositoryManager rm = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(repositoryRid);
		IApplicationProperties propertiesManager = this.getApplicationPropertiesService(rm);
	  	IPropertyName propName = PropertyName.getPN(IIndexService.CM_INDEXSERVICE_NS, AbstractIndex.APP_PROP_NAME_INACTICE_INDEX_HAS_CHANGED );
	  	RID indexRid = repositoryRid.add( this.getIndexId() );
	  	
	  	// set flag to indicate that an Inactive Index has changed its value
  		IAppProperty property = new AppProperty( propName, Boolean.TRUE.toString(), null, true );
	  	
	  	propertiesManager.setProperty( property, indexRid );
	  	cachedInactiveIndexHasChanged = Boolean.TRUE;
	  }
		  
	  return;
  }
  
  private IApplicationProperties getApplicationPropertiesService(IRepositoryManager rm) throws WcmException {
  	return (IApplicationProperties) ResourceFactory.getInstance().getServiceFactory().getRepositoryService(
			rm, "AppPropertiesRepositoryService");
  }
  
  
  /**
   * Returns the rid of the resource which stores the index
   * @return the rid of the resource which stores the index
   */
  public RID getRID() throws WcmException {
  	RID indexRid = null;
  	
  	// The RID is cached only once it has been built. While the repository prefix is null, the
  	// method returns null and asks again on the next call. For an index with id "docs", the name
  	// "docs.rdf" is added to the prefix.
  	if ( m_indexRID != null ){
  		indexRid = m_indexRID;
  	}else{
		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
		  "IndexmanagementService");		
	  	  
		if (indexService.getIndexmanagementRepositoryPrefixRID() != null){
			indexRid = indexService.getIndexmanagementRepositoryPrefixRID().add(new StringBuffer(getIndexId()).append(AbstractIndex.INDEX_RESOURCE_EXTENSION).toString());
			m_indexRID = indexRid;
		}
  	}
		
		return indexRid;
  }


	public void checkIndexIsActive() throws WcmException {
		if (! isActive() ) {
			throw new IndexInactiveException("Index " + getIndexId() +  " is inactive.", getIndexId());
		}
	}

	/**
	 * synchronized orders calls on this instance only; the config plugin lock taken inside guards
	 * the read-modify-write of the stored configurable. Both attributes are set under one lock and
	 * stored by one replaceConfigurable. If no configurable exists for the index id, nothing is
	 * written and no error is raised.
	 */
	public synchronized void setStateAndNumberOfCrawler(IndexingState state, int numOfCrawler) throws WcmException {
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setStateAndNumberOfCrawler" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		
		IConfigPlugin indexConfigPlugin = null;
		try {
			if (log.beDebug())
				log.debugT("AbstractIndex.setStateAndNumberOfCrawler: start");

			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);

			indexConfigPlugin = configManager.getAndLockConfigPlugin(
				CFG_PLUGIN_CM_INDEXES, 
				CONFIG_LOCK_TIMEOUT, 
				CONFIG_WAIT_TIMEOUT);

			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());

			if (indexConfigurable != null) {
				indexConfigurable.setPropertyValue(INDEXING_STATE_ATT, state.toString());
				indexConfigurable.setPropertyValue(NUM_RUNNING_CRAWLER_ATT, Integer.toString(numOfCrawler));

				indexConfigPlugin.replaceConfigurable(indexConfigurable);
			}
			if (log.beDebug())
				log.debugT("AbstractIndex.setStateAndNumberOfCrawler: all done");
		} catch (ConfigException e) {
			log.errorT("AbstractIndex.setStateAndNumberOfCrawler: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
			throw new ResourceException(e);
		} catch (Exception e) {
			log.errorT("AbstractIndex.setStateAndNumberOfCrawler: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
			throw new ResourceException(e);
		} finally {
			// The plugin is unlocked on every path. If unlocking fails, the WcmException thrown
			// from finally replaces any ResourceException already on its way out.
			if (indexConfigPlugin != null) {
				try {
					indexConfigPlugin.unlock();
				} catch (LockConfigException e) {
					log.errorT("AbstractIndex.setStateAndNumberOfCrawler: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
					throw new WcmException(e);
				}
			}
		}
	}

	/**
	 * Same lock and replace sequence as setStateAndNumberOfCrawler, but with no logging. Every
	 * failure, config errors included, reaches the caller as a ResourceException.
	 */
	public synchronized void setNumberOfCrawler(int numOfCrawler) throws ResourceException, WcmException {
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setNumberOfCrawler(int)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		
		IConfigPlugin indexConfigPlugin = null;
		try {
			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);

			indexConfigPlugin = configManager.getAndLockConfigPlugin(
				CFG_PLUGIN_CM_INDEXES, 
				CONFIG_LOCK_TIMEOUT, 
				CONFIG_WAIT_TIMEOUT);

			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());

			if (indexConfigurable != null) {
				indexConfigurable.setPropertyValue(NUM_RUNNING_CRAWLER_ATT, Integer.toString(numOfCrawler));

				indexConfigPlugin.replaceConfigurable(indexConfigurable);
			}
		} catch (ConfigException configEx) {
			throw new ResourceException(configEx);
		} catch (Exception e) {
			throw new ResourceException(e);
		} finally {
			if (indexConfigPlugin != null) {
				try {
					indexConfigPlugin.unlock();
				} catch (LockConfigException e) {
					throw new WcmException(e);
				}
			}
		}
	}

	/**
	 * Writes only the state attribute, under the same lock; the crawler count is left as stored.
	 */
	public synchronized void setIndexingState(IndexingState state) throws ResourceException, WcmException {
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".setIndexingState(IndexingState)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
	
		IConfigPlugin indexConfigPlugin = null;
		try {
			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);

			indexConfigPlugin = configManager.getAndLockConfigPlugin(
				CFG_PLUGIN_CM_INDEXES, 
				CONFIG_LOCK_TIMEOUT, 
				CONFIG_WAIT_TIMEOUT);

			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());

			if (indexConfigurable != null) {
				indexConfigurable.setPropertyValue(INDEXING_STATE_ATT, state.toString());
				indexConfigPlugin.replaceConfigurable(indexConfigurable);
			}
		} catch (ConfigException configEx) {
			log.errorT(configEx.getMessage() + " - " + LoggingFormatter.extractCallstack(configEx));
			throw new ResourceException(configEx);
		} catch (Exception e) {
			log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
			throw new ResourceException(e);
		} finally {
			if (indexConfigPlugin != null) {
				try {
					indexConfigPlugin.unlock();
				} catch (LockConfigException e) {
					throw new WcmException(e);
				}
			}
		}
	}
	
	/**
	 * Drops entries in the indexfolders attribute, split on commas and spaces, whose index folder
	 * configurable no longer exists, and rejoins the rest with ",". For example, "f1, f2,f3" with
	 * f2 gone becomes "f1,f3", and with none left the attribute becomes empty. Unlike the other
	 * config methods, exceptions are not wrapped, and a read-only exception is thrown unchanged.
	 */
	public synchronized void repaireConfigurable() throws Exception {
			
		ReadOnlyHandler.getInstance().assertReadOnlyNotActive();

		IConfigPlugin indexConfigPlugin = null;
		try {
			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);

			indexConfigPlugin = configManager.getAndLockConfigPlugin(
				CFG_PLUGIN_CM_INDEXES, 
				CONFIG_LOCK_TIMEOUT, 
				CONFIG_WAIT_TIMEOUT);
	
			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());
			String oldRefs = indexConfigurable != null ? indexConfigurable.getPropertyValue("indexfolders") : null;
	
			if (indexConfigurable != null && oldRefs != null) {
	
				// The folder plugin is only read, not locked.
				IConfigPlugin indexFolderConfigPlugin = configManager.getConfigPlugin(CFG_PLUGIN_CM_INDEXES_INDEX_FOLDERS);
	
				// keep only references to index folders which still exist
				StringTokenizer tokenizer = new StringTokenizer(oldRefs, ", ");
				StringBuffer newRefs = new StringBuffer();
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if (indexFolderConfigPlugin.getConfigurable(token) != null) {
						if (newRefs.length() == 0)
							newRefs = new StringBuffer(token);
						else 
							newRefs.append(",").append(token);
					}
				}
				indexConfigurable.setPropertyValue("indexfolders", newRefs.toString());
				indexConfigPlugin.replaceConfigurable(indexConfigurable);
			}
		} finally {
			if (indexConfigPlugin != null) {
				try {
					indexConfigPlugin.unlock();
				} catch (LockConfigException e) {
					throw new WcmException(e);
				}
			}
		}
	}

	/**
	 * Returns 0 when the attribute is unset and -10 when no configurable exists for the index id,
	 * so callers can tell these cases apart. A non-numeric value surfaces as a ResourceException.
	 * The lock is taken even though nothing is written.
	 */
	public synchronized int getNumberOfCrawler(RID indexRid) throws WcmException {
		IConfigPlugin indexConfigPlugin = null;
		int returnVal = 0;

		try {
			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);

			indexConfigPlugin = configManager.getAndLockConfigPlugin(
				CFG_PLUGIN_CM_INDEXES, 
				CONFIG_LOCK_TIMEOUT, 
				CONFIG_WAIT_TIMEOUT);

			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());

			if (indexConfigurable != null) {
				String numString = indexConfigurable.getPropertyValue(NUM_RUNNING_CRAWLER_ATT);
				if (numString != null) {
					returnVal = Integer.parseInt(numString);
				} 
			} else {
				returnVal = -10;
			}

		} catch (ConfigException configEx) {
			throw new ResourceException(configEx);
		} catch (Exception e) {
			throw new ResourceException(e);
		} finally {
			if (indexConfigPlugin != null) {
				try {
					indexConfigPlugin.unlock();
				} catch (LockConfigException e) {
					throw new WcmException(e);
				}
			}
		}
		return returnVal;
	}

	/**
	 * Decrements the stored count and returns the new value, so "3" becomes 2. An unset attribute
	 * stores and returns -1. There is no lower bound, so "0" becomes -1. When no configurable
	 * exists, nothing is stored and -1 is returned.
	 */
	public synchronized int reduceNumberOfCrawler() throws WcmException {
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".reduceNumberOfCrawler()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		
		int newNum = -1;
		IConfigPlugin indexConfigPlugin = null;

		try {
			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);

			indexConfigPlugin = configManager.getAndLockConfigPlugin(
				CFG_PLUGIN_CM_INDEXES, 
				CONFIG_LOCK_TIMEOUT, 
				CONFIG_WAIT_TIMEOUT);

			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());

			if (indexConfigurable != null) {
				String number = indexConfigurable.getPropertyValue(NUM_RUNNING_CRAWLER_ATT);
				if (number != null) {
					newNum = (new Integer(number)).intValue() - 1;
				} else {
					newNum = -1;
				}
				indexConfigurable.setPropertyValue(NUM_RUNNING_CRAWLER_ATT, Integer.toString(newNum));
				indexConfigPlugin.replaceConfigurable(indexConfigurable);
			}
		} catch (ConfigException configEx) {
			throw new ResourceException(configEx);
		} catch (Exception e) {
			throw new ResourceException(e);
		} finally {
			if (indexConfigPlugin != null) {
				try {
					indexConfigPlugin.unlock();
				} catch (LockConfigException e) {
					throw new WcmException(e);
				}
			}
		}
		return newNum;
	}

	/**
	 * Read without the plugin lock, unlike the setters. A missing configurable gives NO_INDEX, an
	 * unset attribute gives FREE, and an unrecognised stored string gives null.
	 */
	public synchronized IndexingState getIndexingState() throws ResourceException, WcmException {
		IConfigPlugin indexConfigPlugin = null;
		IndexingState state = null;
		
		try {
			IConfigManager configManager = ConfigHelper.getConfigManager(CFG_SERVICE_USER);
			indexConfigPlugin = configManager.getConfigPlugin(CFG_PLUGIN_CM_INDEXES);

			IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());

			if (indexConfigurable != null) {
				String stateString = indexConfigurable.getPropertyValue(INDEXING_STATE_ATT);
				if (stateString != null) {
					state = IndexingState.fromString(stateString);
				} else {
					state = IndexingState.FREE; // Initial state
				}
			} else {
				state = IndexingState.NO_INDEX;
			}
			
			return state;
		} catch (ConfigException configEx) {
			throw new ResourceException(configEx);
		} catch (Exception e) {
			throw new ResourceException(e);
		}

	}	
	
	public String getDetailsMonitorURL1() throws NotSupportedException{
		throw new NotSupportedException();
	}
	
	public String getDetailsMonitorURL2() throws NotSupportedException{
		throw new NotSupportedException();
	}
	
	public String getDetailsMonitorURL3() throws NotSupportedException{
		throw new NotSupportedException();
	}
	
	public String getDetailsMonitorPageURL() throws NotSupportedException{
		throw new NotSupportedException();
	}
  
	public String getDetailsMonitorPageText(Locale locale) throws NotSupportedException{
		throw new NotSupportedException();
	}
  
  public String[] getFrameSizes() throws NotSupportedException{
	  throw new NotSupportedException();
  }
  
  public ErrorState getErrorState(double errorThreshold, double warningThreshold, Locale locale) throws NotSupportedException{
  	throw new NotSupportedException();
  } 

  public RunningState getRunningState() throws WcmException {
  	throw new NotSupportedException();
  }
  
  public int getNumberOfSuccessfullyIndexedDocs() throws WcmException {
	throw new NotSupportedException();
  }
  
  public int getNumberOfDocumentsInQueue() throws WcmException {
  	throw new NotSupportedException();
  }
	  
  public int getNumberOfErrors() throws WcmException {
  	throw new NotSupportedException();
  }

  public int getNumberOfIndexErrors( RID startRid ) throws WcmException {
  	throw new NotSupportedException();
  }

  public IRidList getServiceErrorRids(int maxNumber) throws WcmException {
  	throw new NotSupportedException();
  }
  
  public long getActiveTime() throws WcmException{
	  throw new NotSupportedException();
  }

	public WhatToIndex getWhatToIndex() {
		return whatToIndex;
	}

	/**
	 * Unknown strings select NO_COLLECTIONS, and null throws NullPointerException.
	 */
	public void setWhatToIndex(String s) {
		whatToIndex = WhatToIndex.fromString(s);
	}
	
	public String getWhatToIndexString(){
		return whatToIndex.toString();
	}
	
	/**
	 * A ResourceException from as() is logged and treated as "not a variant".
	 */
	public static boolean isLogicalVariant(IResource res) {
		if (log.beDebug())
			log.debugT("AbstractIndex.isLogicalVariant: start");
		Object o = null;
		try {
			o = res.as(ILogicalVariantResource.class);
		} catch (ResourceException e) {
			log.errorT("AbstractIndex.isLogicalVariant(): " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
		}
		if (log.beDebug())
			log.debugT("AbstractIndex.isLogicalVariant: end");
		if (o == null)
			return false;
		else
			return true;
	}
	
	public static boolean isPhysicalVariant(IResource res) {
		if (log.beDebug())
			log.debugT("AbstractIndex.isPhysicalVariant: start");
		Object o = null;
		try {
			o = res.as(IPhysicalVariantResource.class);
		} catch (ResourceException e) {
			log.errorT("AbstractIndex.isPhysicalVariant(): " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
		}
		
		if (log.beDebug())
			log.debugT("AbstractIndex.isPhysicalVariant: start");

		if (o == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Resources below the system folder of their repository are never indexed. If reading the RID
	 * fails, the error is only logged and the WhatToIndex rule decides.
	 */
	public boolean typeShouldBeIndexed(IResource res){
		
		try {
			if ( isInSystemFolder( res.getRID()) ) {
				return false;
			}
		} catch (ResourceException e1) {
			log.errorT("AbstractIndex.typeShouldBeIndexed(): " + e1.getMessage() +  " - " + LoggingFormatter.extractCallstack(e1));
		}
		
		if(this.getWhatToIndex().equals(WhatToIndex.ALL)){
			return true;
		}else if(this.getWhatToIndex().equals(WhatToIndex.ONLY_COLLECTIONS)){
			if(res.isCollection()){
				return true;
			}else{
				return false;
			}
		}else{
			//indexing mode is NO_COLLECTIONS
			if(res.isCollection()){
				return false;
			}else{
				return true;
			}
		}
	}	
	
  	/**
  	 * These static names are built on first use without synchronisation. Concurrent first calls
  	 * may each build one, and the last assignment stays.
  	 */
  	public static PropertyName getDisplayNameAsStringPropName() throws ResourceException {
  		if ( displayNameAsStringPropName == null )
  			displayNameAsStringPropName = PropertyName.getPN("http://torberel.com/xmlns/cm", "displayname_as_string");
  		return displayNameAsStringPropName;
  	}

  	public static PropertyName getIndexFolderRidPropName() throws ResourceException {
  		if ( indexFolderPropName == null )
  			indexFolderPropName = PropertyName.getPN("http://torberel.com/xmlns/cm", "index_folder_rid");
  		return indexFolderPropName;
  	}
  	
  	public static PropertyName getDocumentFeaturesPropName() throws ResourceException {
  		if ( indexFeaturesPropName == null )
  			indexFeaturesPropName = PropertyName.getPN("http://torberel.com/xmlns/cm", "Indexfeatures");
  		return indexFeaturesPropName;
  	}

  	public static PropertyName getLogicalOrPhysicalPropName() throws ResourceException {
  		if ( logicalOrPhysicalPropName == null )
  			logicalOrPhysicalPropName = PropertyName.getPN("http://torberel.com/xmlns/cm", "logicalOrPhysical");
  		return logicalOrPhysicalPropName;
  	}
  	
  	public static PropertyName getIndexOnlyPropertiesPropName() throws ResourceException {
  		if ( indexOnlyPropertiesPropName == null )
  			indexOnlyPropertiesPropName = PropertyName.getPN("http://torberel.com/xmlns/cm", "indexOnlyProperties");
  		return indexOnlyPropertiesPropName;
  	}

	public void suspendAll() throws WcmException {
		throw new NotSupportedException();
	}
	
	public void resumeAll() throws WcmException {
		throw new NotSupportedException();
	}
	
	public void stopAll() throws WcmException {
		throw new NotSupportedException();
	}

	public void restartAll() throws WcmException {
		throw new NotSupportedException();
	}


	/**
	 * Order matters. The cm names displayname_as_string and index_folder_rid return true before
	 * any type check, whatever their type. Date, Time, Timestamp and Integer then return false
	 * even when tagged IndexAsString. After that, tagged names and String names with allowed
	 * values return true, and everything else returns false.
	 */
	public static boolean indexStringAttributeAsString( IMetaName metaName ){
		
		// check wether displayname is a modelled property and index as normal document attribute 
		try{
			IPropertyName pName = getDisplayNameAsStringPropName();
			String name = metaName.getName();
			if ( name != null &&
				 name.equals( pName.getName() ) ){
					String namespace = metaName.getNamespace();
					if ( namespace != null &&
						namespace.equals( pName.getNamespace() ) )
						return true;
			}
			pName = getIndexFolderRidPropName();
			if ( name != null &&
					 name.equals( pName.getName() ) ){
						String namespace = metaName.getNamespace();
						if ( namespace != null &&
							namespace.equals( pName.getNamespace() ) )
							return true;
				}
		}catch ( com.torberel.wcm.repository.ResourceException e ){
			// If either property name cannot be built, only the special name checks are skipped;
			// the type checks still run.
			log.errorT("AbstractIndex.indexStringAttributeAsString: " + LoggingFormatter.extractCallstack(e));
		}
				
		// non-string attributes ( these will be handled directly in case of JKS )
		if ( metaName.getType().equals( "Date" ) ||
			 metaName.getType().equals( "Time" ) ||
			 metaName.getType().equals( "Timestamp" ) ||
			 metaName.getType().equals( "Integer" ) )
			
			return false;
		
		// otherwise only attributes which are defined with the specifiacation index as string (JKS) or free configurable text attribute mapping ( f-search ) or attributes with predefined values (e.g booleans) are indexed as string, otherwise search
		String[] metaTags = metaName.getAdditionalMetaTags();
		List metaTagList = null;
		if ( metaTags != null )
			metaTagList = Arrays.asList( metaTags );
		
		if ( metaTagList != null && metaTagList.contains( AbstractIndex.INDEX_STRING_AS_STRING  ) )
			return true;
		
		if ( metaName.getType().equals( "String" ) && metaName.hasAllowedValues() == true )
			return true;
		
		return false;
	}
	
	/*
	 * checks if indexing of internal links  is activated in the index properties
	 */
	public boolean indexInternalLinks(){
		
		// Computed once per instance, and only the exact value "true" enables it. If getProperties
		// fails and returns null, FALSE is cached, and setProperties does not reset the cache.
		if ( indexInternalLinks == null ){
			Properties props = getProperties();
			if ( props == null )
				indexInternalLinks = Boolean.FALSE;
			else{
				String help = ( String ) props.get( "IndexInternalLinks" );
				if ( help != null && help.equals( "true" ) )
					indexInternalLinks = Boolean.TRUE;
				else
					indexInternalLinks = Boolean.FALSE;
			}
		}
	
		return indexInternalLinks.booleanValue();
	}
	
	public boolean flush( RID rid, int counter ) throws WcmException {
		throw new NotSupportedException("AbstractIndex.flush");
	}
	
	/**
	 * Returns at once; flush errors are logged on the new thread and never reach the caller.
	 */
	public void flushAsync( RID rid, int counter ) throws WcmException {	
		
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".flushAsync(RID, int)" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		
		Flusher flusher = new Flusher( this, rid, counter );
		Thread thread = new Thread(flusher);
		thread.start();
	}	
	
	public void flush( ) throws WcmException {
		throw new NotSupportedException("AbstractIndex.flush");
	}
	
	public void flushAsync( ) throws WcmException {
				
		try{
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}catch ( ReadOnlyException roe ) {
			
			if (log.beInfo()) {
				log.infoT(AbstractIndex.class + ".flushAsync()" + " - Read only mode is active");
			}
			
			throw new com.torberel.wcm.readonly.WcmReadOnlyException( "Read Only Mode Activated", roe );
		}
		
		Flusher flusher = new Flusher( this );
		Thread thread = new Thread(flusher);
		thread.start();
	}	
	
	private class Flusher implements Runnable{
		private AbstractIndex flushIndex = null;
		private RID flushRid = null;
		private int flushCounter = 0;
			
		public Flusher( AbstractIndex index, RID rid, int counter ){
			flushIndex = index;
			flushRid = rid;
			flushCounter = counter;
		}
		public Flusher( AbstractIndex index ){
			flushIndex = index;
		}
		
		/**
		 * A null flushRid selects flush() over flush(RID, int). Both throw NotSupportedException
		 * in this class, and that is only logged.
		 */
		public void run(){
			
			try{
				ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
				
				if ( flushRid == null ){
					flushIndex.flush();
				}else{
					flushIndex.flush( flushRid, flushCounter);
				}
			}catch ( ReadOnlyException e ) {
				if (log.beInfo()) {
					log.infoT(AbstractIndex.class + ".Flusher.run(): Read only mode is activated.");
				}

			}catch( Exception e ){
				log.errorT("AbstractIndex.Flusher: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
			}
				
		}
	}
	
	/**
	 * A prefix test against the system folder under the RID's own root, so the folder itself and
	 * everything below it count.
	 */
	public static boolean isInSystemFolder( RID currRid ){
		
		RID helpRid = currRid.root().add(SYSTEM_FOLDER);
		
		if ( currRid.toString().startsWith(helpRid.toString()) )
			return true;
		
		return false;
	}

	/**
	 * Maps each non-empty hiddenIndexOnServer value to the id of the index that declares it. If
	 * two indexes declare the same value, the one iterated later wins.
	 */
	public static Map getHiddenIndexIds() throws ResourceException {
		IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
                  "IndexmanagementService");
		List indexes = indexService.getIndexes();
		Map hiddenIndexes = new HashMap(); // Key = hiddenIndex, Value = Index

		Iterator indexIt = indexes.iterator();
		while (indexIt.hasNext()) {
			IIndex index = (IIndex) indexIt.next();
			Properties props = index.getProperties();
			if (props != null) {
				String hiddenIndex = props.getProperty("hiddenIndexOnServer");
				if (hiddenIndex != null && hiddenIndex.length() >0) {
					hiddenIndexes.put(hiddenIndex, index.getIndexId());
				}
			}
		}
		return hiddenIndexes ;
	}

	/**
	 * Read fresh on every call, unlike indexInternalLinks; only the exact value "true" counts.
	 */
	public boolean indexContentOfExternalLinks(){
		Properties props = getProperties();
		if ( props == null )
			return false;
	
		String prop = props.getProperty("indexContentOfExternalLink");
		if ( prop != null && prop.equals("true") )
			return true;
		
		return false;
	}

	public IPropertyMap getPropertiesForHiddenResource( RID rid )throws WcmException{
		throw new NotSupportedException("AbstractIndex.getPropertiesForHiddenResource not supported");
	}

	public IContent getContent( RID rid ) throws WcmException {
		throw new NotSupportedException("AbstractIndex.getContent not supported");
	}

	public Collection getOriginalContent( IRidList ridList ) throws WcmException {
		throw new NotSupportedException("AbstractIndex.getOriginalContent not supported");
	}

	public int getNumberOfIndexedDocuments( IIndexFolder indexFolder, IResourceContext context ) throws NotSupportedException {
		throw new NotSupportedException("AbstractIndex.getNumberOfIndexedDocuments");
	}
	
	/**
	 * For index id "docs", this gives /indexmanagement/xxx_sap_hidden_index_area/docs.
	 */
	public RID getHiddenIndexAreaStartRid(){
		RID rid=RID.getRID("/indexmanagement/xxx_sap_hidden_index_area");
		rid = rid.add(getIndexId());
		return rid;
	}
	
	/**
	 * The hiddenIndexSecurity class needs a public constructor taking AbstractIndex and must be a
	 * DefaultIMSecurityManager. On failure a ResourceException is thrown and the field stays null,
	 * so the next call tries again.
	 */
	public DefaultIMSecurityManager getSecManager()	throws ResourceException {
		if(secManager == null){
			Properties props = getProperties();
			String classAsString = null;
			if(props != null)
				classAsString = (String)props.get("hiddenIndexSecurity");
			
			if(classAsString == null || classAsString.length() == 0){
				secManager = new DefaultIMSecurityManager(this);
			}else{
				IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
		                  "IndexmanagementService");
				Class secClass = indexService.getClass(classAsString);
				
				try{
					Constructor cons = secClass.getConstructor(new Class[]{AbstractIndex.class});
					secManager = (DefaultIMSecurityManager)cons.newInstance(new Object[]{this});
				}catch(Exception e){
					log.errorT("AbstractIndex.getSecManager: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
					throw new ResourceException("Specifiaction of security manager is not valid");
				}catch(LinkageError le){
					log.errorT("AbstractIndex.getSecManager: " + le.getMessage() +  " - " + LoggingFormatter.extractCallstack(le));
					throw new ResourceException("Specifiaction of security manager is not valid");
					}
			}
		}
		return secManager;
	}
	
	/**
	 * Uses the same loading scheme as getSecManager, but failures are only logged and
	 * DefaultQueryExtender is used instead, so this method never returns null.
	 */
	public DefaultQueryExtender getQueryExtender() throws ResourceException{
		if(queryExtender == null){
			String classAsString = null;
			Properties props = getProperties();
			if(props != null){
				classAsString = (String)props.get("queryExtender");
			}
			
			if(classAsString == null || classAsString.length() == 0){
				queryExtender = new DefaultQueryExtender(this);
			}else{
				IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService(
		                  "IndexmanagementService");
				Class secClass = indexService.getClass(classAsString);
				
				try{
					Constructor cons = secClass.getConstructor(new Class[]{AbstractIndex.class});
					queryExtender = (DefaultQueryExtender)cons.newInstance(new Object[]{this});
				}catch(Exception e){
					log.errorT("AbstractIndex.getQueryExtender: " + e.getMessage() +  " - " + LoggingFormatter.extractCallstack(e));
				}catch(LinkageError le){
					log.errorT("AbstractIndex.getQueryExtender: " + le.getMessage() +  " - " + LoggingFormatter.extractCallstack(le));
				}
			}
		}
		if(queryExtender == null){
			queryExtender = new DefaultQueryExtender(this);
		}
		return queryExtender;
	}
	
	public void setQueryExtender(DefaultQueryExtender extender){
		queryExtender = extender;
	}
	
	public Collection getHighlightedContent( ISearchResultList searchResults, IQueryEntryList queryList ) throws WcmException {
		throw new NotSupportedException("AbstractIndex.getHighlightedContent is not implemented");
	}
	
	public Collection getHighlightedContent( ISearchResultList searchResults, IQueryEntryList queryList, boolean anchorlinks ) throws WcmException {
		throw new NotSupportedException("AbstractIndex.getHighlightedContent is not implemented");
	}
	
	public boolean onlyVirtualDatasources(){
		return false;
	}
	
	/**
	 * The classProperties value is a "/"-separated list of meta name ids, so "a/b/c" yields three
	 * names. Parsing stops at the first empty segment: "/a" yields none and "a//b" yields only a.
	 * Any failure while resolving an id fails the whole call with a ResourceException and caches
	 * nothing. The result is cached only when nothing was cached before.
	 */
	public HashSet getClassProperties() throws ResourceException{
		
		if(classProperties != null){
			return classProperties;
		}
		try{
			HashSet newHashSet = new HashSet();
			String classPropString = null;
			Properties props = getProperties();
			if(props != null){
				classPropString = (String)props.get("classProperties");
			}
			
			if(classPropString != null && classPropString.length() > 0){
				IPropertyConfigurationService metaService = (IPropertyConfigurationService) ResourceFactory.getInstance().getServiceFactory().getService(
				"PropertyConfigurationService");
				IMetaModel metaModel = metaService.getMetaModel();
				List propStrings = new ArrayList();
				// split the "/"-separated list of meta name ids
				boolean test = true;
				while(test){
					int index = classPropString.indexOf("/");
					if(index == 0){
						test = false;
					}else if(index > 0){
						propStrings.add(classPropString.substring(0,index));
						classPropString = classPropString.substring(index + 1);
					}else{
						if(classPropString.length() > 0){
							propStrings.add(classPropString);
						}
						test = false;
					}
				}			
				
				Iterator it = propStrings.iterator();
				while(it.hasNext()){
					String identifier = (String)it.next();
					IMetaName metaName = metaModel.searchById(identifier);
					newHashSet.add(new PropertyName(metaName.getNamespace(),metaName.getName()));
				}
			}
			
			if(classProperties == null){
				classProperties = newHashSet;
			}
			return newHashSet;
		}catch(Exception e){
			log.errorT("AbstractIndex.getClassProperties - " + LoggingFormatter.extractCallstack(e));
			throw new ResourceException(e);
		}
		
	}
	
	public void setClassProperties( HashSet set ){
		classProperties = set;
	}
	
	public List getSimilarClasses( IPropertyName propName, String value, int maxResults ) throws WcmException{
		throw new NotSupportedException();
	}
	
	public void changeIndexedDocumentProperties(RID rid, IPropertyMap addProperties, IPropertyMap deleteProperties,
			IPropertyNameList deleteValues, IProperty testProperty) throws WcmException {
		throw new NotSupportedException();
	}
	
	public void changeIndexedDocumentProperties( RID rid, IPropertyMap addProperties, IPropertyMap deleteProperties,
			IPropertyNameList deleteValues, boolean testQueue ) throws WcmException {
		throw new NotSupportedException();
	}

	public List changeIndexedDocumentProperties( RID rid, IPropertyMap addProperties, IPropertyMap deleteProperties,
			IPropertyMap defineProperties ) throws NotSupportedException{
		throw new NotSupportedException();
	}
	
	public void deindex( IQueryEntryList query ) throws WcmException {
		throw new NotSupportedException();
	}
}
