/*
 * Wraps the repository's resource factory so callers can read, test, create, delete and list
 * repository resources by a URI string, getting IXFBuilderResource wrappers back. A constructor
 * fetches the factory and picks one resource context: a given one, a named service user's context
 * taken inside a privileged action, or the field's initial context. Every later factory call
 * passes that same context, which setContext can replace. Each public method first rejects a null
 * or empty URI through checkURI, then turns the string into a RID. Every repository exception it
 * catches becomes an XFResourceException with a fixed numeric code, usually carrying the URI or
 * name involved.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.AuthorizationRequiredException;
import com.torberel.wcm.repository.CheckedOutException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.InvalidNameException;
import com.torberel.wcm.repository.LockedException;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceNotFoundException;
import com.torberel.wcm.repository.ResourceReadOnlyException;
import com.torberel.wcm.util.uri.RID;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedList;

/** Utility class to get access to all WCM resources with URI as param
 *
 */
public class wcmXFBuilderResourceHandler {
    /**
     * Shared by all instances; checkURI logs its warnings here, and getResource logs a missing or
     * locked resource here.
     */
    private static Location log = Location.getLocation(wcmXFBuilderResourceHandler.class.getName());

    /**
     * Set by the two-argument constructor, which every other constructor calls, so it is non-null
     * once construction succeeds.
     */
    private IResourceFactory m_wcmResFac = null;
    /**
     * Passed to every factory call in this class. It starts as a new ResourceContext(null), so
     * when neither a context nor a user id is given, that initial object stays in use until
     * setContext replaces it.
     */
    private IResourceContext m_resContext = new ResourceContext(null);
    /**
     * Set only when a non-empty user id is given. The privileged action in getServiceUserContext
     * reads it, so it must be assigned before that method runs.
     */
    private String m_serviceUserId = null;

    /**
     * Constructor
     * the default resource context is used
     * @throws XFResourceException
     */
    public wcmXFBuilderResourceHandler() throws XFResourceException {
        // Null for both arguments keeps the field's initial context.
        this(null, null);
    }

    /**
     * Constructor
     * the service user rights are used
     * @throws XFResourceException
     */
    public wcmXFBuilderResourceHandler(String userId) throws XFResourceException {
        // Passes no context so that the user id decides the context; a null or empty id ends up
        // like the default constructor.
        this(null, userId);
    }

    /**
     * Constructor
     *
     * @param resContext
     * @throws XFResourceException
     */
    public wcmXFBuilderResourceHandler(IResourceContext resContext) throws XFResourceException {
        // A non-null context is used as is; null behaves like the default constructor.
        this(resContext, null);
    }

    /**
     * Constructor
     *
     * @param resContext
     * @throws XFResourceException
     */
    public wcmXFBuilderResourceHandler(IResourceContext resContext, String userId) throws XFResourceException {
        // get ResourceFactory
        try {
            // A factory failure aborts construction. AuthorizationRequiredException becomes code
            // 6, and any other ResourceException caught by the second clause becomes code 0.
            m_wcmResFac = ResourceFactory.getInstance();
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0);
        }

        // Choice order: a given context first, then a named service user's context. The user id is
        // ignored when a context is supplied, and an empty id counts as none.
        if (resContext != null) {
            // use the provided context
            m_resContext = resContext;
        }
        else if (userId != null && !userId.equals("")) {
            // use the user context
            try {
                // Assigned before the call on the next line, because getServiceUserContext reads
                // this field instead of taking an argument.
                m_serviceUserId = userId;
                m_resContext = getServiceUserContext();
            }
            catch(XFResourceException e) {
                // An XFResourceException from the lookup passes through with its own code. Any
                // other exception, such as a ClassCastException when the returned object is not an
                // IResourceContext, becomes code 0.
                throw e;
            }
            catch(Exception e) {
                throw new XFResourceException(0);
            }
        }

