/*
 * Describes one repository operation on a resource as an event. Each event holds an int type code,
 * the resource, an optional correlation id and parameter, a sequential unique id, and the client
 * id of the access context present at construction. Static template instances with a null resource
 * serve as patterns for isLike, which matches on exact class and equal type, with ALL on either
 * side matching any type. Descriptions come from a resource bundle keyed by "ResourceEvent." plus
 * the type number, falling back to "event #" plus the number. The resource context is cloned
 * lazily on first request, and receiver properties live in a map created on first write.
 */
package com.torberel.wcm.repository.manager;

import com.sap.netweaver.bc.rf.common.context.AccessContextFactory;
import com.sap.netweaver.bc.rf.common.context.IAccessContext;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.events.IEvent;
import com.torberel.wcm.util.resource.ResourceBundles;
import com.torberel.wcm.util.uri.RID;

import java.util.HashMap;
import java.util.Locale;

/**
 * Event related to the <code>IResource</code> interface.
 */
public class ResourceEvent implements IResourceEvent {
    /**
     * ALL acts as a wildcard in isLike: an event or template of this type matches any other type.
     */
    public static final int ALL = 0;

    /**
     * Type codes are grouped by range: 1xx lock, 2xx property, 3xx resource operations with 35x
     * for versioning, 4xx and 6xx–7xx pre-operation types, 501 migration, 800 ACL.
     */
    public static final int UNLOCK = 101;
    public static final int LOCK = 102;

    public static final int PROPERTY_DELETE = 201;
    public static final int PROPERTY_SET = 202;
    public static final int PROPERTY_GET = 203;

    public static final int DELETE = 301;
    public static final int CREATE_CHILD = 311;
    public static final int CREATE_COLLECTION = 321;
    public static final int CREATE_LINK = 331;
    public static final int UPDATE_LINK = 332;
    public static final int SET = 302;
    public static final int GET = 313;
    public static final int GET_CHILDREN = 323;
    public static final int MOVE = 340;
    public static final int RENAME = 341;
    public static final int COPY = 342;

    public static final int CHECKOUT = 350;
    public static final int CHECKIN = 351;
    public static final int UNDO_CHECKOUT = 352;
    public static final int ENABLE_VERSIONING = 353;

    public static final int PRE_SET = 400;
    public static final int PRE_DELETE = 401;
    public static final int PRE_RENAME = 402;
    public static final int PRE_MOVE = 403;
    public static final int PRE_CHECKIN = 404;
    public static final int MIGRATION = 501;   // migration occurred
    public static final int PRE_CHECK_NAME = 600;

    public static final int PRE_PROPERTY_DELETE = 620;
    public static final int PRE_PROPERTY_SET = 630;
    public static final int PRE_CREATE_COLLECTION = 640;
    public static final int PRE_CREATE_RESOURCE = 660;
    public static final int PRE_CREATE_LINK = 680;
    public static final int PRE_UPDATE_LINK = 700;
    public static final int PRE_LOCK = 720;
    public static final int PRE_ENABLE_VESIONING = 740;
    public static final int PRE_CHECK_OUT = 760;

    public static final int ACL_CHANGED = 800; // ACL changed
    
	/**
	 * Templates carry a null resource, so their RID and context are null and isLike compares only
	 * their class and type; each still takes an id from nextID and reads the access context during
	 * class initialization.
	 */
	public static final ResourceEvent ALL_TEMPLATE = new ResourceEvent(ALL, null);
    
	public static final ResourceEvent UNLOCK_TEMPLATE = new ResourceEvent(UNLOCK, null);
	public static final ResourceEvent LOCK_TEMPLATE = new ResourceEvent(LOCK, null);
    
