/*
 * Holds one ACL's ID, object type, owners, ordered entries and the change level they were read at.
 * addEntry, removeEntry, set, addOwner and removeOwner each pass checkChangeAllowed, write through
 * m_databaseConnection and, once the write succeeds, call reloadAclEntries, which swaps in a fresh
 * read through init. Permission checks, owner tests and getEntries use only the in-memory lists,
 * so they show the state of the last load. Lock state and isUpToDate query the database on every
 * call. Each IPrincipal overload converts with toUM and delegates to its IUMPrincipal version.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.util.acl.AclEntryList;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.AlreadyAssignedToAclException;
import com.torberel.wcm.util.acl.IAcl4Tx;
import com.torberel.wcm.util.acl.IAclEntry;
import com.torberel.wcm.util.acl.IAclEntryList;
import com.torberel.wcm.util.acl.IAclEntryListIterator;
import com.torberel.wcm.util.acl.IAclEntryRaw;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionListIterator;
import com.torberel.wcm.util.acl.IObjectType;
import com.torberel.wcm.util.acl.IUMPrincipalList;
import com.torberel.wcm.util.acl.IUMPrincipalListIterator;
import com.torberel.wcm.util.acl.IUMPrincipalRaw;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.LastOwnerException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.PermissionNotSupportedException;
import com.torberel.wcm.util.acl.UMPrincipalList;
import com.torberel.wcm.util.usermanagement.UMEtoUM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ACL stored by {@link JDBCDatabaseConnectionUncached}: object type, owners and entries ordered
 * by sort index, as read at the given change level. Every change goes to the database first; the
 * ACL then reads its owners, entries and change level anew.
 * <br>
 * Owners (directly, or as members of an owner group or role) are authorized to change the ACL.
 * While the ACL is locked, only the locking user may change it. A permission check walks the
 * entries in sort order; the first entry whose principal covers the checked principal and whose
 * permission contains the requested one decides: a negative entry denies, any other grants. Without
 * such an entry the permission is denied.
 */
public class JDBCAcl implements IAcl4Tx
{
  private static Location s_log = Location.getLocation(JDBCAcl.class);

  protected final JDBCDatabaseConnectionUncached m_databaseConnection;
  private final String m_aclID;
  private final IObjectType m_objectType;
  /**
   * These three fields are not final because init replaces them as a whole on every reload.
   */
  private UMPrincipalList m_owners;
  private AclEntryList m_entries;
  private long m_changeLevel;

  public JDBCAcl (
    JDBCDatabaseConnectionUncached databaseConnection_,
    String aclID_,
    IObjectType objectType_,
    UMPrincipalList owners_,
    AclEntryList entries_,
    long changeLevel_
  )
  {
    // Owner and entry lists must be non-null but may be empty; the change level is taken as given.
    if (databaseConnection_ == null || aclID_ == null || objectType_ == null || owners_ == null || entries_ == null)
    {
      throw new IllegalArgumentException();
    }

    m_databaseConnection = databaseConnection_;
    m_aclID = aclID_;
    m_objectType = objectType_;
    init(owners_, entries_, changeLevel_);
  }

  private void init (UMPrincipalList owners_, AclEntryList entries_, long changeLevel_)
  {
    m_owners = owners_;
    m_entries = entries_;
    m_changeLevel = changeLevel_;
    // The entries read from the database know their ACL, so their setters reload it.
    IAclEntryListIterator it = entries_.iterator();
    while (it.hasNext())
    {
      IAclEntry entry = it.next();
      // Only JDBCAclEntry instances get the back reference; other entry types in the list are left
      // unbound.
      if (entry instanceof JDBCAclEntry)
      {
        ((JDBCAclEntry)entry).setAcl(this);
      }
    }
  }

  public String getID ()
  {
    return m_aclID;
  }

  public IObjectType getObjectType ()
  {
    return m_objectType;
  }

  public long getChangeLevel ()
  {
    return m_changeLevel;
  }

