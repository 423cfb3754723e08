/*
 * Collects shared constants: namespace URIs, bare property names, service identifiers, servlet
 * parameter names and values, and resource-type URIs. There are no methods, so nothing here runs
 * except the field initializers. Some constants are built by joining the base namespace, a slash
 * and a suffix. Because they are built only from literals and other constants, they are
 * compile-time constants, and classes that use them may keep the values they were compiled
 * against.
 */
package com.torberel.wcm;

public interface IWcmConst
{

    /**
     * Base namespace URI that the security-manager and cache constants below extend with "/" plus
     * a suffix, so changing it changes those constants too.
     */
    public static final String SAP_WCM_NAMESPACE            = "http://torberel.com/xmlns/cm";
    /**
     * Has the same value as VIRTUAL_ROOT_PREFIX. The derived constants below use a literal "/"
     * instead of this field, so editing this value would not change them.
     */
    public static final String NAMESPACE_SEPARATOR          = "/";

    /**
     * Each of these five keys is the base namespace plus one path segment, written out in full
     * rather than concatenated, so changing the base namespace does not update them.
     */
    public static final String RESOURCE_CONTEXT             = "http://torberel.com/xmlns/cm/resourcecontext";
    public static final String HTTP_SERVLET_REQUEST         = "http://torberel.com/xmlns/cm/httpservletrequest";
    public static final String PRIMARY_LOCALE               = "http://torberel.com/xmlns/cm/primarylocale";
    public static final String REQUEST_URI                  = "http://torberel.com/xmlns/cm/requesturi";
    public static final String EXTERNAL_PARAMETERS          = "http://torberel.com/xmlns/cm/externalparameters";

    /**
     * Namespaces for individual features, written out in full like the keys above.
     */
    public static final String SAP_WCM_NAMESPACE_ACCSTAT    = "http://torberel.com/xmlns/cm/acc_stat";
    public static final String SAP_WCM_NAMESPACE_COLLABORATION = "http://torberel.com/xmlns/cm/collaboration";
    /**
     * Has exactly the same value as the collaboration namespace above, so names qualified with
     * either one are equal strings and cannot be told apart.
     */
    public static final String SAP_WCM_NAMESPACE_RATING     = "http://torberel.com/xmlns/cm/collaboration";
    public static final String SAP_WCM_NAMESPACE_RENDERING = "http://torberel.com/xmlns/cm/rendering";

    /**
     * A single slash, the same text as the namespace separator.
     */
    public static final String VIRTUAL_ROOT_PREFIX          = "/";

    /**
     * Bare property names with no namespace part. The string values, not the constant names, are
     * what get compared, so a renamed constant with an unchanged value keeps matching.
     */
    public static final String PROP_COLLECTION              = "collection";
    public static final String PROP_LINKTYPE                = "linktype";
    public static final String PROP_EXTENSION               = "extension";
    public static final String PROP_HIDDEN                  = "hidden";
    public static final String PROP_READONLY                = "readonly";
    /**
     * The value is "created", not "creationdate". The next line likewise uses "modified", so
     * searches by value must use these short forms.
     */
    public static final String PROP_CREATIONDATE            = "created";
    public static final String PROP_LASTMODIFIED            = "modified";
    public static final String PROP_DESCRIPTION             = "description";
    public static final String PROP_DISPLAYNAME             = "displayname";
    public static final String PROP_CREATEDBY               = "createdby";
    public static final String PROP_LASTMODIFIEDBY          = "modifiedby";
    public static final String PROP_CONTENTTYPE             = "contenttype";
    public static final String PROP_CONTENTLENGTH           = "contentlength";
    public static final String PROP_ETAG                    = "etag";
    public static final String PROP_VERSIONED               = "versioned";
    public static final String PROP_ENHANCED_COLLECTION     = "enhancedcollection";
    public static final String PROP_CONTENT_LANGUAGE        = "contentlanguage";
    /**
     * These four values use hyphens, most others run words together, and the discussion counts
     * below use underscores. Each spelling must be kept exactly, since values are matched as text.
     */
    public static final String PROP_EMBEDDED_LINKS          = "embedded-links";
    public static final String PROP_RESTRICTED_LINKS        = "restricted-links";
    public static final String PROP_INDEX_CONTENT           = "index-content";
    public static final String PROP_EMBEDDED_KEYWORDS       = "embedded-keywords";
    public static final String PROP_RESOURCE_TYPE           = "resourcetype";
    public static final String PROP_ATTACHMENT              = "attachment";
    