        // The field starts non-null, so this branch runs only when getServiceUserContext returned
        // null. It then takes the factory's general service context, with the same code mapping as
        // above.
        if (m_resContext == null) {
            // use the service context
            try {
                m_resContext = ResourceFactory.getInstance().getServiceContext();
            }
            catch (AuthorizationRequiredException e) {
                throw new XFResourceException(6);
            }
            catch (ResourceException e) {
                throw new XFResourceException(0);
            }
        }
    }

    /**
     * Returns the factory obtained in the constructor; the reference is shared with the caller,
     * not copied.
     */
    public IResourceFactory getResourceFactory() {
        return m_wcmResFac;
    }


    /**
     * gets the service context of the service user
     *
     * @return service user context
     */
    private IResourceContext getServiceUserContext() throws XFResourceException {
        // Runs the service-context lookup for m_serviceUserId inside
        // AccessController.doPrivileged, so the lookup runs with this code's own permissions
        // rather than those of its callers on the stack.
        Object context = null;
        try {
	        context = AccessController.doPrivileged(new PrivilegedExceptionAction() {
	            public Object run() throws XFResourceException {
	  
	                try {
	                    // The anonymous action reads the field through the enclosing instance,
	                    // which is why the constructor sets it first.
	                    return ResourceFactory.getInstance().getServiceContext(m_serviceUserId);
	                } catch (AuthorizationRequiredException e) {
	                    throw new XFResourceException(6);
	                } catch (ResourceException e) {
	                    throw new XFResourceException(0);
	                }
	            }
	        });
        }
        catch (PrivilegedActionException e) {
            // doPrivileged wraps checked exceptions thrown by run in PrivilegedActionException;
            // every such case is reported here as code 0.
            throw new XFResourceException(0);
        }
        // The cast throws ClassCastException if the factory returned some other type. A null
        // result passes through as null, and the constructor then falls back to the general
        // service context.
        return (IResourceContext) context;
    }

    /**
     * set the context of the resource factory
     *
     * @param context
     */
    public void setContext(Object context) {
        // The cast rejects anything but an IResourceContext with a ClassCastException. Null is
        // accepted and stored. The new context applies to every later call on this handler.
        m_resContext = (IResourceContext) context;
    }

    /**
     *
     * @param resURI
     * @return resource
     */
    public IXFBuilderResource getResource(String resURI) throws XFResourceException {
        // Looks up without creating, so a missing resource yields null.
        return getResource(resURI, false);
    }

    public IXFBuilderResource getResource(String parentPath, String childName) throws XFResourceException {
        // Joins with a single slash; for example, parent "/docs" and child "a.xml" give
        // "/docs/a.xml". A parent ending in a slash gives a double slash, which is passed on
        // unchanged.
        return getResource(parentPath + "/" + childName);
    }

    public IXFBuilderResource getResource(String parentPath, String childName, boolean create) throws XFResourceException {
        // Same slash join as above, with the create flag passed through.
        return getResource(parentPath + "/" + childName, create);
    }

    public IXFBuilderResource getResource(String resURI, boolean create) throws XFResourceException {
        // A null or empty URI gives null, not an exception.
        if (!checkURI(resURI))
            return null;

        IResource res = null;
        try {
            // Each repository exception maps to a fixed code with the URI: locked 3, read-only 4,
            // checked out 5, authorization 6, not found 7, invalid name 8, and 0 for any other
            // ResourceException. The same mapping recurs throughout the class.
            res = m_wcmResFac.getResource(RID.getRID(resURI), m_resContext);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }
        // A null lookup means the resource is absent. With create set, createResource makes it,
        // and that call may itself return null when the parent is missing or is not a collection.
        if (res == null) {
            if (create)
                return createResource(resURI);
            else {
                log.infoT("resource not found: " + resURI);
                return null;
            }
        }
        else {
            try {
                // A locked resource is reported by a warning and a null return rather than an
                // exception, so a caller cannot tell it from a missing one by the result alone.
                if (res.isLocked()) {
                    log.warningT("resource is locked for: " + resURI);
                    return null;
                }
            }
            catch (LockedException e) {
                throw new XFResourceException(3, resURI);
            }
            catch (ResourceReadOnlyException e) {
                throw new XFResourceException(4, resURI);
            }
            catch (CheckedOutException e) {
                throw new XFResourceException(5, resURI);
            }
            catch (AuthorizationRequiredException e) {
                throw new XFResourceException(6, resURI);
            }
            catch (ResourceNotFoundException e) {
                throw new XFResourceException(7, resURI);
            }
            catch (InvalidNameException e) {
                throw new XFResourceException(8, resURI);
            }
            catch (ResourceException e) {
                throw new XFResourceException(0, resURI);
            }
        }

        // Only an existing, unlocked resource reaches this wrapping step.
        return new wcmXFBuilderResource(res);
    }

    /**
     *
     * @param parentPath
     * @param childName
     * @return true if resource exists
     */
    public boolean existResource(String parentPath, String childName) throws XFResourceException {
        // Same slash join as getResource(parentPath, childName).
        return existResource(parentPath + "/" + childName);
    }

    /**
     *
     * @param resURI
     * @return true if resource exists
     */
    public boolean existResource(String resURI) throws XFResourceException {
        // A null or empty URI counts as not existing.
        if (!checkURI(resURI))
            return false;

        boolean exist = false;
        try {
            // Asks the factory directly without fetching the resource; the answer does not say
            // whether the resource is a collection.
            exist = m_wcmResFac.checkExistence(RID.getRID(resURI), m_resContext);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        return exist;
    }

    /**
     *
     * @param parentPath
     * @param childName
     * @return new resource
     */
    public IXFBuilderResource createResource(String parentPath, String childName) throws XFResourceException {
        // Same slash join as the other two-argument methods.
        return createResource(parentPath + "/" + childName);
    }

    /**
     *
     * @param resURI
     * @return new resource
     */
    public IXFBuilderResource createResource(String resURI) throws XFResourceException {
        // Does not create missing parents. The parent must already exist as a collection,
        // otherwise the method returns null.
        if (!checkURI(resURI))
            return null;

        // A null RID ends the method with null.
        RID uri = RID.getRID(resURI);
        if (uri == null)
            return null;
        // The RID is split into its parent() and the string of its name(). The parent is looked
        // up, and the name becomes the new child's name.
        RID path = uri.parent();
        String name = uri.name().toString();

        ICollection ic = null;
        try {
            IResource pr = m_wcmResFac.getResource(path, m_resContext);
            if (pr != null && pr.isCollection())
                ic = (ICollection) pr;
        }
        catch (LockedException e) {
            // Errors while fetching the parent carry the child name rather than the full URI.
            throw new XFResourceException(3, name);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, name);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, name);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, name);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, name);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, name);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, name);
        }

        // A missing parent or a parent that is not a collection ends with null, not an exception.
        if (ic == null || !ic.isCollection())
            return null;

        IResource res = null;

        try {
            // Created with the two further arguments null. NotSupportedException maps to code 1
            // and AccessDeniedException to code 2; the rest map as in getResource.
            res = ic.createResource(name, null, null);
        }
        catch (NotSupportedException e) {
            throw new XFResourceException(1, resURI);
        }
        catch (AccessDeniedException e) {
            throw new XFResourceException(2, resURI);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        // A null from the repository is passed on as null instead of being wrapped.
        if (res == null)
            return null;
        else
            return new wcmXFBuilderResource(res);
    }

    /**
     *
     * @param resURI
     * @return new collection
     */
    public IXFBuilderResource createCollection(String resURI) throws XFResourceException {
        // Unlike createResource, this creates missing ancestors first, one level per recursive
        // call.
        if (!checkURI(resURI))
            return null;

        RID uri = RID.getRID(resURI);
        if (uri == null)
            return null;
        RID path = uri.parent();
        String name = uri.name().toString();
        // The parent's string form feeds both the existence test and the recursion.
        String parent = path.toString();

        // The recursion walks upward until it finds an existing ancestor, then creates each level
        // on the way back. For example, with "/a/b/c" and only "/a" present, this call recurses
        // for "/a/b", which finds "/a" and creates "b"; this call then creates "c". The recursive
        // result is ignored, so a failure shows up as an exception from that call or as code 7
        // below.
        if (!existCollection(parent))
            createCollection(parent);

        ICollection ic = null;
        try {
            IResource ir = m_wcmResFac.getResource(path, m_resContext);
            // Unlike createResource, a missing parent or a non-collection parent is an exception
            // here: code 7 or code 10, carrying the parent string. existCollection also reports
            // true for a plain resource, so such a parent in the path ends here with code 10.
            if (ir == null)
                throw new XFResourceException(7, parent);
            if (!ir.isCollection())
                throw new XFResourceException(10, parent);
            ic = (ICollection) ir;
        }
        catch (LockedException e) {
            throw new XFResourceException(3, parent);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, parent);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, parent);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, parent);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, parent);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, parent);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, parent);
        }

        ICollection col = null;
        try {
            // Creation errors map as in createResource, keyed to the full URI.
            col = ic.createCollection(name, null, null);
        }
        catch (NotSupportedException e) {
            throw new XFResourceException(1, resURI);
        }
        catch (AccessDeniedException e) {
            throw new XFResourceException(2, resURI);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        return new wcmXFBuilderResource(col);
    }

    /**
     *
     * @param resURI
     */
    public void deleteCollection(String resURI) throws XFResourceException {
        // Returns quietly for a null or empty URI or for a path where nothing exists, so deleting
        // twice is not an error.
        if (!checkURI(resURI))
            return;
        if (!existCollection(resURI))
            return;

        RID uri = RID.getRID(resURI);
        if (uri == null)
            return;

        ICollection ic = null;
        try {
            IResource ir = m_wcmResFac.getResource(uri, m_resContext);
            // The resource must be a collection; a plain resource at this path gives code 10 and
            // is left in place.
            if (ir == null)
                throw new XFResourceException(7, resURI);
            if (!ir.isCollection())
                throw new XFResourceException(10, resURI);
            ic = (ICollection) ir;
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        try {
            // Delete errors map like creation errors: code 1 for not supported, 2 for access
            // denied, then the shared codes.
            ic.delete();
        }
        catch (NotSupportedException e) {
            throw new XFResourceException(1, resURI);
        }
        catch (AccessDeniedException e) {
            throw new XFResourceException(2, resURI);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }
    }

    /**
     *
     * @param resURI
     */
    public void deleteResource(String resURI) throws XFResourceException {
        // Same quiet return as deleteCollection for null, empty or absent URIs, but with no
        // collection check, so a collection at this URI is deleted too.
        if (!checkURI(resURI))
            return;
        if (!existResource(resURI))
            return;

        RID uri = RID.getRID(resURI);
        if (uri == null)
            return;

        IResource ir = null;
        try {
            ir = m_wcmResFac.getResource(uri, m_resContext);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        // When the existence check passed but the fetch still returned null, this is reported as
        // code 7.
        if (ir == null)
            throw new XFResourceException(7, resURI);

        try {
            ir.delete();
        }
        catch (NotSupportedException e) {
            throw new XFResourceException(1, resURI);
        }
        catch (AccessDeniedException e) {
            throw new XFResourceException(2, resURI);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }
    }

    /**
     *
     * @param resURI
     * @return names of the child collections
     */
    public LinkedList getChildrens(String resURI) throws XFResourceException {
        // Defaults to child collections only.
        return getChildrens(resURI, true);
    }

    /**
     *
     * @param resURI
     * @param collectionsonly true for the child collections, false for the other child resources
     * @return names of the matching child resources
     */
    public LinkedList getChildrens(String resURI, boolean collectionsonly) throws XFResourceException {
        // Returns null when the URI is null, empty or absent, and an empty list when the
        // collection has no children.
        LinkedList ll = new LinkedList();
        IResourceList list = null;
        IResource ir = null;
        IResourceListIterator it = null;
        IResource res = null;

        if (!checkURI(resURI))
            return null;
        // existCollection is true for plain resources too; such a resource is rejected below with
        // code 10.
        if (!existCollection(resURI))
            return null;

        RID uri = RID.getRID(resURI);
        if (uri == null)
            return null;

        ICollection ic = null;
        try {
            // The result is checked with isCollection before it is cast to ICollection.
            ir = m_wcmResFac.getResource(uri, m_resContext);
            // A null fetch after the existence check gives code 7.
            if (ir == null)
                throw new XFResourceException(7, resURI);
            if (!ir.isCollection())
                throw new XFResourceException(10, resURI);
            ic = (ICollection) ir;
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        try {
            // Listing the children maps AccessDeniedException to code 2 in addition to the shared
            // codes.
            list = ic.getChildren();
        }
        catch (AccessDeniedException e) {
            throw new XFResourceException(2, resURI);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, resURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, resURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, resURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, resURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, resURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, resURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, resURI);
        }

        // A null or empty child list, or a null iterator, returns the empty list created at the
        // start.
        if (list==null || list.size()<=0)
            return ll;

        it = list.listIterator();

        if (it == null)
            return ll;

        // Replaces the list from the start with a fresh empty one before filling it.
        ll = new LinkedList();
        while (it.hasNext()) {
            res = it.next();
            // && binds tighter than ||, so a child is kept when its collection flag matches
            // collectionsonly: collections for true, other resources for false. For example,
            // children folder "x" and file "y.xml" with collectionsonly false give ["y.xml"].
            if (res.isCollection() && collectionsonly || !res.isCollection() && !collectionsonly) {
                try {
                    // Names are added in the iterator's order. A failing getName aborts the whole
                    // listing with the mapped code rather than skipping that child.
                    ll.add(res.getName());
                }
                catch (LockedException e) {
                    throw new XFResourceException(3, resURI);
                }
                catch (ResourceReadOnlyException e) {
                    throw new XFResourceException(4, resURI);
                }
                catch (CheckedOutException e) {
                    throw new XFResourceException(5, resURI);
                }
                catch (AuthorizationRequiredException e) {
                    throw new XFResourceException(6, resURI);
                }
                catch (ResourceNotFoundException e) {
                    throw new XFResourceException(7, resURI);
                }
                catch (InvalidNameException e) {
                    throw new XFResourceException(8, resURI);
                }
                catch (ResourceException e) {
                    throw new XFResourceException(0, resURI);
                }
            }
        }

        return ll;
    }

    /**
     *
     * @param colURI
     * @return true if the collection exists
     */
    public boolean existCollection(String colURI) throws XFResourceException {
        // Delegates to existResource, so it also returns true for a plain resource; isCollection
        // additionally checks the type.
        return existResource(colURI);
    }

    /**
     *
     * @param colURI
     * @return true if the resource is a collection
     */
    public boolean isCollection(String colURI) throws XFResourceException {
        // Returns false rather than throwing for a null or empty URI or an absent resource.
        if (!checkURI(colURI))
            return false;
        if (!existResource(colURI))
            return false;

        IResource res = null;
        RID uri = RID.getRID(colURI);
        if (uri == null)
            return false;

        try {
            res = m_wcmResFac.getResource(uri, m_resContext);
        }
        catch (LockedException e) {
            throw new XFResourceException(3, colURI);
        }
        catch (ResourceReadOnlyException e) {
            throw new XFResourceException(4, colURI);
        }
        catch (CheckedOutException e) {
            throw new XFResourceException(5, colURI);
        }
        catch (AuthorizationRequiredException e) {
            throw new XFResourceException(6, colURI);
        }
        catch (ResourceNotFoundException e) {
            throw new XFResourceException(7, colURI);
        }
        catch (InvalidNameException e) {
            throw new XFResourceException(8, colURI);
        }
        catch (ResourceException e) {
            throw new XFResourceException(0, colURI);
        }

        // The resource is fetched again after the existence test, and its own collection flag
        // gives the answer.
        return res.isCollection();
    }

    /**
     * Shared guard: logs a warning for null or empty input and returns false. Callers then return
     * null, false or nothing instead of throwing.
     */
    private boolean checkURI(String resURI) {
        if (resURI == null || resURI.equals("")) {
            log.warningT("resource URI null or empty");
            return false;
        }
        else
            return true;
    }
}
