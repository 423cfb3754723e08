/*
 * Holds shared constants for a content-management layer: namespaced keys, resource property names,
 * repository service names, servlet parameter names and values, resource type identifiers and
 * content-link prefixes. No logic runs here; other code reads these values. Several keys are built
 * from one base namespace and a separator, so they change together. Every String and int value is
 * a compile-time constant that Java copies into the classes using it, so edits take effect only
 * after those classes are recompiled; the CellHAlign field is the exception.
 */
package com.torberel.wcm;

import com.torberel.htmlb.enums.CellHAlign;

/**
 * Every field in an interface is implicitly public, static and final, so the explicit modifiers
 * change nothing. A class implementing it can use the constants without qualification, and the two
 * nested interfaces group resource type identifiers under their own names.
 */
public interface IWcmConst {

	//**************** Namespaces ****************
	//**********************************************
	public static final String SAP_WCM_NAMESPACE = "http://torberel.com/xmlns/cm";
	/**
	 * This slash is placed between the base namespace and a suffix to form the keys below.
	 * Changing it alters every derived key at once, including the rendering and edit namespaces.
	 */
	public static final String NAMESPACE_SEPARATOR = "/";
	/**
	 * The key is the base namespace, then the separator, then "resourcecontext". All the parts are
	 * constant strings, so the result is itself a constant.
	 */
	public static final String RESOURCE_CONTEXT = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "resourcecontext";
	/**
	 * This follows the same pattern and ends in "httpservletrequest". The key holds the full
	 * namespaced string, not just the short suffix.
	 */
	public static final String HTTP_SERVLET_REQUEST = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "httpservletrequest";
	public static final String PRIMARY_LOCALE = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "primarylocale";
	public static final String REQUEST_URI = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "requesturi";
	/**
	 * This key ends in "externalparameters" and, like the other derived keys, has no trailing
	 * separator.
	 */
	public static final String EXTERNAL_PARAMETERS = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "externalparameters";
	
	// namespace for the access statistics repository
	public static final String SAP_WCM_NAMESPACE_ACCSTAT = "http://torberel.com/xmlns/cm/acc_stat";

	// namespace for collaboration repositories
	public static final String SAP_WCM_NAMESPACE_COLLABORATION = "http://torberel.com/xmlns/cm/collaboration";
	
	// namespace for documents and folders structure for rooms and types
	public static final String SAP_NAMESPACE_ROOMSTRUCTURE = "http://sap.com/xmlns/collaboration/rooms/structure";
	
	// property name of the consumer id
	public static final String PROPERTY_CONSUMER_ID = "consumer_id";

	// namespace for consumer specific rating in repositories
	public static final String SAP_WCM_NAMESPACE_RATING = "http://torberel.com/xmlns/cm/collaboration";
	
	// namespace for document rendering (displaying)
	public static final String SAP_WCM_NAMESPACE_RENDERING = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "rendering";
	
	// namespace for document editing (opening)
	public static final String SAP_WCM_NAMESPACE_EDIT = SAP_WCM_NAMESPACE + NAMESPACE_SEPARATOR + "edit";

	//********** separators and VirtualRoot *********
	public static final String VIRTUAL_ROOT_PREFIX = "/";


	//**************** Property-Names ****************
	//************************************************
	// system properties
	public static final String PROP_COLLECTION = "collection";
	/**
	 * The property names from here on are short lowercase words with no namespace. Lookups must
	 * use exactly this text, because these constants add no namespace themselves.
	 */
	public static final String PROP_LINKTYPE = "linktype";
	public static final String PROP_EXTENSION = "extension";
	public static final String PROP_HIDDEN = "hidden";
	public static final String PROP_READONLY = "readonly";
	/**
	 * The constant names and their values differ here: PROP_CREATIONDATE holds "created" and
	 * PROP_LASTMODIFIED holds "modified". Searching stored data for the constant name will
	 * therefore find nothing.
	 */
	public static final String PROP_CREATIONDATE = "created";
	public static final String PROP_LASTMODIFIED = "modified";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_DISPLAYNAME = "displayname";

	// further resource properties
	public static final String PROP_CREATEDBY = "createdby";
	/**
	 * Likewise, the value is "modifiedby", not "lastmodifiedby".
	 */
	public static final String PROP_LASTMODIFIEDBY = "modifiedby";
	public static final String PROP_EXTERNALLINK = "externallink";
	public static final String PROP_CONTENTTYPE = "contenttype";
	public static final String PROP_CONTENTLENGTH = "contentlength";
	public static final String PROP_ETAG = "etag";