	public static final ResourceEvent PROPERTY_DELETE_TEMPLATE = new ResourceEvent(PROPERTY_DELETE, null);
	public static final ResourceEvent PROPERTY_SET_TEMPLATE = new ResourceEvent(PROPERTY_SET, null);
	public static final ResourceEvent PROPERTY_GET_TEMPLATE = new ResourceEvent(PROPERTY_GET, null);
    
	public static final ResourceEvent DELETE_TEMPLATE = new ResourceEvent(DELETE, null);
	public static final ResourceEvent CREATE_CHILD_TEMPLATE = new ResourceEvent(CREATE_CHILD, null);
	public static final ResourceEvent CREATE_COLLECTION_TEMPLATE = new ResourceEvent(CREATE_COLLECTION, null);
	public static final ResourceEvent CREATE_LINK_TEMPLATE = new ResourceEvent(CREATE_LINK, null);
	public static final ResourceEvent UPDATE_LINK_TEMPLATE = new ResourceEvent(UPDATE_LINK, null);
	public static final ResourceEvent SET_TEMPLATE = new ResourceEvent(SET, null);
	public static final ResourceEvent GET_TEMPLATE = new ResourceEvent(GET, null);
	public static final ResourceEvent GET_CHILDREN_TEMPLATE = new ResourceEvent(GET_CHILDREN, null);
	public static final ResourceEvent MOVE_TEMPLATE = new ResourceEvent(MOVE, null);
	public static final ResourceEvent RENAME_TEMPLATE = new ResourceEvent(RENAME, null);
	public static final ResourceEvent COPY_TEMPLATE = new ResourceEvent(COPY, null);
    
	public static final ResourceEvent CHECKOUT_TEMPLATE = new ResourceEvent(CHECKOUT, null);
	public static final ResourceEvent CHECKIN_TEMPLATE = new ResourceEvent(CHECKIN, null);
	public static final ResourceEvent UNDO_CHECKOUT_TEMPLATE = new ResourceEvent(UNDO_CHECKOUT, null);
	public static final ResourceEvent ENABLE_VERSIONING_TEMPLATE = new ResourceEvent(ENABLE_VERSIONING, null);
    
	public static final ResourceEvent PRE_SET_TEMPLATE = new ResourceEvent(PRE_SET, null);
	public static final ResourceEvent PRE_DELETE_TEMPLATE = new ResourceEvent(PRE_DELETE, null);
	public static final ResourceEvent PRE_RENAME_TEMPLATE = new ResourceEvent(PRE_RENAME, null);
	public static final ResourceEvent PRE_MOVE_TEMPLATE = new ResourceEvent(PRE_MOVE, null);
	public static final ResourceEvent PRE_CHECKIN_TEMPLATE = new ResourceEvent(PRE_CHECKIN, null);
	public static final ResourceEvent MIGRATION_TEMPLATE = new ResourceEvent(MIGRATION, null);
	public static final ResourceEvent PRE_CHECK_NAME_TEMPLATE = new ResourceEvent(PRE_CHECK_NAME, null);
	public static final ResourceEvent ACL_CHANGED_TEMPLATE = new ResourceEvent(ACL_CHANGED, null);
	public static final ResourceEvent PRE_PROPERTY_DELETE_TEMPLATE = new ResourceEvent(PRE_PROPERTY_DELETE, null);
	public static final ResourceEvent PRE_PROPERTY_SET_TEMPLATE = new ResourceEvent(PRE_PROPERTY_SET, null);
	public static final ResourceEvent PRE_CREATE_COLLECTION_TEMPLATE = new ResourceEvent(PRE_CREATE_COLLECTION, null);
	public static final ResourceEvent PRE_CREATE_RESOURCE_TEMPLATE = new ResourceEvent(PRE_CREATE_RESOURCE, null);
	public static final ResourceEvent PRE_CREATE_LINK_TEMPLATE = new ResourceEvent(PRE_CREATE_LINK, null);
	public static final ResourceEvent PRE_UPDATE_LINK_TEMPLATE = new ResourceEvent(PRE_UPDATE_LINK, null);
	public static final ResourceEvent PRE_ENABLE_VESIONING_TEMPLATE = new ResourceEvent(PRE_ENABLE_VESIONING, null);
	public static final ResourceEvent PRE_CHECK_OUT_TEMPLATE = new ResourceEvent(PRE_CHECK_OUT, null);
	public static final ResourceEvent PRE_LOCK_TEMPLATE = new ResourceEvent(PRE_LOCK, null);
	
