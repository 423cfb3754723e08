/*
 * The constructor reads the pool and cache names from configuration and obtains one
 * JDBCDatabaseConnectionUncached for this application and manager; most later calls are forwarded
 * to it. IPrincipal overloads convert with JDBCAcl.toUM and delegate to the IUMPrincipal versions.
 * Removing an ACL and changing its ID are authorized here through JDBCAcl.isAuthorized, while
 * changes to one ACL's owners and entries go through JDBCAcl itself. checkPermissions and
 * areAclsUpToDate map an array of ACLs to an array of results, position by position.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.acl.AclExistsException;
import com.torberel.wcm.util.acl.AclLoadClassException;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.AlreadyAssignedToAclException;
import com.torberel.wcm.util.acl.IAcl;
import com.torberel.wcm.util.acl.IAclEntry;
import com.torberel.wcm.util.acl.IAclEntryList;
import com.torberel.wcm.util.acl.IAclEntryListIterator;
import com.torberel.wcm.util.acl.IAclManagerRaw;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionList;
import com.torberel.wcm.util.acl.IObjectType;
import com.torberel.wcm.util.acl.IObjectTypeList;
import com.torberel.wcm.util.acl.IUMPrincipalList;
import com.torberel.wcm.util.acl.IUMPrincipalListIterator;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.InvalidConfigException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.PermissionExistsException;
import com.torberel.wcm.util.acl.PermissionNotSupportedException;
import com.torberel.wcm.util.acl.PermissionUsedException;
import com.torberel.wcm.util.acl.PredefinedPermissionException;
import com.torberel.wcm.util.acl.UMPrincipalList;
import com.torberel.wcm.util.cache.CacheFactory;
import com.torberel.wcm.util.cache.ICache;
import com.torberel.wcm.util.cache.IClusterCacheArea;
import com.torberel.wcm.util.config.ConfigCrutch;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The ACL manager over the ACL tables of a JDBC connection pool, created by
 * {@link com.torberel.wcm.util.acl.AclManagerFactory} from the configurable named by the factory's
 * "cfg" setting in the config plugin /cm/utilities/acl_managers: its "poolid" names the connection
 * pool, its optional "cache" the cache (plugin /cm/utilities/caches) for permissions. The
 * application ID (the namespace the factory passes) and the manager configurable's name select
 * the owner of the ACLs in the shared tables.
 */
public class JDBCAclManager implements IAclManagerRaw
{
  private static final String CFG_PLUGIN_CM_UTILITIES_ACL_MANAGERS = "/cm/utilities/acl_managers";
  private static final String CFG_POOL_ID_KEY = "poolid";
  private static final String CFG_CACHE_KEY = "cache";

  private static Location s_log = Location.getLocation(JDBCAclManager.class);

  private final JDBCDatabaseConnectionUncached m_databaseConnection;
  private final IClusterCacheArea m_cacheArea;

  /**
   * applicationID and managerConfig must not be null; cacheArea is stored unchecked and only
   * handed back by getCacheArea.
   */
  public JDBCAclManager (String applicationID, String managerConfig, IClusterCacheArea cacheArea)
    throws AclLoadClassException, AclPersistenceException, InvalidConfigException
  {
    if (applicationID == null || managerConfig == null)
    {
      throw new IllegalArgumentException();
    }

    String poolID = null;
    String cacheID = null;
    try
    {
      // Configuration is read in a context created for the config service user.
      IConfigClientContext context = IConfigClientContext.createNewerContext(ConfigCrutch.getConfigServiceUserUME());
      IConfigPlugin plugin = Configuration.getInstance().getConfigManager(context).getConfigPlugin(CFG_PLUGIN_CM_UTILITIES_ACL_MANAGERS);
      IConfigurable configurable = plugin == null ? null : plugin.getConfigurable(managerConfig);
      // A missing plugin and a missing configurable both lead to the same InvalidConfigException.
      if (configurable == null)
      {
        throw new InvalidConfigException("ACL manager " + managerConfig + " is not configured in " + CFG_PLUGIN_CM_UTILITIES_ACL_MANAGERS);
      }
      Properties properties = ConfigCrutch.getConfigurableProperties(configurable);
      poolID = properties.getProperty(CFG_POOL_ID_KEY);
      // Without a "cache" setting, the cache is looked up under the manager configurable's own
      // name; for example, a configurable named acl_db uses the cache acl_db.
      cacheID = properties.getProperty(CFG_CACHE_KEY, managerConfig);
    }
    catch (InvalidConfigException e)
    {
      // A config error raised above is passed on unchanged; any other failure below is wrapped,
      // keeping its message.
      throw e;
    }
    catch (Exception e)
    {
      throw new InvalidConfigException(e.getMessage(), e);
    }
    // The pool check sits outside the try, so its message names the missing key directly.
    if (poolID == null)
    {
      throw new InvalidConfigException("missing " + CFG_POOL_ID_KEY + " for ACL manager " + managerConfig);
    }

    ICache permissionCache = null;
    try
    {
      permissionCache = CacheFactory.getInstance().getCache(cacheID);
    }
    catch (Exception e)
    {
      // A failed cache lookup is reported as a persistence error, not as a config error.
      throw new AclPersistenceException("can't get permission cache " + cacheID, e);
    }

    if (s_log.beDebug())
    {
      s_log.debugT("JDBCAclManager", "application " + applicationID + ", manager " + managerConfig + ", pool " + poolID + ", cache " + cacheID);
    }

    // The connection comes from JDBCDatabaseConnectionManager for this application, manager name,
    // pool and permission cache.
    m_databaseConnection = JDBCDatabaseConnectionManager.getDatabaseConnection(applicationID, managerConfig, poolID, permissionCache);
    m_cacheArea = cacheArea;
  }