    // constants for rating service
    public static final String PROP_RATING = "rating";
    /**
     * The vote amount and the user amount are separate names, so a count of votes and a count of
     * voting users are held under different properties.
     */
    public static final String PROP_RATING_AMOUNT_RATING = "ratingvoteamount";
    public static final String PROP_RATING_AMOUNT_USER = "ratinguseramount";
    public static final String PROP_RATING_USER = "ratinguser";
    
    // constants for readby service
    public static final String PROP_READBYME = "readbyme";
    /**
     * Paired with the read-by-me flag above.
     */
    public static final String PROP_LASTREADDATE = "lastreaddate";
    
    //constants for comment service
    public static final String PROP_COMMENT_COUNT = "commentcount";
    
    //constants for feedback service
    public static final String PROP_FEEDBACK_COUNT = "feedbackcount";
    
    //constants for personalnote service
    public static final String PROP_PERSNOTE_COUNT = "personalnotecount";
    
    //constants for discussion service
    public static final String PROP_DISCUSSION_COUNT = "discussioncount";
    
    /**
     * The number of discussion topics contained in a discussion board.
     */
    public static final String PROP_DISCUSSION_TOPICS_COUNT = "discussion_topic_count";

    /**
     * The number of discussion post replies contained in a discussion topics.
     */
    public static final String PROP_DISCUSSION_POSTS_COUNT = "discussion_post_count";
    
	/**
	 * Indented with a tab, unlike its neighbours; the value is an ordinary lowercase name.
	 */
	public static final String PROP_RANK_VALUE = "rankvalue";

	public static final String PROP_DOC_ABSTRACT = "documentabstract";
    public static final String PROP_CATEGORIES   = "categories";
    public static final String PROP_CONTENTLINK  = "contentlink";
    
    /**
     * Uses an underscore, unlike the plain content link name above it.
     */
    public static final String PROP_HIGHLIGHTED_CONTENTLINK = "highlighted_contentlink";
    
	/**
	 * Unlike the other names here, this value is mixed case.
	 */
	public static final String PROP_ADD_METATAG_NAME_EP60PRINCIPAL = "isEP60Principal";
    
	
    /**
     * Interface fields are implicitly public, static and final, so these unmodified ints are
     * constants. The values 1, 2 and 3 are distinct and none is 0.
     */
    int INSTANCE_TYPE_MULTI = 1;
    int INSTANCE_TYPE_ID = 2;
    int INSTANCE_TYPE_SINGLETON = 3;    
   

    /**
     * Service identifiers. Most end in "RepositoryService"; the shared-space and attachment
     * identifiers below are single lowercase words.
     */
    public static final String PROPERTY_CONFIG_SERVICE             = "PropertyConfigurationService";
    
    public static final String SUBSCRIPTION_SERVICE             = "SubscriptionRepositoryService";
    
    public static final String TIMEBASED_PUBLISH_SERVICE           = "TimebasedPublishRepositoryService";
    
    public static final String STATEMANAGEMENT_SERVICE             = "StatemanagementRepositoryService";
    
    public static final String APP_PROPERTIES_SERVICE              = "AppPropertiesRepositoryService";
    
    public static final String EVENTLOG_SERVICE                    = "EventLogRepositoryService";
    
    public static final String DISCUSSION_SERVICE                  = "DiscussionRepositoryService";

    public static final String RATING_SERVICE                      = "RatingRepositoryService";

    public static final String COMMENT_SERVICE                     = "CommentRepositoryService";

    public static final String PERSONALNOTE_SERVICE                = "PersonalNoteRepositoryService";

    public static final String FEEDBACK_SERVICE                    = "FeedbackRepositoryService";
    
    /**
     * The plain value "sharedspace" breaks the RepositoryService naming pattern, so look-ups must
     * use it as written.
     */
    public static final String SHAREDSPACE_SERVICE                 = "sharedspace";

    public static final String ACCESSSTATISTIC_SERVICE             = "AccessStatisticRepositoryService";
   
    /**
     * The value begins with "Service" and also ends with "RepositoryService".
     */
    public static final String ACL_SERVICE                         = "ServiceAclRepositoryService"; 
    
    /**
     * Same text as the attachment property name and as the last segment of the attachment
     * security-manager type below.
     */
    public static final String ATTACHMENT_SERVICE                  = "attachment";

    public static final String LAYOUT_SERVICE                      = "LayoutRepositoryService";
  
