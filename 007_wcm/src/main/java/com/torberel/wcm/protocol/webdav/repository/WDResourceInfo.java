/*
 * Wraps one repository resource for the WebDAV layer and reads each of its attributes at most
 * once, keeping the result in a field so later calls return the same value. Most property-backed
 * getters go through getProperties, which fetches the resource's property map once and reuses it.
 * The private getBoolean, getString and getDate helpers then pick single entries from that map.
 * The ACL wrapper is also built once; owner, owner display name and privilege lookups all reuse
 * it. A value is only cached when non-null, so getters whose source yields null ask the resource
 * again on each call.
 */
package com.torberel.wcm.protocol.webdav.repository;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.repository.acl.IPrivilege;
import com.torberel.wcm.protocol.webdav.repository.acl.WDAcl;
import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.IBindableResource;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.ICollectionVersionResource;
import com.torberel.wcm.repository.IOrderableCollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ISupportedOptionSet;
import com.torberel.wcm.repository.IVersionControlledResource;
import com.torberel.wcm.repository.IVersionHistoryResource;
import com.torberel.wcm.repository.IVersionResource;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.enums.OrderType;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URL;

import java.util.Date;
import java.util.Set;

public class WDResourceInfo
{

  private final IResource resource;
  private ISupportedOptionSet supportedOptions;
  private Date creationDate;
  private Date lastModified;
  /**
   * Holds either the fetched IPropertyMap or the ResourceException that fetching it threw, so a
   * failed read is rethrown on every later call rather than retried.
   */
  private Object properties;
  private RID rid;
  private String description;
  private String displayName;
  private RID owner;
  private String ownerDisplayname;
  private LinkType linkType;
  private URL targetURL;
  private String revisionID;
  private IResourceList versionResources;
  private WDAcl acl;
  private IPrivilege supportedPrivilege;
  private Set currentUserPrivileges;
  private IContent content;
  private Boolean readOnly;
  private Boolean isHidden;
  private Boolean isVersioned;
  private Boolean isRevision;
  private Boolean isCheckedOut;

  /**
   * Only set when an orderable or collection-version view supplies a type; the fallback constants
   * are returned without being stored here.
   */
  private IUri orderingType = null;

  public WDResourceInfo(IResource resource)
  {
    this(resource, null);
  }

  /**
   * A non-null versionResources list is used as-is by getVersionResources, which then never looks
   * up the resource's version history.
   */
  public WDResourceInfo(IResource resource, IResourceList versionResources)
  {
    this.resource = resource;
    this.versionResources = versionResources;

  }

  public ISupportedOptionSet getSupportedOptions()
  {
    if (this.supportedOptions == null)
    {
      this.supportedOptions = resource.getSupportedOptions();
    }
    return this.supportedOptions;
  }

  /**
   * Built lazily and shared by getOwner, getOwnerDisplayname, hasAclSupport and both privilege
   * getters, so the ACL is constructed at most once per instance.
   */
  public WDAcl getAcl() throws ResourceException
  {
    if (this.acl == null)
    {
      this.acl = new WDAcl(resource);
    }
    return this.acl;
  }

  public String getName() throws ResourceException
  {
    return this.resource.getName();
  }

  public Date getCreationDate() throws ResourceException
  {
    if (this.creationDate == null)
      this.creationDate = getDate(WDPropertyDef.creationdate.getInternalName(), null);
    return this.creationDate;
  }

  public Date getLastModified() throws ResourceException
  {
    if (this.lastModified == null)
      this.lastModified = this.getDate(WDPropertyDef.getlastmodified.getInternalName(), null);
    return this.lastModified;
  }

  public String getDescription() throws ResourceException
  {
    if (this.description == null)
      this.description = getString(PropertyName.createDescription(), null);
    return this.description;
  }

  public String getDisplayName() throws ResourceException
  {
    if (this.displayName == null)
      this.displayName = getString(WDPropertyDef.displayname.getInternalName(), null);
    return this.displayName;
  }

  /**
   * Tries the orderable-collection view first, then the collection-version view; only when neither
   * applies does it fall back to the plain collection's order type.
   */
  public IUri getOrderingType() throws ResourceException
  {
    if (this.orderingType == null)
    {
      IOrderableCollection oc = (IOrderableCollection) this.resource.as(IOrderableCollection.class);
      if (oc != null)
      {
        this.orderingType = oc.getOrderingType();
      }
      else
      {
        ICollectionVersionResource cv = (ICollectionVersionResource) this.resource.as(ICollectionVersionResource.class);
        if (cv == null)
        {
          if (this.resource.isCollection())
          {
            // A MANUAL order type maps to the custom ordering constant and anything else to
            // unordered; this result is not cached, so it is recomputed on every call.
            return ((ICollection) this.resource).getOrderType().equals(OrderType.MANUAL) ? Consts.ORDERING_TYPE_CUSTOM : Consts.ORDERING_TYPE_UNORDERED;
          }
          else
          {
            return Consts.ORDERING_TYPE_UNORDERED;
          }
        }
        this.orderingType = cv.getOrderingType();
      }
    }

    return this.orderingType;
  }