	// special WebDAV properties
	public static final String PROP_VERSIONED = "versioned";
	public static final String PROP_ENHANCED_COLLECTION = "enhancedcollection";

	// additional properties in folder version
	public static final String PROP_CONTENT_LANGUAGE = "contentlanguage";
	/**
	 * This group uses hyphens, as in "embedded-links", unlike the plain words above, so a value
	 * can't be derived from its constant name by a simple rule.
	 */
	public static final String PROP_EMBEDDED_LINKS = "embedded-links";
	public static final String PROP_RESTRICTED_LINKS = "restricted-links";
	public static final String PROP_INDEX_CONTENT = "index-content";
	public static final String PROP_INDEXING_PROPERTIES = "indexing-properties";
	public static final String PROP_FOLLOW_LINKS = "follow-links";
	public static final String PROP_EMBEDDED_KEYWORDS = "embedded-keywords";
	// internal portal specific properties
	public static final String PROP_RESOURCE_TYPE = "resourcetype";
	/**
	 * This one is hyphenated like the folder properties above: the value is "is-system".
	 */
	public static final String PROP_IS_SYSTEM = "is-system";

	// framework properties
	public static final String PROP_ATTACHMENT = "attachment";
	/**
	 * This holds the same text as ATTACHMENT_SERVICE further down, so a plain string comparison
	 * can't tell the property name from the service name.
	 */
	public static final String PROP_RATING = "rating";
	/**
	 * The value "ratingvoteamount" is worded differently from the constant name, and the
	 * user-count variant on the next line is the same.
	 */
	public static final String PROP_RATING_AMOUNT_RATING = "ratingvoteamount";
	public static final String PROP_RATING_AMOUNT_USER = "ratinguseramount";
	public static final String PROP_RATING_USER = "ratinguser";
	/**
	 * The words are joined with no separators, giving "readbyme".
	 */
	public static final String PROP_READBYME = "readbyme";
	public static final String PROP_LASTREADDATE = "lastreaddate";

	// collaboration properties
	public static final String PROP_COMMENT_COUNT = "commentcount";
	public static final String PROP_FEEDBACK_COUNT = "feedbackcount";
	public static final String PROP_PERSNOTE_COUNT = "personalnotecount";
	public static final String PROP_DISCUSSION_COUNT = "discussioncount";
	/**
	 * This value uses underscores ("discussion_topic_count"), unlike the other counts in this
	 * group, which are single words.
	 */
	public static final String PROP_DISCUSSION_TOPICS_COUNT = "discussion_topic_count";	
	
	//special properties for the attachment and the log repository
	public static final String PROP_RANK_VALUE = "rankvalue";
	public static final String PROP_DOC_ABSTRACT = "documentabstract";

	// property for the content rendering
	public static final String PROP_CATEGORIES = "categories";
	/**
	 * The highlighted variant below uses an underscore in its value, "highlighted_contentlink",
	 * while this one is one word.
	 */
	public static final String PROP_CONTENTLINK = "contentlink";
	public static final String PROP_HIGHLIGHTED_CONTENTLINK = "highlighted_contentlink";
	
	//property used to tag a principal as an EP60 portal user 
	public static final String PROP_ADD_METATAG_NAME_EP60PRINCIPAL 	= "isEP60Principal";

	//******************************************************
	//
	// Service Repository
	//
	//******************************************************

	// Services available in Navigation
	public static final String PROPERTY_CONFIG_SERVICE = "PropertyConfigurationService";
	/**
	 * From here to the event log entry, each value ends in "RepositoryService". The X-prefixed
	 * subscription service is a separate name, not an alias of this one.
	 */
	public static final String SUBSCRIPTION_SERVICE = "SubscriptionRepositoryService";
	public static final String XSUBSCRIPTION_SERVICE = "XSubscriptionRepositoryService";
	public static final String TIMEBASED_PUBLISH_SERVICE = "TimebasedPublishRepositoryService";
	public static final String STATEMANAGEMENT_SERVICE = "StatemanagementRepositoryService";
	public static final String APP_PROPERTIES_SERVICE = "AppPropertiesRepositoryService";
	public static final String EVENTLOG_SERVICE = "EventLogRepositoryService";