    /**
     * Bundle keys are RESOURCE_PREFIX followed by the decimal type, for example
     * "ResourceEvent.102" for LOCK.
     */
    private static final ResourceBundles resBundle = ResourceBundles.getBundle("com.torberel.wcm.repository.manager.Res");
    private static final String DEFAULT_DESCRIPTION = "event #";
    private static final String RESOURCE_PREFIX = "ResourceEvent.";

    /**
     * Counter shared by every instance, held only in memory so ids restart with each class load;
     * it has no initializer, so ALL_TEMPLATE, constructed first during static initialization,
     * receives "1".
     */
    private static long fastUniqueID;

    private static String nextID() {
        // Locking on the class object makes the increment and the read one atomic step, so two
        // threads cannot receive the same id.
        synchronized (ResourceEvent.class) {
            fastUniqueID++;
            return String.valueOf(fastUniqueID);
        }
    }

    protected final int type;
    protected final IResource resource;
    /**
     * Not final because getResourceContext fills it lazily; toString prints the field directly, so
     * it shows null until getResourceContext has run.
     */
    protected IResourceContext resourceContext;
    protected final String clientId;
    protected final String uniqueId;
    protected final String correlationId;
    protected final Object param;
    /**
     * Stays null until the first setReceiverProperty call; the HashMap has no synchronization of
     * its own.
     */
    private HashMap props;

    /**
     * All shorter constructors, in either (int, IResource) or (IResource, int) order, delegate to
     * the four-argument one with the missing correlation id and parameter set to null.
     */
    public ResourceEvent(int type, IResource resource) {
        this(resource, type, null, null);
    }

    public ResourceEvent(int type, IResource resource, Object param) {
        this(resource, type, null, param);
    }

    public ResourceEvent(IResource resource, int type) {
        this(resource, type, null, null);
    }

    public ResourceEvent(IResource resource, int type, String correlationId) {
        this(resource, type, correlationId, null);
    }

    public ResourceEvent(IResource resource, int type, Object param) {
        this(resource, type, null, param);
    }

    public ResourceEvent(IResource resource, int type, String correlationId, Object param) {
        this.resource = resource;
        this.uniqueId = nextID();
        this.correlationId = correlationId;
        this.type = type;
        this.param = param;

        // The client id is taken once, when the event is built, so it reflects the creating caller
        // rather than whoever reads the event later; it is null when no access context is
        // available.
        final IAccessContext accessContext = AccessContextFactory.getInstance().getContextOrNullIfUnavailable();
        if (accessContext != null) {
            this.clientId = accessContext.getClientId();
        }
        else {
            this.clientId = null;
        }
    }

    public IResource getResource() {
        return resource;
    }

