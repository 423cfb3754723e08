/*
 * Holds only constants for the index management code: strings used as keys and setting names, date
 * and time patterns, folder paths, element and attribute names for virtual taxonomy definitions,
 * comparison operators and profiler paths, plus one char marker. Every field of an interface is
 * implicitly public, static and final, and each initializer here is a constant expression. Code
 * that uses these values therefore sees a changed value only after it is rebuilt. Several values
 * repeat parts of others as separate literals instead of referencing them, so related constants
 * have to be edited together.
 */
package com.torberel.wcm.service.indexmanagement;

/**
 * A class that implements this interface can use every constant by its simple name; the explicit
 * public static final modifiers only repeat what the language already implies.
 */
public interface IWcmIndexConst
{

	/**
	 * SimpleDateFormat pattern: yyyy is the year, MM the month (lower-case mm would be minutes)
	 * and HH the hour from 0 to 23, so there is no AM/PM field.
	 */
	static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Ends in a space so that TIME_PREFIX + "14:07:09" parses under TIMESTAMP_FORMAT. The time of
	 * day then lands on the epoch's first day as read in the formatter's time zone, and getTime()
	 * returns 50829000 ms only when that zone is UTC.
	 */
	static final String TIME_PREFIX = "1970-01-01 ";
	/**
	 * Uses the same letters as the time part of TIMESTAMP_FORMAT, so a value formatted with it can
	 * be joined to TIME_PREFIX unchanged.
	 */
	static final String TIME_FORMAT = "HH:mm:ss";

	static final String SERVICE_TYPE_SEARCH = "search";
	static final String SERVICE_TYPE_CLASSIFICATION = "classification";
	static final String FEDERATED_SEARCH_INSTANCE = "federatedSearchInstance";
	static final String PROP_ID_RANK_VALUE = "rnd:rankvalue";

	/**
	 * The three INDEX_STRING_PROPERTY_AS_ constants that follow add a suffix to this name and hold
	 * upper-case values; String.equals is case sensitive, so "string" would not match
	 * INDEX_STRING_PROPERTY_AS_STRING.
	 */
	static final String INDEX_STRING_PROPERTY_AS = "IndexStringPropertyAs";
	static final String INDEX_STRING_PROPERTY_AS_STRING = "STRING";
	static final String INDEX_STRING_PROPERTY_AS_TEXT = "TEXT";
	static final String INDEX_STRING_PROPERTY_AS_NONE = "NONE";

	/**
	 * Equals "/" followed by the value of TAXONOMIES, but as its own literal, so renaming one does
	 * not rename the other.
	 */
	static final String TAXONOMIES_FOLDER_WITH_SLASH = "/taxonomies";
	static final String TAXONOMIES = "taxonomies";

	/**
	 * Both operands are literals, so the concatenation is folded into a single constant string and
	 * the field stays a compile-time constant.
	 */
	public static final String IM_NS = "http://torberel.com/xmlns/cm" + "_idexmanagement";
	public static final String SCHEDULER_TASK_ID = "IndexServiceTaskQueueReader";

	public static final String DISPLAY_NAME_AS_STRING_PROP_NAME = "displayname_as_string";
	public static final String INDEX_FOLDER_RID_PROP_NAME = "index_folder_rid";
	public static final String INDEX_ID_PROP_NAME = "indexIdForIndexing";
	public static final String INDEX_TIME = "indextime";
	public static final String LOGICAL_OR_PHYSICAL_RESOURCE = "logicalOrPhysical";
	public static final String LOGICAL = "logical";
	public static final String PHYSICAL = "physical";
	public static final String INDEX_LOJO = "indexLojo";
	public static final String INDEX_ONLY_PROPERTIES = "indexOnlyProperties";
	/**
	 * INDEX_ONLY_PROPERTIES begins with this value, so a startsWith test for it also accepts that
	 * key; only equals tells the two apart.
	 */
	public static final String INDEX_ONLY = "indexOnly";
	public static final String CLASSIFY_ONLY = "classifyOnly";
	public static final String INDEX_AND_CLASSIFY_ONLY = "indexAndClassifyOnly";
	public static final String ATTRIBUTE_SET_ON_DEFAULT = "attribute_set_on_default";
    