  // ---------------------------------------------------------------- entries and ACLs

  /**
   * A local entry applies to its object only; other entries propagate.
   */
  public IAclEntry createAclEntry (IUMPrincipal owner, boolean deny, IAclPermission permission, int sortIndex, boolean local)
    throws AclPersistenceException, InvalidClassException
  {
    // The local flag is inverted into propagate, so local=true stores an entry that does not
    // propagate.
    return new JDBCAclEntry(m_databaseConnection, owner, deny, permission, sortIndex, !local);
  }

  public IAclEntry createAclEntry (IPrincipal owner, boolean deny, IAclPermission permission, int sortIndex, boolean local)
    throws AclPersistenceException, InvalidClassException
  {
    return createAclEntry(JDBCAcl.toUM(owner), deny, permission, sortIndex, local);
  }

  public IAcl createAcl (IUMPrincipal owner, String aclId, IObjectType objectType) throws AclPersistenceException, AclExistsException
  {
    return m_databaseConnection.createAcl(owner, aclId, objectType);
  }

  public IAcl createAcl (IPrincipal principal, String aclId, IObjectType objectType) throws AclPersistenceException, AclExistsException
  {
    return createAcl(JDBCAcl.toUM(principal), aclId, objectType);
  }

  /**
   * Creates the ACL with its first owner, then adds the further owners and the entries.
   */
  public IAcl createAcl (IUMPrincipal owner, String aclId, IObjectType objectType, IAclEntryList aclEntries, IUMPrincipalList principals)
    throws AclPersistenceException, AclExistsException, InvalidClassException, PermissionNotSupportedException
  {
    // The ACL is stored with its first owner before anything else. Owners and entries are then
    // added one call at a time, each reloading the ACL, and an exception stops the loop with the
    // earlier additions kept.
    JDBCAcl acl = m_databaseConnection.createAcl(owner, aclId, objectType);
    try
    {
      if (principals != null)
      {
        IUMPrincipalListIterator it = principals.iterator();
        while (it.hasNext())
        {
          // The first owner acts as changer, which passes checkChangeAllowed because that owner
          // already owns the new ACL.
          acl.addOwner(owner, it.next());
        }
      }
      if (aclEntries != null)
      {
        IAclEntryListIterator it = aclEntries.iterator();
        while (it.hasNext())
        {
          acl.addEntry(owner, it.next());
        }
      }
    }
    catch (NotAuthorizedException e)
    {
      // Neither NotAuthorizedException nor AlreadyAssignedToAclException is declared here, so both
      // are wrapped in AclPersistenceException.
      throw new AclPersistenceException(e.getMessage(), e);
    }
    catch (AlreadyAssignedToAclException e)
    {
      throw new AclPersistenceException(e.getMessage(), e);
    }
    return acl;
  }