  /**
   * Reads owners, entries and change level of this ACL from the database again.
   */
  protected void reloadAclEntries () throws AclPersistenceException
  {
    // A JDBCAclRaw passes true, so a reload uses the same raw read that JDBCAclManager.getAclRaw
    // uses and keeps the instance in that mode.
    JDBCAcl acl = m_databaseConnection.getAcl(m_aclID, this instanceof JDBCAclRaw);
    // When the ACL is no longer found, the fields keep their old values and no exception is
    // raised.
    if (acl != null)
    {
      // The fresh object's lists go through init so that their entries are bound to this instance
      // rather than to the temporary one.
      init(acl.m_owners, acl.m_entries, acl.m_changeLevel);
    }
  }

  // ---------------------------------------------------------------- entries

  public boolean addEntry (IUMPrincipal changer, IAclEntry entry)
    throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException
  {
    if (changer == null || entry == null)
    {
      throw new IllegalArgumentException();
    }
    if (!(entry instanceof JDBCAclEntry))
    {
      throw new InvalidClassException();
    }
    JDBCAclEntry jdbcEntry = (JDBCAclEntry)entry;

    if (s_log.beDebug())
    {
      s_log.debugT("addEntry", "acl " + m_aclID + ", changer " + changer.getId());
    }

    // Authorization is checked before the entry's ID and permission, so an unauthorized changer
    // gets NotAuthorizedException even for an invalid entry.
    checkChangeAllowed(changer);
    // An entry belongs to one ACL only; a stored entry has its database ID.
    if (jdbcEntry.getID() > 0)
    {
      throw new AlreadyAssignedToAclException();
    }
    if (!isSupported(jdbcEntry.getPermission()))
    {
      throw new PermissionNotSupportedException();
    }

    int id = m_databaseConnection.addAclEntry(m_aclID, jdbcEntry);
    // A non-positive ID means the insert produced no row, so the method returns false without
    // assigning IDs or reloading.
    if (id <= 0)
    {
      return false;
    }
    // With its IDs set, the same entry object cannot be added again, either here or to another
    // ACL, without getting AlreadyAssignedToAclException.
    jdbcEntry.setIDs(id, m_aclID);
    jdbcEntry.setAcl(this);
    reloadAclEntries();
    return true;
  }

  public boolean addEntry (IPrincipal changer, IAclEntry entry)
    throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException
  {
    return addEntry(toUM(changer), entry);
  }

  public boolean removeEntry (IUMPrincipal changer, IAclEntry entry)
    throws AclPersistenceException, InvalidClassException, NotAuthorizedException
  {
    if (changer == null || entry == null)
    {
      throw new IllegalArgumentException();
    }
    if (!(entry instanceof JDBCAclEntry))
    {
      throw new InvalidClassException();
    }
    JDBCAclEntry jdbcEntry = (JDBCAclEntry)entry;

    checkChangeAllowed(changer);
    // Only entries stored for this ACL can be removed from it.
    if (jdbcEntry.getID() <= 0 || !m_aclID.equals(jdbcEntry.getAclID()))
    {
      // The method returns false without touching the database, for example when the entry was
      // never stored or belongs to another ACL ID.
      return false;
    }
    boolean removed = m_databaseConnection.removeAclEntry(jdbcEntry);
    if (removed)
    {
      // Clearing the IDs makes the entry object addable again.
      jdbcEntry.clearIDs();
      reloadAclEntries();
    }
    return removed;
  }

  public boolean removeEntry (IPrincipal changer, IAclEntry entry)
    throws AclPersistenceException, InvalidClassException, NotAuthorizedException
  {
    return removeEntry(toUM(changer), entry);
  }

  public IAclEntryList getEntries () throws AclPersistenceException
  {
    // This is the list read at the last load; a later reload assigns a new list to the field and
    // leaves this one as it was.
    return m_entries;
  }

  /**
   * Returns the entries held by exactly the given principal.
   */
  public IAclEntryList getEntries (IUMPrincipal user) throws AclPersistenceException
  {
    if (user == null)
    {
      throw new IllegalArgumentException();
    }
    AclEntryList result = new AclEntryList();
    IAclEntryListIterator it = getEntries().iterator();
    while (it.hasNext())
    {
      IAclEntry entry = it.next();
      // samePrincipal matches type and case-insensitive ID only, so entries held by a group or
      // role of the user are not returned, unlike in checkPermission.
      if (samePrincipal(entry.getPrincipal(), user))
      {
        result.add(entry);
      }
    }
    return result;
  }