	public static final String TREX_SEARCH_INDEX = "trexSearch";
	/**
	 * Begins with the value of TREX_SEARCH_INDEX, so startsWith(TREX_SEARCH_INDEX) is true for
	 * both; only equals distinguishes these three index values.
	 */
	public static final String TREX_SEARCH_AND_CLASSIFICATION_INDEX = "trexSearchAndClassification";
	public static final String TREX_CLASSIFICATION_INDEX = "trexClassification";

	public static final String HIDDEN_INDEX_ON_SERVER = "hiddenIndexOnServer";
	public static final String HIDDEN_INDEX_SECURITY = "hiddenIndexSecurity";

	public static final String QUERY_EXTENDER = "queryExtender";
	public static final String DISABLE_QUERY_EXTENDER = "disQExtender";
     
	public static final String INDEX_CONTENT_OF_EXT_LINK = "indexContentOfExternalLink";
	public static final String INDEX_INTERNAL_LINKS = "IndexInternalLinks";
	
	
    public static final String INDEX_SEARCH_GROUP = "indexSearchGroup";
	public static final String DISABLE_INT_SORTING = "disableIntSort";

	public static final String INDEXMANAGEMENT_WITH_SLASH = "/indexmanagement";  
	/**
	 * Consists of the INDEXMANAGEMENT_WITH_SLASH value plus one more path segment, written out
	 * again, so both must change together.
	 */
	public static final String HIDDEN_INDEX_AREA = "/indexmanagement/xxx_sap_hidden_index_area";  
	public static final String SLASH_REPLACER = "xxx_slash_replacer";  
	public static final String SHOW_WITHOUT_DATASOURCE = "showWithoutDatasource";
	public static final String QUEUE_FLUSH_TIME = "queueFlushTime";
	
	public static final String INDEX_ROLE_PROPNAME = "indexRole";
	public static final String INDEX_GROUP_PROPNAME = "indexGroup";
	public static final String INDEX_USER_PROPNAME = "indexUser";
	public static final String INDEX_HAS_ACL_PROPNAME = "indexHasAcl";
	public static final String INDEX_PRINCIPAL_TYPE_PROPNAME = "indexPrincipalType";
	   	
	public static final String TAXONOMY_CLASS = "taxonomyClass";
	public static final String FAST_TAX_NAV = "fastTaxonomyNavigation";
	public static final String FAST_TAX_DELAY = "fastTaxonomyDelay";
	public static final String TAXONOMY_PATH = "taxonomyPath";
			
	public static final String FETCH_PROP_SET = "fetchPropSet";
	public static final String DISABLE_CONTENT_SNIPPETS = "disContSnippets";
	public static final String DISABLE_DID_YOU_MEAN = "disDidYouMean";
	
	
	public static final String VIRTUAL_DATA_SOURCES = "virtualDataSources";
	
	
	// property for different language versions of a folder
	public static final String LANGUAGE_PROP = "langPropId";
	public static final String CONTENT_URL_PROP = "contentUrlProp";
	
	// parameters for incremental update
	public static final String INC_UPDATE_WITH_CHECK = "incUpdateWithCheck";
	public static final String INC_UPDATE_TIME_DIF = "incUpdateTimeDif";
	public static final String INC_UPDATE_MAX_NUM_REPORTED = "incUpdateMaxReported";
	public static final String INC_UPDATE_MAX_RUNS = "incUpdateMaxRuns";
	public static final String INC_UPDATE_CENTRAL_LOG = "incUpdateCentralLog";
    public static final String INC_UPDATE_CENTRAL_LOG_TIMEOUT = "incUpdateCentralTimeout";
    public static final String AUTO_CREATE_LANGUAGE_INDEXE = "autoCreateLangIndex";
    