	// Services available in Business Context
	public static final String DISCUSSION_SERVICE = "DiscussionRepositoryService";
	public static final String RATING_SERVICE = "RatingRepositoryService";
	public static final String COMMENT_SERVICE = "CommentRepositoryService";
	public static final String PERSONALNOTE_SERVICE = "PersonalNoteRepositoryService";
	public static final String FEEDBACK_SERVICE = "FeedbackRepositoryService";
	/**
	 * Unlike its neighbours, this service name is a single lowercase word and does not follow the
	 * "RepositoryService" pattern.
	 */
	public static final String SHAREDSPACE_SERVICE = "sharedspace";
	public static final String ACCESSSTATISTIC_SERVICE = "AccessStatisticRepositoryService";
	public static final String WASTEBASKET_SERVICE = "WastebasketRepositoryService";
	public static final String ARCHIVING_PROPERTY_SERVICE = "ArchivingPropertyRepositoryService";

	// Service ACL
	public static final String ACL_SERVICE = "ServiceAclRepositoryService";

	// attachment
	public static final String ATTACHMENT_SERVICE = "attachment";
	
	//used for layout templates
	public static final String LAYOUT_SERVICE = "LayoutRepositoryService";

	//******************************************************
	//
	// Service Servlet + Parameter
	//
	//******************************************************

	//Special Parameters for Fullwindow
	public static final String SHOW_CLOSE_BUTTON_PARAMETER = "standalone";


	//Servicerepository
	public static final String SERVICE_SERVLET_PARAMETER_XML_FILE = "ConfigFileName";
	/**
	 * This is the value paired with the "ConfigFileName" parameter. The subscription
	 * administration entries below give a second file name and start page.
	 */
	public static final String SERVICE_SERVLET_VALUE_XML_FILE = "Service.xml";
	public static final String SERVICE_SERVLET_SUBSCRIPTIONADMINISTRATION_XML_FILE = "SubscriptionAdministration.xml";
	public static final String SERVICE_SERVLET_SUBSCRIPTIONADMINISTRATION_STARTPAGE = "SubscriptionAdministrationPage";
	/**
	 * The parameter name "StartPage" is the same text the send-to and properties groups use, and
	 * the default value "SimplePage" is also shared with send-to.
	 */
	public static final String SERVICE_SERVLET_PARAMETER_STARTPAGE = "StartPage";
	public static final String SERVICE_SERVLET_VALUE_STARTPAGE = "SimplePage";
	public static final String SERVICE_SERVLET_PARAMETER_STRING_ONE = "StringOne";
	public static final String SERVICE_SERVLET_PARAMETER_STRING_TWO = "StringTwo";
	public static final String SERVICE_SERVLET_PARAMETER_SERVICE_TYPE = "ServiceType";
	public static final String SERVICE_SERVLET_PARAMETER_SERVICE_ID = "ServiceID";
	public static final String SERVICE_SERVLET_PARAMETER_ACTION = "Action";
	/**
	 * The parameter is named "Uri", the same text the send-to and properties groups use for their
	 * resource parameter.
	 */
	public static final String SERVICE_SERVLET_PARAMETER_RESOURCE = "Uri";
	public static final String SERVICE_SERVLET_PARAMETER_REPOSITORY = "Repository";
	public static final String SERVICE_SERVLET_PARAMETER_IS_GLOBAL = "isGlobal";
	public static final String SERVICE_SERVLET_PARAMETER_LOCATION = "Location";
	public static final String SERVICE_SERVLET_PARAMETER_POPUP = "Popup";
	public static final String SERVICE_SERVLET_PARAMETER_PREFIX = "_";
	/**
	 * Booleans are sent as the strings "true" and "false", so they must be compared as strings.
	 * The send-to group repeats the same two values.
	 */
	public static final String SERVICE_SERVLET_VALUE_TRUE = "true";
	public static final String SERVICE_SERVLET_VALUE_FALSE = "false";
	public static final String SERVICE_SERVLET_ACTION_DELETE = "delete";
	/**
	 * This name starts with a lowercase letter ("subscriptionID"), unlike the others in this
	 * group, so exact case matters wherever the text is compared.
	 */
	public static final String SERVICE_SERVLET_PARAMETER_SUBSCRIPTIONID = "subscriptionID";
	//Send To
	public static final String SENDTO_SERVLET_PARAMETER_XML_FILE = "ConfigFileName";
	public static final String SENDTO_SERVLET_VALUE_XML_FILE = "SendTo.xml";
	public static final String SENDTO_SERVLET_PARAMETER_STARTPAGE = "StartPage";
	public static final String SENDTO_SERVLET_VALUE_STARTPAGE = "SimplePage";
	/**
	 * Send-to fields carry a "Persistent" prefix in their values, as in "PersistentTo" and
	 * "PersistentSubject".
	 */
	public static final String SENDTO_SERVLET_PARAMETER_TO = "PersistentTo";
	public static final String SENDTO_SERVLET_PARAMETER_SUBJECT = "PersistentSubject";
	public static final String SENDTO_SERVLET_PARAMETER_DESCRIPTION = "PersistentDescription";
	public static final String SENDTO_SERVLET_PARAMETER_RESOURCE = "Uri";
	public static final String SENDTO_SERVLET_PARAMETER_SENDASLINK = "PersistentSendAsLink";
	/**
	 * This differs from the comment and feedback description parameters, which both use "TextUri".
	 */
	public static final String SENDTO_SERVLET_PARAM_DESCRIPTION_URI = "DescriptionResourceUri";
	public static final String SENDTO_SERVLET_VALUE_TRUE = "true";
	public static final String SENDTO_SERVLET_VALUE_FALSE = "false";
	//Properties
	public static final String PROPERTIES_SERVLET_PARAMETER_RESOURCE = "Uri";
	public static final String PROPERTIES_SERVLET_VALUE_XML_FILE = "Properties.xml";
	/**
	 * This is the same "ConfigFileName" text as the service repository and send-to groups. Only
	 * the paired file value, "Properties.xml", differs.
	 */
	public static final String PROPERTIES_SERVLET_PARAMETER_XML_FILE = "ConfigFileName";
	public static final String PROPERTIES_SERVLET_PARAMETER_STARTPAGE = "StartPage";
	//Comment
	public static final String COMMENT_SERVLET_PARAMETER_STARTPAGE = "Comment";
	/**
	 * Despite the constant's name, this holds a file name, "Comment.xml", while the start page
	 * constant above holds the page name "Comment".
	 */
	public static final String COMMENT_SERVLET_PARAMETER_XMLFILE = "Comment.xml";
	public static final String COMMENT_SERVLET_PARAM_DESCRIPTION_URI = "TextUri";
	// Feedback
	public static final String FEEDBACK_SERVLET_PARAMETER_STARTPAGE = "Feedback";
	/**
	 * This follows the comment group's naming: the value is the file "Feedback.xml", and the
	 * description parameter below also reads "TextUri".
	 */
	public static final String FEEDBACK_SERVLET_PARAMETER_XMLFILE = "Feedback.xml";
	public static final String FEEDBACK_SERVLET_PARAM_DESCRIPTION_URI = "TextUri";