    /**
     * PARAMETER constants hold parameter names and VALUE constants hold values paired with them,
     * e.g. the name ConfigFileName with the value Service.xml.
     */
    public static final String SERVICE_SERVLET_PARAMETER_XML_FILE = "ConfigFileName";
    public static final String SERVICE_SERVLET_VALUE_XML_FILE     = "Service.xml";
    /**
     * Configuration file and start page for the subscription administration, kept separate from
     * the general Service.xml and SimplePage pair.
     */
    public static final String SERVICE_SERVLET_SUBSCRIPTIONADMINISTRATION_XML_FILE = "SubscriptionAdministration.xml";
    public static final String SERVICE_SERVLET_SUBSCRIPTIONADMINISTRATION_STARTPAGE = "SubscriptionAdministrationPage";
                                                                                                                           
    public static final String SERVICE_SERVLET_PARAMETER_STARTPAGE        = "StartPage";
    public static final String SERVICE_SERVLET_VALUE_STARTPAGE            = "SimplePage";
   
    /**
     * Two generic parameter names that carry no fixed meaning here.
     */
    public static final String SERVICE_SERVLET_PARAMETER_STRING_ONE           = "StringOne";
    public static final String SERVICE_SERVLET_PARAMETER_STRING_TWO           = "StringTwo";
    
    public static final String SERVICE_SERVLET_PARAMETER_SERVICE_TYPE     = "ServiceType";	
    
    public static final String SERVICE_SERVLET_PARAMETER_SERVICE_ID        = "ServiceID";

    public static final String SERVICE_SERVLET_PARAMETER_ACTION             = "Action";
    
    public static final String SERVICE_SERVLET_PARAMETER_RESOURCE         = "Uri";
    
    public static final String SERVICE_SERVLET_PARAMETER_REPOSITORY        = "Repository";  

    public static final String SERVICE_SERVLET_PARAMETER_IS_GLOBAL               = "isGlobal";

    public static final String SERVICE_SERVLET_PARAMETER_LOCATION         = "Location";  
    
    public static final String SERVICE_SERVLET_PARAMETER_POPUP              = "Popup";

    /**
     * A one-character underscore prefix.
     */
    public static final String SERVICE_SERVLET_PARAMETER_PREFIX            = "_";  
    
    /**
     * Text forms of the booleans. Compare request values as strings, e.g. "true".equals(value),
     * because a parameter holds text, not a boolean.
     */
    public static final String SERVICE_SERVLET_VALUE_TRUE    = "true";
    
    public static final String SERVICE_SERVLET_VALUE_FALSE     = "false";
    
    public static final String SERVICE_SERVLET_ACTION_DELETE         = "delete";         

    /**
     * Lowercase first letter, unlike the other parameter names in this group.
     */
    public static final String SERVICE_SERVLET_PARAMETER_SUBSCRIPTIONID = "subscriptionID";

    /**
     * The send-to servlet reuses the names "ConfigFileName", "StartPage" and "Uri" from the
     * service servlet, so a request parameter with one of these names is read the same way by both
     * servlets.
     */
    public static final String SENDTO_SERVLET_PARAMETER_XML_FILE  = "ConfigFileName";
    
    public static final String SENDTO_SERVLET_VALUE_XML_FILE       = "SendTo.xml";
    
    public static final String SENDTO_SERVLET_PARAMETER_STARTPAGE  = "StartPage";
    
    public static final String SENDTO_SERVLET_VALUE_STARTPAGE       = "SimplePage";
    
    /**
     * The three send-to fields and the send-as-link flag all start with "Persistent".
     */
    public static final String SENDTO_SERVLET_PARAMETER_TO         = "PersistentTo";
    
    public static final String SENDTO_SERVLET_PARAMETER_SUBJECT    = "PersistentSubject";

    public static final String SENDTO_SERVLET_PARAMETER_DESCRIPTION = "PersistentDescription";

    public static final String SENDTO_SERVLET_PARAMETER_RESOURCE    = "Uri";
    
    public static final String SENDTO_SERVLET_PARAMETER_SENDASLINK   = "PersistentSendAsLink";

    /**
     * Value differs from the comment and feedback variants below, which both use "TextUri".
     */
    public static final String SENDTO_SERVLET_PARAM_DESCRIPTION_URI = "DescriptionResourceUri";

    public static final String SENDTO_SERVLET_VALUE_TRUE = "true";

    public static final String SENDTO_SERVLET_VALUE_FALSE = "false";

    /**
     * The properties servlet also reuses the shared "Uri", "ConfigFileName" and "StartPage" names.
     */
    public static final String PROPERTIES_SERVLET_PARAMETER_RESOURCE    = "Uri";
    
    public static final String PROPERTIES_SERVLET_VALUE_XML_FILE       = "Properties.xml";

    public static final String PROPERTIES_SERVLET_PARAMETER_XML_FILE  = "ConfigFileName";
    
    public static final String PROPERTIES_SERVLET_PARAMETER_STARTPAGE  = "StartPage";
    