  public IAcl createAcl (IPrincipal owner, String aclId, IObjectType objectType, IAclEntryList aclEntries, List principals)
    throws AclPersistenceException, AclExistsException, InvalidClassException, PermissionNotSupportedException
  {
    UMPrincipalList owners = new UMPrincipalList();
    if (principals != null)
    {
      for (Iterator it = principals.iterator(); it.hasNext();)
      {
        owners.add(JDBCAcl.toUM((IPrincipal)it.next()));
      }
    }
    return createAcl(JDBCAcl.toUM(owner), aclId, objectType, aclEntries, owners);
  }

  public IAcl getAcl (String aclId, long dbVersion) throws AclPersistenceException
  {
    // The ACL is read with raw=false, while getAclRaw and getAclsRaw pass true for the same
    // lookups.
    return m_databaseConnection.getAcl(aclId, false);
  }

  public IAcl[] getAcls (String[] aclIds) throws AclPersistenceException
  {
    return m_databaseConnection.getAcls(aclIds, false);
  }

  public IAcl getAclRaw (String aclId, long dbVersion) throws AclPersistenceException
  {
    return m_databaseConnection.getAcl(aclId, true);
  }

  public IAcl[] getAclsRaw (String[] aclIds) throws AclPersistenceException
  {
    return m_databaseConnection.getAcls(aclIds, true);
  }

  /**
   * For each ACL, whether it grants the user all the given permissions; false for a missing ACL.
   */
  public boolean[] checkPermissions (IAcl[] acls, IUMPrincipal user, IAclPermission[] permissions) throws AclPersistenceException
  {
    if (acls == null || user == null || permissions == null)
    {
      throw new IllegalArgumentException();
    }
    boolean[] result = new boolean[acls.length];
    for (int i = 0; i < acls.length; i++)
    {
      // A missing ACL stays false, and the loop stops at the first denied permission. Example:
      // [read, write] with read granted and write denied gives false; an empty permission array
      // gives true for every present ACL.
      result[i] = acls[i] != null;
      for (int j = 0; result[i] && j < permissions.length; j++)
      {
        result[i] = acls[i].checkPermission(user, permissions[j]);
      }
    }
    return result;
  }

  public boolean[] checkPermissions (IAcl[] acls, IPrincipal user, IAclPermission[] permissions) throws AclPersistenceException
  {
    return checkPermissions(acls, JDBCAcl.toUM(user), permissions);
  }

  public boolean removeAcl (IUMPrincipal caller, String aclId) throws AclPersistenceException, NotAuthorizedException
  {
    JDBCAcl acl = m_databaseConnection.getAcl(aclId, false);
    // A missing ACL gives false before any authorization check.
    if (acl == null)
    {
      return false;
    }
    // The ACL has just been read, so authorization uses its current stored owners.
    if (!acl.isAuthorized(caller))
    {
      throw new NotAuthorizedException();
    }
    return m_databaseConnection.removeAcl(aclId);
  }

  public boolean removeAcl (IPrincipal caller, String aclId) throws AclPersistenceException, NotAuthorizedException
  {
    return removeAcl(JDBCAcl.toUM(caller), aclId);
  }

  public boolean removeAcl (IUMPrincipal caller, IAcl acl) throws AclPersistenceException, InvalidClassException, NotAuthorizedException
  {
    if (!(acl instanceof JDBCAcl))
    {
      throw new InvalidClassException();
    }
    return removeAcl(caller, ((JDBCAcl)acl).getID());
  }

  public boolean removeAcl (IPrincipal caller, IAcl acl) throws AclPersistenceException, InvalidClassException, NotAuthorizedException
  {
    return removeAcl(JDBCAcl.toUM(caller), acl);
  }

  public boolean changeAclID (IUMPrincipal caller, IAcl acl, String newAclID) throws AclPersistenceException, NotAuthorizedException, AclExistsException
  {
    if (!(acl instanceof JDBCAcl))
    {
      // A foreign ACL type gives IllegalArgumentException here, whereas removeAcl gives
      // InvalidClassException.
      throw new IllegalArgumentException();
    }
    // Authorization uses the owners the passed object last loaded, not a fresh read.
    if (!acl.isAuthorized(caller))
    {
      throw new NotAuthorizedException();
    }
    return m_databaseConnection.changeAclID(((JDBCAcl)acl).getID(), newAclID);
  }

  public boolean changeAclID (IPrincipal caller, IAcl acl, String newAclID) throws AclPersistenceException, NotAuthorizedException, AclExistsException
  {
    return changeAclID(JDBCAcl.toUM(caller), acl, newAclID);
  }