    public static final String EXTRACT_FEATURES = "extractFeatures";
    public static final String INDEX_FEATURES_PROP_NAME = "Indexfeatures";
    public static final String INDEX_USER_NAMES = "indexUserNames";
    /**
     * Appended to a name it yields the derived form: for example "author" +
     * INDEX_USER_NAMES_PROPERTY_SUFFIX gives "author_forIndex".
     */
    public static final String INDEX_USER_NAMES_PROPERTY_SUFFIX = "_forIndex";
    
    public static final String INDEX_AS_UPPER_CASE = "indexAsUpperCase";
    public static final String INDEX_AS_LOWER_CASE = "indexAsLowerCase";
    
    public static final String CLASS_PROPERTIES = "classProperties";
    
    // parameters for virtual taxonomy
    public static final String VIRTUAL_TAXONOMIES = "Virtual_Taxonomies";
    /**
     * Three characters long, so s.substring(DT_PREFIX.length()) strips it and "dt=abc" gives
     * "abc". startsWith is case sensitive, so "DT=abc" would not match.
     */
    public static final String DT_PREFIX = "dt=";
    public static final String VIR_TAX_XML = "virTaxXml";
    /**
     * A char, not a String: U+FFFD, the Unicode replacement character. Joined to a String it adds
     * one character, but added to a number or another char it is promoted to the int 65533.
     */
    public static final char SPECIAL_MARKER = '\ufffd';
    public static final String NUMBER_OF_DOCS = "numberOfDocs";
    public static final String NUMBER_OF_DOC_STARS = "numberOfDocStars";
    public static final String VIR_TAX_SORT_STRING  = "virtualTaxSortString";

    public static final String VIR_INDEXES = "virIndexes";
    public static final String VIR_ATTR_NAMES = "virAttrNames";
    public static final String VIR_QUERY_NAMES_PREFIX = "virQueryNamesPrefix";
    public static final String VIR_QUERY_RIDS_PREFIX = "virQueryRidsPrefix";
    public static final String VIR_QUERY_DEFINITION_NAMES = "virQueryDefinitionNames";
    public static final String VIR_LINK_PREFIX = "virLinkPrefixXy19";
    public static final String VIR_ATTR_DISPLAY_NAME = "virAttrDisplayName";
    public static final String VIR_ADDITIONAL_SEARCH_QUERY = "virAdditionalSearchQuery";
    public static final String VIR_ATTR_TYPES = "virAttrTypes";
    public static final String VIR_SHOW_DOCUMENTS = "virShowDocuments";
    public static final String VIR_USE_ATTR_LABEL = "virXXXUseAttrLabel";
    public static final String VIR_TYPE_GUIDED_NAV = "guidedNav";
    /**
     * Both VIR_ALL_VALUES_SEP_ constants begin with this text, so a prefix match on it also
     * catches them.
     */
    public static final String VIR_ALL_VALUES = "allValues";
    public static final String VIR_PROPOSE_RANGES = "proposeRanges";
    public static final String VIR_USE_SEPARATOR = "useSeparator";
    public static final String VIR_USE_DEEP_SEPARATOR = "useDeepSeparator";
    public static final String VIR_USE_DEEPEST_SEPARATOR = "useDeepestSeparator";
    public static final String VIR_TYPE_POSITION_LIST = "typePositionList";
    
    /**
     * Only three characters long, and many other values here such as virAttrName, virAttrValue and
     * virAnd start with it, so startsWith(VIR_RID_PREFIX) accepts those too.
     */
    public static final String VIR_RID_PREFIX = "vir";
    public static final String VIR_ATTR_NAME = "virAttrName";
    public static final String VIR_ATTR_OPERATOR = "virAttrOperator";
    public static final String VIR_ATTR_VALUE = "virAttrValue";
    /**
     * VIR_LESS_OR_EQUAL starts with VIR_LESS and ends with VIR_EQUAL, so when matching an operator
     * at the start of text the two-character forms must be tried first. Testing "<" first reads
     * "<=5" as "<" with operand "=5".
     */
    public static final String VIR_GREATER_OR_EQUAL = ">=";
    public static final String VIR_LESS_OR_EQUAL = "<=";
    public static final String VIR_LESS = "<";
    public static final String VIR_EQUAL = "=";
    public static final String VIR_AND = "virAnd";
    