  public IAclEntryList getEntries (IPrincipal user) throws AclPersistenceException
  {
    return getEntries(toUM(user));
  }

  public boolean set (IUMPrincipal changer, IAclEntryList entries, IUMPrincipalList owners)
    throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException
  {
    if (changer == null || entries == null || owners == null)
    {
      throw new IllegalArgumentException();
    }
    checkChangeAllowed(changer);

    // Check the new entries before anything is changed.
    IAclEntryListIterator it = entries.iterator();
    while (it.hasNext())
    {
      IAclEntry entry = it.next();
      if (!(entry instanceof JDBCAclEntry))
      {
        throw new InvalidClassException();
      }
      if (((JDBCAclEntry)entry).getID() > 0)
      {
        throw new AlreadyAssignedToAclException();
      }
      if (!isSupported(entry.getPermission()))
      {
        throw new PermissionNotSupportedException();
      }
    }

    // The empty-owner check runs after entry validation but before any write, so a rejected call
    // leaves the stored ACL unchanged.
    if (owners.size() == 0)
    {
      throw new AclPersistenceException("An ACL needs at least one owner", null);
    }

    // New owners are added before the old ones are removed, so the ACL never lacks an owner.
    List newOwners = new ArrayList();
    IUMPrincipalListIterator ot = owners.iterator();
    while (ot.hasNext())
    {
      IUMPrincipal owner = ot.next();
      newOwners.add(owner);
      m_databaseConnection.addOwner(m_aclID, owner);
    }
    // The stored owners are read afresh rather than taken from m_owners, and each one missing from
    // the new list, compared by samePrincipal, is removed.
    IUMPrincipalListIterator old = m_databaseConnection.getOwners(m_aclID, true).iterator();
    while (old.hasNext())
    {
      IUMPrincipal owner = old.next();
      if (!containsPrincipal(newOwners, owner))
      {
        try
        {
          m_databaseConnection.removeOwner(m_aclID, owner);
        }
        catch (LastOwnerException e)
        {
          // set does not declare LastOwnerException, so it is passed on wrapped in
          // AclPersistenceException.
          throw new AclPersistenceException(e.getMessage(), e);
        }
      }
    }

    // Old entries are read from the database, not from m_entries, and deleted one by one before
    // the new entries are inserted in list order.
    IAclEntryListIterator oldEntries = m_databaseConnection.getAclEntries(m_aclID, true).iterator();
    while (oldEntries.hasNext())
    {
      m_databaseConnection.removeAclEntry((JDBCAclEntry)oldEntries.next());
    }
    it = entries.iterator();
    while (it.hasNext())
    {
      JDBCAclEntry entry = (JDBCAclEntry)it.next();
      int id = m_databaseConnection.addAclEntry(m_aclID, entry);
      // An entry whose insert returns no ID stays unassigned, and set still returns true.
      if (id > 0)
      {
        entry.setIDs(id, m_aclID);
      }
    }
    reloadAclEntries();
    return true;
  }

  public boolean set (IPrincipal changer, IAclEntryList entries, List owners)
    throws AclPersistenceException, InvalidClassException, NotAuthorizedException, AlreadyAssignedToAclException, PermissionNotSupportedException
  {
    UMPrincipalList umOwners = new UMPrincipalList();
    // A null owner list becomes an empty list, so the IUMPrincipal overload then rejects it with
    // "An ACL needs at least one owner".
    if (owners != null)
    {
      for (Iterator it = owners.iterator(); it.hasNext();)
      {
        umOwners.add(toUM((IPrincipal)it.next()));
      }
    }
    return set(toUM(changer), entries, umOwners);
  }

  // ---------------------------------------------------------------- permission check