  public void changeMultipleAclIDs (String oldAclID, String newAclID) throws AclPersistenceException, AclExistsException
  {
    // No caller is checked; the call is forwarded as is, as is removeMultipleAcls.
    m_databaseConnection.changeMultipleAclIDs(oldAclID, newAclID);
  }

  public void removeMultipleAcls (String aclID) throws AclPersistenceException
  {
    m_databaseConnection.removeMultipleAcls(aclID);
  }

  /**
   * For each ACL, whether it was read at the current change level; a missing ACL counts as up to
   * date.
   */
  public boolean[] areAclsUpToDate (IAcl[] acls) throws AclPersistenceException
  {
    if (acls == null)
    {
      throw new IllegalArgumentException();
    }
    String[] ids = new String[acls.length];
    long[] levels = new long[acls.length];
    int count = 0;
    // Null slots are skipped and the remaining IDs and levels are packed, so the database is asked
    // only about present ACLs.
    for (int i = 0; i < acls.length; i++)
    {
      if (acls[i] == null)
      {
        continue;
      }
      if (!(acls[i] instanceof JDBCAcl))
      {
        // A non-JDBCAcl element throws even after earlier elements were packed; nothing has been
        // queried yet at that point.
        throw new IllegalArgumentException();
      }
      ids[count] = ((JDBCAcl)acls[i]).getID();
      levels[count++] = ((JDBCAcl)acls[i]).getChangeLevel();
    }
    String[] presentIds = new String[count];
    long[] presentLevels = new long[count];
    System.arraycopy(ids, 0, presentIds, 0, count);
    System.arraycopy(levels, 0, presentLevels, 0, count);
    boolean[] upToDate = m_databaseConnection.areAclsUpToDate(presentIds, presentLevels);
    boolean[] result = new boolean[acls.length];
    for (int i = 0, j = 0; i < acls.length; i++)
    {
      // j advances only for non-null slots. Example: [A, null, B] asks about [A, B] and yields
      // [upA, true, upB].
      result[i] = acls[i] == null || upToDate[j++];
    }
    return result;
  }

  // ---------------------------------------------------------------- principals

  public void deletePrincipal (String principalId, int principalIdType) throws AclPersistenceException
  {
    m_databaseConnection.deletePrincipal(principalId, principalIdType);
  }

  /**
   * The tables keep principals by ID and type only, so a changed principal needs no update.
   */
  public void updatePrincipal (String principalId, int principalIdType) throws AclPersistenceException
  {
  }

  // ---------------------------------------------------------------- permissions and object types

  public IObjectTypeList getSupportedObjectTypes () throws AclPersistenceException
  {
    return m_databaseConnection.getSupportedObjectTypes();
  }

  public IAclPermissionList getSupportedPermissions (IObjectType objectType) throws AclPersistenceException
  {
    return m_databaseConnection.getSupportedPermissions(objectType);
  }

  public IAclPermission getPermission (String name) throws AclPersistenceException
  {
    return m_databaseConnection.getPermission(name);
  }

  public boolean addSupportedPermission (IObjectType objectType, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException
  {
    return m_databaseConnection.addSupportedPermission(objectType, permission);
  }

  public boolean removeSupportedPermission (IObjectType objectType, IAclPermission permission)
    throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException
  {
    return m_databaseConnection.removeSupportedPermission(objectType, permission);
  }

  public IAclPermission createPermission (String name) throws AclPersistenceException, PermissionExistsException
  {
    return m_databaseConnection.createPermission(name);
  }

  public boolean removePermission (IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException
  {
    return m_databaseConnection.removePermission(permission);
  }

  public boolean isPermissionUsedInAcl (IAclPermission permission) throws AclPersistenceException
  {
    return m_databaseConnection.isPermissionUsedInAcl(permission);
  }

  public List getAffectedAclIDs (IAclPermission permission) throws AclPersistenceException
  {
    return m_databaseConnection.getAffectedAclIDs(permission);
  }

  // ---------------------------------------------------------------- state

  public boolean isReadOnly () throws AclPersistenceException
  {
    // Writes are always offered; this manager never reports read-only.
    return false;
  }

  public long getDBVersion ()
  {
    return m_databaseConnection.getDBVersion();
  }

  public IClusterCacheArea getCacheArea ()
  {
    return m_cacheArea;
  }
}