	// Index Taxonomy Browser
	public static final String INDEX_TAXONOMY_BROWSER_STARTPAGE = "IndexTaxonomyBrowserPage";

	// property definition attribute
	public static final String PROP_DEF_ATTR_APPLICATION = "application";

	// repository instance type
	public static final int INSTANCE_TYPE_MULTI = 1;
	/**
	 * The three instance types are 1, 2 and 3. Zero is not assigned, so an int field left at its
	 * default value matches none of them.
	 */
	public static final int INSTANCE_TYPE_ID = 2;
	public static final int INSTANCE_TYPE_SINGLETON = 3;

	// other
	public static final String USER_MAPPING_REDIRECT = "UserMappingRedirect";
	/**
	 * The sort orders are the strings "0" and "1", not ints, so they must be compared with equals,
	 * not against numbers.
	 */
	public static final String SORTORDERASCENDING = "0";
	public static final String SORTORDERDESCENDING = "1";

	// security manager
	public static final String SECURITY_MANAGER_TYPE_ACL = "http://torberel.com/xmlns/cm/acl";
	/**
	 * Security manager types are full namespace strings. The collaboration entry below has exactly
	 * the same text as the collaboration and rating namespace constants, so these three can't be
	 * told apart by value.
	 */
	public static final String SECURITY_MANAGER_TYPE_ATTACHMENT = "http://torberel.com/xmlns/cm/attachment";
	public static final String SECURITY_MANAGER_TYPE_COLLABORATION = "http://torberel.com/xmlns/cm/collaboration";
	public static final String SECURITY_MANAGER_TYPE_W2K = "http://torberel.com/xmlns/cm/w2k";

	/**
	 * The values "summary" and "none" are plain lowercase words with no namespace.
	 */
	public static final String CONTROLS_INSTRUCTION_SUMMARY = "summary";
	public static final String CONTROLS_INSTRUCTION_NONE = "none";
	/**
	 * The extension is "dsc" with no leading dot, so a check against a file name must add or strip
	 * the dot itself.
	 */
	public static final String DISCUSSION_EXTENSION = "dsc";
	