  public boolean checkPermission (IUMPrincipal principal, IAclPermission requestedPermission) throws AclPersistenceException
  {
    if (principal == null || requestedPermission == null)
    {
      throw new IllegalArgumentException();
    }

    // The first matching entry decides. Example: with entries [deny read to group G, grant read to
    // user U] and U a member of G, read for U is denied, because the group entry comes first.
    IAclEntryListIterator it = getEntries().iterator();
    while (it.hasNext())
    {
      IAclEntry entry = it.next();
      if (covers(entry.getPrincipal(), principal) && entry.checkPermission(requestedPermission))
      {
        if (s_log.beDebug())
        {
          s_log.debugT("checkPermission", "acl " + m_aclID + ", principal " + principal.getId() + ", permission " + requestedPermission.getName() + ": " + (entry.isNegative() ? "denied" : "granted"));
        }
        return !entry.isNegative();
      }
    }
    // No entry both covers the principal and contains the permission, including the case of an
    // empty ACL.
    return false;
  }

  public boolean checkPermission (IPrincipal principal, IAclPermission requestedPermission) throws AclPersistenceException
  {
    return checkPermission(toUM(principal), requestedPermission);
  }

  // ---------------------------------------------------------------- owners

  public boolean addOwner (IUMPrincipal caller, IUMPrincipal newOwner) throws AclPersistenceException, NotAuthorizedException
  {
    if (caller == null || newOwner == null)
    {
      throw new IllegalArgumentException();
    }
    checkChangeAllowed(caller);
    // When the database reports no addition, no reload happens and the in-memory owners stay as
    // they were.
    boolean added = m_databaseConnection.addOwner(m_aclID, newOwner);
    if (added)
    {
      reloadAclEntries();
    }
    return added;
  }

  public boolean addOwner (IPrincipal caller, IPrincipal principal) throws AclPersistenceException, NotAuthorizedException
  {
    return addOwner(toUM(caller), toUM(principal));
  }

  public boolean removeOwner (IUMPrincipal caller, IUMPrincipal owner) throws AclPersistenceException, NotAuthorizedException, LastOwnerException
  {
    if (caller == null || owner == null)
    {
      throw new IllegalArgumentException();
    }
    checkChangeAllowed(caller);
    boolean removed = m_databaseConnection.removeOwner(m_aclID, owner);
    if (removed)
    {
      reloadAclEntries();
    }
    return removed;
  }

  public boolean removeOwner (IPrincipal caller, IPrincipal owner) throws AclPersistenceException, NotAuthorizedException, LastOwnerException
  {
    return removeOwner(toUM(caller), toUM(owner));
  }