    public IResourceContext getResourceContext() {
        // The clone is made once and cached, so later changes to the resource's own context are
        // not seen here. The cast requires the context to be a ResourceContext. When the resource
        // or its context is null, null is returned and the lookup is tried again on the next call.
        if (resourceContext == null && resource != null) {
            final IResourceContext ctxt = resource.getContext();
            if (ctxt != null) {
                resourceContext = ((ResourceContext) ctxt).cloneContext();
            }
        }

        return resourceContext;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUniqueId() {
        return uniqueId;
    }
    
    public String getCorrelationId() {
        return correlationId;
    }

    public int getType() {
        return type;
    }

    public boolean isLike(IEvent template) {
        if (template == null) {
            return true;
        }
        // The template's class must be exactly ResourceEvent, so a subclass such as
        // VariantResourceEvent used as a template never matches, even with an equal type; the
        // event itself may be a subclass. Example: a LOCK (102) event against UNLOCK_TEMPLATE
        // (101) gives false, against ALL_TEMPLATE gives true.
        if (!template.getClass().equals(ResourceEvent.class)) {
            return false;
        }
        // An event of type ALL matches every template that passes the class check.
        if (type == ALL) {
            return true;
        }
        if (template.getType() == ALL) {
            return true;
        }
        return template.getType() == type;
    }

    public String getDescription() {
        // Uses the JVM default locale.
        return getDescription(Locale.getDefault());
    }

    public String getDescription(Locale locale) {
        String description = null;
        try {
            // Any exception from the lookup, such as a missing key, is handled like an absent
            // entry; a type 999 with no bundle entry yields "event #999".
            description = resBundle.getString(RESOURCE_PREFIX + type, locale);
        }
        catch (Exception e) {
            description = null;
        }
        if (description == null) {
            description = DEFAULT_DESCRIPTION + type;
        }
        return description;
    }

    /**
     * Returns null both when the name was never set and when it was set to null.
     */
    public Object getReceiverProperty(String name) {
        if (props == null) {
            return null;
        }
        else {
            return props.get(name);
        }
    }

    public void setReceiverProperty(String name, Object value) {
        if (props == null) {
            props = new HashMap();
        }
        // Setting the same name again overwrites the earlier value.
        props.put(name, value);
    }

    public Object getParameter() {
        return param;
    }

    public String toString() {
        RID r = null;
        // A failing RID lookup is swallowed so that toString does not throw; the rid then prints
        // as null.
        try {
            if (resource != null) {
                r = resource.getRID();
            }
        }
        catch (ResourceException e) {
            ;
        }
        // Reads the field rather than calling getResourceContext, so printing never triggers the
        // context clone.
        return eventName(type) + ", rid=" + r + ", context=" + resourceContext;
    }

    /**
     * Types without a case, such as MIGRATION, PRE_CHECK_NAME, the 6xx and 7xx pre types and
     * ACL_CHANGED, reach default and print as their number, for example "800".
     */
    private String eventName(int type) {
        /** @todo complete */
        switch (type) {
        case ALL:
            return "ALL";
        case UNLOCK:
            return "UNLOCK";
        case LOCK:
            return "LOCK";
        case PROPERTY_DELETE:
            return "PROPERTY_DELETE";
        case PROPERTY_SET:
            return "PROPERTY_SET";
        case PROPERTY_GET:
            return "PROPERTY_GET";
        case DELETE:
            return "DELETE";
        case SET:
            return "SET";
        case CREATE_CHILD:
            return "CREATE_CHILD";
        case GET:
            return "GET";
        case CREATE_COLLECTION:
            return "CREATE_COLLECTION";
        case CREATE_LINK:
            return "CREATE_LINK";
        case UPDATE_LINK:
            return "UPDATE_LINK";
        case GET_CHILDREN:
            return "GET_CHILDREN";
        case MOVE:
            return "MOVE";
        case RENAME:
            return "RENAME";
        case COPY:
            return "COPY";
        case CHECKOUT:
            return "CHECKOUT";
        case CHECKIN:
            return "CHECKIN";
        case UNDO_CHECKOUT:
            return "UNDO_CHECKOUT";
        case ENABLE_VERSIONING:
            return "ENABLE_VERSIONING";
        case PRE_SET:
            return "PRE_SET";
        case PRE_DELETE:
            return "PRE_DELETE";
        case PRE_RENAME:
            return "PRE_RENAME";
        case PRE_MOVE:
            return "PRE_MOVE";
        case PRE_CHECKIN:
            return "PRE_CHECKIN";
        default:
            return String.valueOf(type);
        }
    }

}