  public RID getOwner() throws ResourceException
  {
    if (this.owner == null)
    {
      // When the ACL has no owner, the field stays null and the owner is looked up again on the
      // next call.
      IUMPrincipal principal = getAcl().getOwner();
      if (principal != null)
      {
        this.owner = WDPrincipals.getRid(principal);
      }
    }
    return this.owner;
  }

  public String getOwnerDisplayname() throws ResourceException
  {
    if (this.ownerDisplayname == null)
    {
      IUMPrincipal principal = getAcl().getOwner();
      if (principal != null)
      {
        this.ownerDisplayname = principal.getDisplayName();
      }
    }
    return this.ownerDisplayname;
  }

  public RID getRID() throws ResourceException
  {
    if (this.rid == null)
    {
      // The access RID is preferred; an empty one (length 0) falls back to the resource's own RID.
      this.rid = resource.getAccessRID();
      if (this.rid.length() == 0)
        this.rid = resource.getRID();
    }
    return this.rid;
  }

  public boolean isReadOnly() throws ResourceException
  {
    if (this.readOnly == null)
    {
      // A missing read-only property counts as false.
      this.readOnly = new Boolean(this.getBoolean(PropertyName.createReadOnly(), false));
    }
    return this.readOnly.booleanValue();
  }

  public boolean isHidden() throws ResourceException
  {
    if (this.isHidden == null)
    {
      this.isHidden = this.getBoolean(WDPropertyDef.ishidden.getInternalName(), false) ? Boolean.TRUE : Boolean.FALSE;
    }
    return this.isHidden.booleanValue();
  }

  public boolean isCollection()
  {
    return resource.isCollection();
  }

  // For internal links resource.isCollection() may return true, but we must know if we have a real collection
  // or a link.
  public boolean isRealCollection()
  {
    try
    {
      // Internal links report as collections, so only a collection whose link type is not INTERNAL
      // counts; if the link type cannot be read, the plain collection flag is used instead.
      return resource.isCollection() && !LinkType.INTERNAL.equals(getLinkType());
    }
    catch (ResourceException ex)
    {
      return resource.isCollection();
    }
  }

  public IContent getContent(boolean unfiltered) throws ResourceException, AccessDeniedException
  {
    if (this.content == null)
    {
      // Real collections and both external and internal links have no body, so null is returned
      // without caching. getLinkType never returns null, so these equals calls cannot fail on a
      // null receiver.
      if (this.isRealCollection() || this.getLinkType().equals(LinkType.EXTERNAL) || this.getLinkType().equals(LinkType.INTERNAL))
        return null;

      // The unfiltered flag only matters on the first call that loads content; once cached, the
      // same content is returned whatever flag later calls pass.
      if (unfiltered)
        this.content = resource.getUnfilteredContent();
      else
        this.content = resource.getContent();
    }

    return this.content;
  }

  public IPropertyMap getProperties() throws ResourceException
  {
    if(this.properties == null)
    {
      try
      {
        this.properties = resource.getProperties();
      }
      catch(ResourceException ex)
      {
        // The exception is stored before being rethrown so the instanceof check below rethrows the
        // same exception on subsequent calls.
        this.properties = ex;
        throw ex;
      }
    }

    if(this.properties instanceof IPropertyMap)
      return (IPropertyMap) this.properties;
    else
      throw (ResourceException) this.properties;
  }

  public IProperty getProperty(IPropertyName pname) throws ResourceException
  {
    return getProperties().get(pname);
  }

  public String getTargetURL() throws ResourceException
  {
    if(this.targetURL == null)
    {
      this.targetURL = resource.getTargetURL();
    }

    // The URL object is cached but the caller receives its string form; a null target URL is
    // re-requested from the resource each time.
    return (this.targetURL!=null) ? this.targetURL.toString() : null;
  }

  public LinkType getLinkType() throws ResourceException
  {
    if(this.linkType == null)
    {
      this.linkType = resource.getLinkType();
      // Normalising null to NONE lets callers compare with equals on the result without a null
      // check.
      if (this.linkType == null)
        this.linkType = LinkType.NONE;
    }
    return this.linkType;
  }

  public boolean isVersioned() throws ResourceException
  {
    if (this.isVersioned == null)
    {
      this.isVersioned = new Boolean(resource.isVersioned());
    }
    return this.isVersioned.booleanValue();
  }

  public boolean isRevision()
  {
    if (this.isRevision == null)
    {
      this.isRevision = new Boolean(resource.isRevision());
    }
    return this.isRevision.booleanValue();
  }

  public IResource getResource()
  {
    return this.resource;
  }

  public String getRevisionID()
  {
    if (this.revisionID == null)
    {
      this.revisionID = resource.getRevisionID();
    }
    return this.revisionID;
  }

