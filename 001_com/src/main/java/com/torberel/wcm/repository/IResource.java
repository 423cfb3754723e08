/*
 * The methods are grouped as type adaptation, identity, system properties, content, properties,
 * namespace operations, links, locks and versions. Most declare ResourceException, and those that
 * change the resource also declare NotSupportedException and AccessDeniedException. A caller must
 * therefore expect a repository to refuse an operation it does not offer, or one the context user
 * may not perform.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URL;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A resource of a repository: its name and RID, content, properties, locks, versions and links.
 * Collections are resources too ({@link ICollection}). Resources are handed out by
 * {@link IResourceFactory} for a {@link IResourceContext}.
 */
public interface IResource
{
  // semantic objects

  public boolean isA(Class classRef);

  /**
   * Unlike isA and listTypes, as declares ResourceException, so asking for another class can fail
   * and must be handled.
   */
  public Object as(Class classRef) throws ResourceException;

  public Collection listTypes();

  // identity and context

  public RID getRID() throws ResourceException;

  public RID getAccessRID() throws ResourceException;

  public String getName() throws ResourceException;

  public IResourceContext getContext();

  public IRepositoryManager getRepositoryManager();

  public ISupportedOptionSet getSupportedOptions();

  public boolean isCollection();

  public boolean isReadOnly();

  // system properties

  public String getDisplayName();

  public String getDisplayName(boolean nameIfNotSet);

  public String getDescription() throws ResourceException;

  public Date getLastModified();

  public String getLastModifiedBy() throws ResourceException;

  // content

  public IContent getContent() throws ResourceException, AccessDeniedException;

  /**
   * Both content reads return IContent, which the Content class implements with stream, media
   * type, length, encoding and language.
   */
  public IContent getUnfilteredContent() throws ResourceException, AccessDeniedException;

  public void updateContent(IContent newContent) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Takes new content and a property map in one call, where updateContent and setProperties take
   * them separately.
   */
  public void update(IContent newContent, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  // properties

  public IPropertyMap getProperties() throws ResourceException, AccessDeniedException;

  public IProperty getProperty(IPropertyName propertyName) throws ResourceException, AccessDeniedException;

  public void setProperty(IProperty property) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Takes a raw List, so the compiler does not check that the elements are IProperty.
   */
  public void setProperties(List properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  // namespace operations

  public void delete() throws ResourceException, NotSupportedException, AccessDeniedException;

  public void rename(String newName) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * The ICopyParameter decides overwrite, children and link handling, and with CopyParameter it
   * can collect the first failure when property failures are ignored.
   */
  public IResource copy(RID destinationRID, ICopyParameter copyParameter) throws ResourceException, NotSupportedException, AccessDeniedException;

  // links

  public LinkType getLinkType() throws ResourceException;

  public void setLinkType(LinkType linkType) throws ResourceException, AccessDeniedException;

  public URL getTargetURL() throws ResourceException;

  public IResource getTargetResource() throws ResourceException, AccessDeniedException;

  // locks

  public ILockInfo lock() throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Both lock forms return an ILockInfo, the same type that unlock(ILockInfo) accepts. The
   * ILockProperties argument carries type, scope, depth, timeout and owner, as LockProperties
   * does.
   */
  public ILockInfo lock(ILockProperties lockProperties) throws ResourceException, NotSupportedException, AccessDeniedException;

  public void unlock() throws ResourceException, NotSupportedException, AccessDeniedException;

  public void unlock(ILockInfo lockInfo) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * The collection is walked only through its ILockInfoIterator.
   */
  public ILockInfoCollection getLocks() throws ResourceException;

  public boolean isLocked() throws ResourceException;

  public boolean isLockedByMe() throws ResourceException;

  // versions

  public boolean isVersioned() throws ResourceException;

  public boolean isRevision();

  public String getRevisionID();

  public boolean isCheckedOut() throws ResourceException;

  public ICheckOutInfo checkOut() throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Takes content and properties like update and returns an ICheckInInfo, while checkOut returns
   * an ICheckOutInfo.
   */
  public ICheckInInfo checkIn(IContent newContent, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  public void undoCheckOut() throws ResourceException, NotSupportedException, AccessDeniedException;

  public IResourceList getVersionHistory() throws ResourceException, NotSupportedException, AccessDeniedException;
}
