/*
 * String constants holding service names, one per service kind. As interface fields they are
 * implicitly public, static and final, and any implementing class inherits them. Callers must go
 * by the values, which often differ from the constant names.
 */
package com.torberel.wcm.service;

public interface IServiceTypesConst
{
    public static final String URLGENERATOR_SERVICE = "URLGeneratorService";
    /**
     * Unlike most values here, this one is all lowercase and lacks the Service suffix.
     */
    public static final String ACCESSSTATISTIC_SERVICE = "accessstatistic";
    public static final String LISTFILTER_SERVICE = "ResourceListFilterService";
    public static final String ACTION_INBOX_SERVICE = "ActionInboxService";
    public static final String APPLOG_SERVICE = "AppLogService";
    public static final String FSMOUNT_SERVICE = "FSMountService";
    public static final String CACHE_SERVICE = "CacheService";
    /**
     * The value ends in GlobalService, unlike the other cache constant's pattern, and does not
     * follow the constant name.
     */
    public static final String CLENT_CACHE_SERVICE = "ClientCacheGlobalService";
    public static final String CRAWLER_SERVICE = "CrawlerService";
    /**
     * The value is spelled IndexmanagementService, with a lowercase m, rather than following the
     * constant name.
     */
    public static final String INDEX_SERVICE = "IndexmanagementService";
    public static final String LANDSCAPE_SERVICE = "LandscapeService";
    public static final String MIME_SERVICE = "MimeHandlerService";
    public static final String NOTIFICATOR_SERVICE = "NotificatorService";
    public static final String OTH_SERVICE = "ObjectTypeHandlerService";
    public static final String PIPELINE_SERVICE = "PipelineService";
    /**
     * A value separate from PIPELINE_SERVICE, so the two constants name different services.
     */
    public static final String XSLT_PIPELINE_SERVICE = "XSLTPipelineService";
    public static final String URIMAPPER_SERVICE = "UriMapperService";
    public static final String SCHEDULER_SERVICE = "SchedulerService";
    public static final String ORDERED_LIST_SERVICE = "OrderedListService";
    public static final String QUICKPOLL_SERVICE = "QuickPollService";
    public static final String TASKQUEUE_SERVICE = "TaskQueueService";
    public static final String XMLFORMS_SERVICE = "XMLFormsService";
    public static final String PROPERTY_CONFIG_SERVICE = "PropertyConfigurationService";
    public static final String CHECKOUT_SERVICE = "CheckoutService";
    public static final String TEMPLATE_SERVICE = "TemplateService";
    public static final String RELATION_SERVICE = "RelationService";
    public static final String REPORTING_SERVICE = "ReportingService";
    public static final String CONTENTSERVER_SERVICE = "ContentServerService";
    public static final String PROPERTY_STRUCTURE_SERVICE = "PropertyStructureService";
    public static final String XCRAWLER_SERVICE = "XCrawlerService";
    public static final String RESOURCE_FILTER_SERVICE = "ResourceFilterService";
    public static final String COLLABORATION_SERVICE = "CollaborationService";
    public static final String VIRUSSCAN_SERVICE = "VirusScanService";
    public static final String TRANSPORT_SERVICE = "TransportService";
    public static final String NAVIGATION_PERSISTENCE_SERVICE = "NavigationPersistenceService";
    public static final String RELATED_ITEMS_SERVICE = "RelatedItemsService";
    public static final String EMAIL_INTEGRATE_SERVICE = "EmailIntegrateService";
}