  public boolean isCheckedOut() throws ResourceException
  {
    if (this.isCheckedOut == null)
    {
      this.isCheckedOut = new Boolean(resource.isCheckedOut());
    }
    return this.isCheckedOut.booleanValue();
  }

  public IResourceList getVersionResources() throws ResourceException, NotSupportedException
  {
    // The history is resolved in a fixed order: the version-controlled view's history resource,
    // then a version resource's history, and finally the resource's own getVersionHistory when
    // neither yields an IVersionHistoryResource.
    if (this.versionResources == null)
    {
      IVersionControlledResource vcr = this.asVersionControlledResource();
      // The history resource is obtained from the version-controlled view and then narrowed with
      // as(); a null from as() leaves vhr null and moves on to the version-resource branch.
      IVersionHistoryResource vhr = vcr == null ? null : (IVersionHistoryResource) vcr.getVersionHistoryResource().as(IVersionHistoryResource.class);
      if (vhr == null)
      {
        IVersionResource vr = this.asVersionResource();
        if (vr != null)
        {
          vhr = (IVersionHistoryResource) vr.getVersionHistoryResource().as(IVersionHistoryResource.class);
        }
      }
      if (vhr == null)
      {
        this.versionResources = resource.getVersionHistory();
      }
      else
      {
        // With a history resource available, its full version resource set is used in preference
        // to the resource's own version history.
        this.versionResources = vhr.getVersionResourceSet();
      }
    }
    return this.versionResources;
  }

  public boolean hasAclSupport() throws ResourceException
  {
    // ACL support depends on whether the ACL wrapper found a manager for this resource.
    return this.getAcl().hasManager();
  }

  /**
   * Cached after the first non-null answer from the ACL; repeated calls return that same privilege
   * object.
   */
  public IPrivilege getSupportedPrivileges() throws ResourceException
  {
    if (this.supportedPrivilege == null)
    {
      this.supportedPrivilege = this.getAcl().getSupported();
    }
    return this.supportedPrivilege;
  }

  public Set getCurrentUserPrivileges() throws ResourceException
  {
    if (this.currentUserPrivileges == null)
    {
      this.currentUserPrivileges = this.getAcl().getCurrentUserSet();
    }
    return this.currentUserPrivileges;
  }

  /**
   * Tests whether the wrapped resource can be viewed as a user-management principal; asPrincipal
   * returns that view.
   */
  public boolean isPrincipal() throws ResourceException
  {
    return this.getResource().isA(IUMPrincipal.class);
  }

  public IUMPrincipal asPrincipal() throws ResourceException
  {
    return (IUMPrincipal) this.getResource().as(IUMPrincipal.class);
  }

  /**
   * Each as... method asks the resource for the requested interface view and casts the result; the
   * views are not cached.
   */
  public IVersionControlledResource asVersionControlledResource() throws ResourceException
  {
    return (IVersionControlledResource) this.getResource().as(IVersionControlledResource.class);
  }

  public IVersionHistoryResource asVersionHistoryResource() throws ResourceException
  {
    return (IVersionHistoryResource) this.getResource().as(IVersionHistoryResource.class);
  }

  public IVersionResource asVersionResource() throws ResourceException
  {
    return (IVersionResource) this.getResource().as(IVersionResource.class);
  }

  public IBindableResource asBindableResource() throws ResourceException
  {
    return (IBindableResource) this.getResource().as(IBindableResource.class);
  }
  
  public ICollectionVersionResource asCollectionVersionResource() throws ResourceException
  {
    return (ICollectionVersionResource) this.getResource().as(ICollectionVersionResource.class);
  }

  public boolean isVhr() throws ResourceException
  {
    return this.getResource().isA(IVersionHistoryResource.class);
  }

  /**
   * Reads from the shared property map, so a failed map fetch surfaces here as its stored
   * exception; a missing property yields defVal. For example, isHidden passes false, so an absent
   * hidden flag reads as not hidden.
   */
  private boolean getBoolean(IPropertyName pname, boolean defVal) throws ResourceException
  {
    IPropertyMap pm = this.getProperties();
    IProperty prop = pm.get(pname);
    return prop != null ? prop.getBooleanValue() : defVal;
  }

  /**
   * getDescription and getDisplayName pass null as default, so an absent property leaves their
   * field null and the lookup repeats on each call.
   */
  private String getString(IPropertyName pname, String defVal) throws ResourceException
  {
    IPropertyMap pm = this.getProperties();
    IProperty prop = pm.get(pname);
    return prop != null ? prop.getValueAsString() : defVal;
  }

  /**
   * Both date getters pass a null default, so a resource without the date property is queried
   * again on every call.
   */
  private Date getDate(IPropertyName pname, Date defVal) throws ResourceException
  {
    IPropertyMap pm = this.getProperties();
    IProperty prop = pm.get(pname);
    return prop != null ? prop.getDateValue() : defVal;
  }

}