    public static final String VIR_DEFINITIONS = "VIR_DEFINITIONS";
    public static final String VIR_PLAN = "VIR_PLAN";
    public static final String VIR_START = "VIR_START";
    public static final String VIR_NODE = "VIR_NODE";
    public static final String VIR_SUCC = "VIR_SUCC";
    public static final String VIR_NAME = "name";
    public static final String VIR_TYPE = "type";
    
    public static final String VIR_INDEX = "VIR_INDEX";
    public static final String VIR_ATTR = "VIR_ATTR";
    public static final String VIR_NAMESPACE = "namespace";
    public static final String VIR_VALUE = "value";
    
    public static final String VIR_MAX_NUM_OF_FOLDER_DOCS = "maxNumOfFolderDocs";
    public static final String VIR_GUIDED_NAV_STRATEGY = "guidedNavStrategy";
    public static final String VIR_FULL_ATTRIBUTE_EXP = "fullAttributeExpansion";
    public static final String VIR_USE_PLAN = "usePlan";
    public static final String VIR_DEFINE_QUERIES = "defineQueries";
    public static final String VIR_QUERY_RID = "VIR_QUERY_RID";
    public static final String VIR_RID = "rid";
    public static final String VIR_QUERY = "VIR_QUERY";
    
    public static final String VIR_DOC_SEPARATION_NUMBER = "docSeparationNumber";
    public static final String VIR_DISPLAY_NAME = "displayName";
    public static final String VIR_DISTRIBUTION_ALGM = "distributionAlgm";
    public static final String VIR_OPTIMAL_RANGE_NUMBER = "optimalRangeNumber";
    public static final String VIR_SEPARATION_FOLDER_NAME = "separationFolderName";
    public static final String VIR_SEPARATOR = "separator";
    public static final String VIR_NO_INTERMEDIATE_FOLDER = "noIntermediateFolder";
    public static final String VIR_FIXED_ORDER_LEVELS = "fixedOrderLevels";
    
    public static final String VIR_USE_ALWAYS_IF_SELECTED = "useAlwaysIfSelected";
    public static final String VIR_DISPLAY_NAME_FOR_USE_ALWAYS = "displayNameForUseAlways";
    
    public static final String VIR_WORK_IN_QBT = "workInQBT";
    public static final String VIR_COMPUTE_FEATURES = "computeFeatures";
    public static final String VIR_NUMBER_OF_FEATURES = "numberOfFeatures";
    public static final String VIR_NUMBER_OF_FEATURE_DOCUMENTS = "numberOfFeatureDocuments";
    public static final String VIR_DISPLAY_NAME_SUFFIX = "displayNameSuffix";
    public static final String VIR_RANGE_DEFINITION = "rangeDefinition";
    public static final String VIR_LEVEL = "level";
    public static final String VIR_NODE_NAME = "nodeName";
    public static final String VIR_SORT_STRING = "sortString";
    
    public static final String VIR_ALL_VALUES_SEP_NUM = "allValuesSeparationNumber";
    public static final String VIR_ALL_VALUES_SEP_MAX_NUM = "allValuesSeparationMaxNumber";
    
    // Parameter for prefetch all values and their numbers
    public static final String VIR_PREFETCH_ALL_VALUES= "virPrefetchAllValues";
               
    // Profiler paths for search
    public static final String PROFILER_PATH_SEARCH = "/KM/SEARCH";
    /**
     * This and PROFILER_PATH_SEARCH_RESOURCE are PROFILER_PATH_SEARCH plus one segment, repeated
     * as literals, so a changed parent path must be copied into both.
     */
    public static final String PROFILER_PATH_SEARCH_TREX = "/KM/SEARCH/TREX"; 
    public static final String PROFILER_PATH_SEARCH_RESOURCE = "/KM/SEARCH/RESOURCE";
}