    /**
     * Start page and configuration file for comments, named after the feature.
     */
    public static final String COMMENT_SERVLET_PARAMETER_STARTPAGE = "Comment";
    
    public static final String COMMENT_SERVLET_PARAMETER_XMLFILE = "Comment.xml";
    
    /**
     * Same value as the feedback servlet's description URI parameter.
     */
    public static final String COMMENT_SERVLET_PARAM_DESCRIPTION_URI = "TextUri";

    public static final String FEEDBACK_SERVLET_PARAMETER_STARTPAGE = "Feedback";
    
    public static final String FEEDBACK_SERVLET_PARAMETER_XMLFILE = "Feedback.xml";
    
    public static final String FEEDBACK_SERVLET_PARAM_DESCRIPTION_URI = "TextUri";
    
    public static final String INDEX_TAXONOMY_BROWSER_STARTPAGE = "IndexTaxonomyBrowserPage";
      
    public static final String PROP_DEF_ATTR_APPLICATION  = "application";
        

    public static final String USER_MAPPING_REDIRECT = "UserMappingRedirect";

    /**
     * Sort orders are the strings "0" and "1", not ints, so they must be compared as text.
     */
    public static final String SORTORDERASCENDING = "0";

    public static final String SORTORDERDESCENDING = "1";       

    

    /**
     * Built as base namespace + "/" + suffix, e.g. the base namespace followed by "/acl".
     */
    public static final String SECURITY_MANAGER_TYPE_ACL  = SAP_WCM_NAMESPACE + "/" + "acl";
    public static final String SECURITY_MANAGER_TYPE_ATTACHMENT  = SAP_WCM_NAMESPACE + "/" + "attachment";
    public static final String SECURITY_MANAGER_TYPE_COLLABORATION  = SAP_WCM_NAMESPACE + "/" + "collaboration";
    public static final String SECURITY_MANAGER_TYPE_W2K  = SAP_WCM_NAMESPACE + "/" + "w2k";
    
    /**
     * Instruction values "summary" and "none", lowercase.
     */
    public static final String CONTROLS_INSTRUCTION_SUMMARY = "summary"; 
    public static final String CONTROLS_INSTRUCTION_NONE = "none";   
    
    /**
     * The three-letter extension "dsc".
     */
    public static final String DISCUSSION_EXTENSION = "dsc";
	
   /**
    * Built the same way as the security-manager types, with the base namespace + "/" + a suffix.
    */
   public static final String CACHE_MAX_DOCUMENT_AGE = SAP_WCM_NAMESPACE + "/" + "cache_max_document_age";
   public static final String CACHE_MAX_LOOKUP_TIME_MS = SAP_WCM_NAMESPACE + "/" + "cache_max_lookup_time_ms";
  
    /**
     * Interface IWcmConst.RESOURCE_TYPE_NAMESPACE
     */
    public static interface RESOURCE_TYPE_NAMESPACE
    {
        /**
         * Uses a different base URI from every other namespace in this interface. COLLABORATION is
         * APPLICATIONS plus "/collaboration".
         */
        public static final String FRAMEWORK = "http://sap.com/xmlns/cm/framework";
        public static final String APPLICATIONS = "http://sap.com/xmlns/cm/app";
        public static final String COLLABORATION = "http://sap.com/xmlns/cm/app/collaboration";
    }
    
    /**
     * Interface IWcmConst.RESOURCE_TYPES
     */
    public static interface RESOURCE_TYPES
    {
        /**
         * Each value is RESOURCE_TYPE_NAMESPACE.COLLABORATION plus one segment, written out in
         * full rather than concatenated.
         */
        public static final String DISCUSSION_MASTERCOLLECTION = "http://sap.com/xmlns/cm/app/collaboration/discussionmastercollection";
        public static final String DISCUSSION_MASTERRESOURCE = "http://sap.com/xmlns/cm/app/collaboration/discussionmasterresource";
        public static final String DISCUSSION_COLLECTION = "http://sap.com/xmlns/cm/app/collaboration/discussioncollection";
        public static final String DISCUSSION_TOPIC = "http://sap.com/xmlns/cm/app/collaboration/discussiontopic";
        public static final String DISCUSSION_POST = "http://sap.com/xmlns/cm/app/collaboration/discussionpost";
        /**
         * The topic-reply and post-reply collections are distinct types, separate from the topic
         * and post types above.
         */
        public static final String DISCUSSION_TOPIC_REPLIES = "http://sap.com/xmlns/cm/app/collaboration/discussiontopicreplycollection";
        public static final String DISCUSSION_POST_REPLIES = "http://sap.com/xmlns/cm/app/collaboration/discussionpostreplycollection";
    }
}