  /**
   * True if the principal itself is one of the owners.
   */
  public boolean isOwner (IUMPrincipal principal) throws AclPersistenceException
  {
    if (principal == null)
    {
      throw new IllegalArgumentException();
    }
    // Only the in-memory owners from the last load are compared, so owners added through another
    // instance are not seen until a reload.
    IUMPrincipalListIterator it = m_owners.iterator();
    while (it.hasNext())
    {
      if (samePrincipal(it.next(), principal))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isOwner (IPrincipal principal) throws AclPersistenceException
  {
    return isOwner(toUM(principal));
  }

  /**
   * True if the principal is an owner, or a member of an owner group or role.
   */
  public boolean isAuthorized (IUMPrincipal principal) throws AclPersistenceException
  {
    if (principal == null)
    {
      throw new IllegalArgumentException();
    }
    IUMPrincipalListIterator it = m_owners.iterator();
    while (it.hasNext())
    {
      // covers also accepts groups and roles, so a member of an owner group counts as authorized
      // but not, in isOwner, as an owner.
      if (covers(it.next(), principal))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isAuthorized (IPrincipal principal) throws AclPersistenceException
  {
    return isAuthorized(toUM(principal));
  }

  public IUMPrincipalList getOwners () throws AclPersistenceException
  {
    return m_owners;
  }

  public List getOwnersUME () throws AclPersistenceException
  {
    return toUME(getOwners());
  }

  // ---------------------------------------------------------------- locking

  /**
   * Locks the ACL for the principal, who must be authorized. Returns false if the ACL is already
   * locked by someone else.
   */
  public boolean lock (IUMPrincipal principal) throws AclPersistenceException, NotAuthorizedException
  {
    if (principal == null)
    {
      throw new IllegalArgumentException();
    }
    if (!isAuthorized(principal))
    {
      throw new NotAuthorizedException();
    }
    // The lock is read from the database, so a lock set through another instance is seen here.
    IUser lockingUser = m_databaseConnection.getAclLockingUser(m_aclID);
    if (lockingUser != null)
    {
      // If the caller already holds the lock, the result is true with no write; if someone else
      // holds it, the result is false.
      return samePrincipal(lockingUser, principal);
    }
    boolean locked = m_databaseConnection.lockAcl(m_aclID, principal);
    if (locked)
    {
      // After a successful lock the ACL reloads, as it does after other changes.
      reloadAclEntries();
    }
    return locked;
  }

  public boolean lock (IPrincipal principal) throws AclPersistenceException, NotAuthorizedException
  {
    return lock(toUM(principal));
  }

  public boolean isLocked () throws AclPersistenceException
  {
    return m_databaseConnection.isAclLocked(m_aclID);
  }

  public IUMPrincipal getLockingUser () throws AclPersistenceException
  {
    return m_databaseConnection.getAclLockingUser(m_aclID);
  }

  public IPrincipal getLockingUserUME () throws AclPersistenceException
  {
    IUMPrincipal lockingUser = getLockingUser();
    try
    {
      // A missing lock stays null rather than being passed to the converter.
      return lockingUser == null ? null : UMEtoUM.convert(lockingUser);
    }
    catch (UMException e)
    {
      throw new AclPersistenceException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks the ACL. The locking user or an authorized principal may do so.
   */
  public void unlock (IUMPrincipal principal) throws AclPersistenceException, NotAuthorizedException
  {
    if (principal == null)
    {
      throw new IllegalArgumentException();
    }
    IUser lockingUser = m_databaseConnection.getAclLockingUser(m_aclID);
    if (lockingUser == null)
    {
      // With no lock present, the call returns at once, even for a principal that is not
      // authorized.
      return;
    }
    // Either the lock holder or any owner-covered principal may release the lock, so an owner can
    // break another user's lock.
    if (!samePrincipal(lockingUser, principal) && !isAuthorized(principal))
    {
      throw new NotAuthorizedException();
    }
    if (m_databaseConnection.unlockAcl(m_aclID))
    {
      reloadAclEntries();
    }
  }

  public void unlock (IPrincipal principal) throws AclPersistenceException, NotAuthorizedException
  {
    unlock(toUM(principal));
  }

  // ---------------------------------------------------------------- descendants, state

  public boolean hasDescendantsWithAcl (String path) throws AclPersistenceException
  {
    // The path is forwarded as given and is not tied to this ACL's ID.
    return m_databaseConnection.hasDescendantsWithAcl(path);
  }

  public List getDescendantsWithAcl (String path) throws AclPersistenceException
  {
    return m_databaseConnection.getDescendantsWithAcl(path);
  }

  public boolean isReadOnly () throws AclPersistenceException
  {
    return false;
  }

  public boolean isUpToDate () throws AclPersistenceException
  {
    // Compares the change level read at the last load with the one stored now; a reload after each
    // change keeps them in step for this instance's own writes.
    return m_databaseConnection.isAclUpToDate(m_aclID, m_changeLevel);
  }

  public String toString ()
  {
    return "JDBCAcl[" + m_aclID + ", " + m_objectType.getName() + ", level " + m_changeLevel + "]";
  }

  // ---------------------------------------------------------------- helpers

  /**
   * Throws NotAuthorizedException unless the changer is authorized and the ACL is not locked by
   * someone else.
   */
  private void checkChangeAllowed (IUMPrincipal changer) throws AclPersistenceException, NotAuthorizedException
  {
    // Authorization is tested first, so an unauthorized changer is refused whether or not the ACL
    // is locked.
    if (!isAuthorized(changer))
    {
      throw new NotAuthorizedException();
    }
    IUser lockingUser = m_databaseConnection.getAclLockingUser(m_aclID);
    if (lockingUser != null && !samePrincipal(lockingUser, changer))
    {
      throw new NotAuthorizedException();
    }
  }

  private boolean isSupported (IAclPermission permission) throws AclPersistenceException
  {
    // The supported permissions of this ACL's object type are fetched on each call and compared
    // with equals.
    IAclPermissionListIterator it = m_databaseConnection.getSupportedPermissions(m_objectType).iterator();
    while (it.hasNext())
    {
      if (it.next().equals(permission))
      {
        return true;
      }
    }
    return false;
  }

  static boolean samePrincipal (IUMPrincipal a, IUMPrincipal b)
  {
    if (a == null || b == null)
    {
      return false;
    }
    // A null ID never matches. Example: "Admin" and "admin" of the same type are the same
    // principal, but the same ID under different types is not.
    return a.getType() == b.getType() && a.getId() != null && a.getId().equalsIgnoreCase(b.getId());
  }

  private static boolean containsPrincipal (List principals, IUMPrincipal principal)
  {
    for (Iterator it = principals.iterator(); it.hasNext();)
    {
      if (samePrincipal((IUMPrincipal)it.next(), principal))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True if the holder (an owner or the principal of an entry) stands for the principal: it is the
   * principal itself, a group the principal belongs to, or a role assigned to the principal. A raw
   * holder, not found in user management, only stands for itself.
   */
  static boolean covers (IUMPrincipal holder, IUMPrincipal principal)
  {
    if (samePrincipal(holder, principal))
    {
      return true;
    }
    // After the direct match has failed, a null, or a raw holder, cannot stand for anyone else.
    if (holder == null || principal == null || holder instanceof IUMPrincipalRaw)
    {
      return false;
    }
    switch (holder.getType())
    {
      case 1:
        // For a type 1 holder, the holder's ID is looked up among all parent groups of the
        // principal, ignoring case.
        return contains(principal.getAllParentGroups(), holder.getId());
      case 2:
        if (holder instanceof IRole)
        {
          IRole role = (IRole)holder;
          // A role holder checks its user list when the principal has type 0 and its group list
          // when the principal has type 1; any other principal type gives false.
          return principal.getType() == 0 ? role.containsUser(principal.getId()) : principal.getType() == 1 && role.containsGroup(principal.getId());
        }
        // A type 2 holder that is not an IRole matches only a user whose role IDs include the
        // holder's ID.
        return principal instanceof IUser && contains(((IUser)principal).getRoles(), holder.getId());
      default:
        // Holders of any other type match only through samePrincipal above.
        return false;
    }
  }

  private static boolean contains (String[] ids, String id)
  {
    // A null ID array, such as a principal with no groups or roles, never matches.
    if (ids == null)
    {
      return false;
    }
    for (int i = 0; i < ids.length; i++)
    {
      if (id.equalsIgnoreCase(ids[i]))
      {
        return true;
      }
    }
    return false;
  }

  static IUMPrincipal toUM (IPrincipal principal) throws AclPersistenceException
  {
    try
    {
      return UMEtoUM.convert(principal);
    }
    catch (UserManagementException e)
    {
      // A failed conversion is reported as AclPersistenceException, keeping the original message
      // and cause.
      throw new AclPersistenceException(e.getMessage(), e);
    }
  }

  static List toUME (IUMPrincipalList principals) throws AclPersistenceException
  {
    List result = new ArrayList(principals.size());
    IUMPrincipalListIterator it = principals.iterator();
    try
    {
      while (it.hasNext())
      {
        IPrincipal principal = UMEtoUM.convert(it.next());
        // Principals that convert to null are dropped, so the result can be shorter than the
        // input.
        if (principal != null)
        {
          result.add(principal);
        }
      }
    }
    catch (UMException e)
    {
      // A single failed conversion aborts the whole list.
      throw new AclPersistenceException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * The entries of the list that are not raw.
   */
  static AclEntryList withoutRaw (AclEntryList entries) throws AclPersistenceException
  {
    // The kept entries stay in their original order, so the permission check order is unchanged.
    AclEntryList result = new AclEntryList();
    IAclEntryListIterator it = entries.iterator();
    while (it.hasNext())
    {
      IAclEntry entry = it.next();
      if (!(entry instanceof IAclEntryRaw))
      {
        result.add(entry);
      }
    }
    return result;
  }

  /**
   * The principals of the list that are not raw.
   */
  static UMPrincipalList withoutRaw (UMPrincipalList principals)
  {
    // The kept principals stay in their original order.
    UMPrincipalList result = new UMPrincipalList();
    IUMPrincipalListIterator it = principals.iterator();
    while (it.hasNext())
    {
      IUMPrincipal principal = it.next();
      if (!(principal instanceof IUMPrincipalRaw))
      {
        result.add(principal);
      }
    }
    return result;
  }
}