	// cache options
	public static final String CACHE_ONLY_IF_CACHED       = "http://torberel.com/xmlns/cm/cache_only_if_cached";
	/**
	 * The cache option keys are full namespaced strings sharing one base; the column alignment in
	 * the source is only cosmetic.
	 */
	public static final String CACHE_MAX_DOCUMENT_AGE     = "http://torberel.com/xmlns/cm/cache_max_document_age";
	public static final String CACHE_MAX_LOOKUP_TIME_MS   = "http://torberel.com/xmlns/cm/cache_max_lookup_time_ms";
	
	// horizontal alignment of path entries
	public static final CellHAlign WCM_HORIZONTAL_ALIGN_RIGHT = CellHAlign.RIGHT;
	
	//************************************************
	//
	// ResourceTypes
	// Constants for resource types
	//
	//************************************************
	
	/** 
	 * Namespaces for resource types of Portal internal applications.
	 */
	public interface RESOURCE_TYPE_NAMESPACE
	{
		/**
		 * Namespace for resource types of portal navigation nodes
		 */
		public static final String FRAMEWORK = "http://sap.com/xmlns/cm/framework";
		/**
		 * Namespace for resource types of portal internal applications.
		 */
		public static final String APPLICATIONS = "http://sap.com/xmlns/cm/app";
		/**
		 * Namespace for resource types of Collaboration repository
		 */
		public static final String COLLABORATION = APPLICATIONS + "/collaboration";
	}
	
	/**
	 * ResourceType for Portal Content Pages (Navigation).
	 */
	public static final String RESOURCE_TYPE_PORTAL_PAGE = RESOURCE_TYPE_NAMESPACE.APPLICATIONS + "/portalpage";
	
	/** 
	 * Predefined resource types in the Collaboration Repository
	 */
	public interface RESOURCE_TYPES
	{
		/**
		 * Resource type of master collection of discussions
		 */
		public final static String DISCUSSION_MASTERCOLLECTION 		= "http://sap.com/xmlns/cm/app/collaboration/discussionmastercollection";
		/**
		 * Resource type of master discussion of a room discussion
		 */
		public final static String DISCUSSION_MASTERRESOURCE 		= "http://sap.com/xmlns/cm/app/collaboration/discussionmasterresource";
		/**
		 * Resource type a discussion collection
		 */
		public final static String DISCUSSION_COLLECTION 			= "http://sap.com/xmlns/cm/app/collaboration/discussioncollection";
		/**
		 * Resource type a discussion topic
		 */
		public final static String DISCUSSION_TOPIC 				= "http://sap.com/xmlns/cm/app/collaboration/discussiontopic";
		/**
		 * Resource type a discussion post
		 */
		public final static String DISCUSSION_POST 					= "http://sap.com/xmlns/cm/app/collaboration/discussionpost";
		/**
		 * Resource type a replies collection for a topic 
		 */
		public final static String DISCUSSION_TOPIC_REPLIES 		= "http://sap.com/xmlns/cm/app/collaboration/discussiontopicreplycollection";
		/**
		 * Resource type a replies collection for a post 
		 */
		public final static String DISCUSSION_POST_REPLIES 			= "http://sap.com/xmlns/cm/app/collaboration/discussionpostreplycollection";
		/**
		 * Resource type feedback 
		 */
		public final static String FEEDBACK 						= "http://sap.com/xmlns/cm/app/collaboration/feedback";
		/**
		 * Resource type comment 
		 */
		public final static String COMMENT 							= "http://sap.com/xmlns/cm/app/collaboration/comment";
	}


	/**
	 * Definitions for content links in resource repository.
	 */
	public final static String CONTENT_LINK_PORTAL_NAVIGATION = "<PORTAL_NAVIGATION>";  // href for the root node ("portalNavigation:<PORTAL_NAVIGATION>") 
	/**
	 * Each prefix keeps its trailing colon, so prefix plus target forms the link with no extra
	 * separator. Joining this prefix with the placeholder above yields the root href described
	 * there.
	 */
	public final static String CONTENT_LINK_PREFIX_NAVIGATION = "portalNavigation:";
	/**
	 * This prefix is four characters including the colon, so removing it from a link drops four
	 * characters; the room prefix below is five.
	 */
	public final static String CONTENT_LINK_PREFIX_RID = "rid:"; 
	public final static String CONTENT_LINK_PREFIX_ROOM = "room:";
	
}
