/*
 * Declares the central ACL service: creating and removing ACLs and ACL entries, fetching ACLs
 * singly or in batches, checking permissions, keeping the catalogue of permissions and the object
 * types they apply to, and renaming ACL IDs. Every operation that takes a principal object has two
 * overloads, one for the portal's IUMPrincipal and one for the UME IPrincipal, so an
 * implementation has to keep both paths in step. All methods except getDBVersion and getCacheArea
 * declare AclPersistenceException.
 */
package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.cache.IClusterCacheArea;

import java.util.List;

public interface IAclManager
{
  /**
   * Both entry overloads declare InvalidClassException, the exception for an argument of the wrong
   * class, in addition to the persistence failure.
   */
  public IAclEntry createAclEntry(IUMPrincipal owner, boolean deny, IAclPermission permission, int sortIndex, boolean local) throws AclPersistenceException, InvalidClassException;
  public IAclEntry createAclEntry(IPrincipal owner, boolean deny, IAclPermission permission, int sortIndex, boolean local) throws AclPersistenceException, InvalidClassException;
  public IAcl createAcl(IUMPrincipal owner, String aclId, IObjectType objectType) throws AclPersistenceException, AclExistsException;
  public IAcl createAcl(IPrincipal principal, String aclId, IObjectType objectType) throws AclPersistenceException, AclExistsException;
  /**
   * Takes a long database version with the ID, the same type that getDBVersion returns.
   */
  public IAcl getAcl(String aclId, long dbVersion) throws AclPersistenceException;
  public IAcl[] getAcls(String[] aclIds) throws AclPersistenceException;
  /**
   * Checks take arrays of ACLs and permissions for one user and return a boolean array, so several
   * checks go through one call.
   */
  public boolean[] checkPermissions(IAcl[] acls, IUMPrincipal user, IAclPermission[] permissions) throws AclPersistenceException;
  public boolean[] checkPermissions(IAcl[] acls, IPrincipal user, IAclPermission[] permissions) throws AclPersistenceException;
  /**
   * Removal needs a caller and may fail with NotAuthorizedException; the ACL is given by ID or as
   * an object, and the object form also declares InvalidClassException.
   */
  public boolean removeAcl(IUMPrincipal caller, String aclId) throws AclPersistenceException, NotAuthorizedException;
  public boolean removeAcl(IPrincipal caller, String aclId) throws AclPersistenceException, NotAuthorizedException;
  public boolean removeAcl(IUMPrincipal caller, IAcl acl) throws AclPersistenceException, InvalidClassException, NotAuthorizedException;
  public boolean removeAcl(IPrincipal caller, IAcl acl) throws AclPersistenceException, InvalidClassException, NotAuthorizedException;
  /**
   * Principals are named here by an ID string plus an int ID type rather than by a principal
   * object.
   */
  public void deletePrincipal(String principalId, int principalIdType) throws AclPersistenceException;
  public void updatePrincipal(String principalId, int principalIdType) throws AclPersistenceException;
  public IObjectTypeList getSupportedObjectTypes() throws AclPersistenceException;
  public IAclPermissionList getSupportedPermissions(IObjectType objectType) throws AclPersistenceException;
  public IAclPermission getPermission(String name) throws AclPersistenceException;
  /**
   * Catalogue changes declare PredefinedPermissionException, and removals also
   * PermissionUsedException, so callers must handle both refusals.
   */
  public boolean addSupportedPermission(IObjectType objectType, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException;
  public boolean removeSupportedPermission(IObjectType objectType, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException;
  public IAclPermission createPermission(String name) throws AclPersistenceException, PermissionExistsException;
  public boolean removePermission(IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException;
  public boolean isPermissionUsedInAcl(IAclPermission permission) throws AclPersistenceException;
  public List getAffectedAclIDs(IAclPermission permission) throws AclPersistenceException;
  /**
   * Renaming has a per-ACL form that takes a caller and declares NotAuthorizedException, and a
   * bulk form keyed by old and new ID strings; both can raise AclExistsException.
   */
  public boolean changeAclID(IUMPrincipal caller, IAcl acl, String newAclID) throws AclPersistenceException, NotAuthorizedException, AclExistsException;
  public boolean changeAclID(IPrincipal caller, IAcl acl, String newAclID) throws AclPersistenceException, NotAuthorizedException, AclExistsException;
  public void changeMultipleAclIDs(String oldAclID, String newAclID) throws AclPersistenceException, AclExistsException;
  public void removeMultipleAcls(String aclID) throws AclPersistenceException;
  public boolean isReadOnly() throws AclPersistenceException;
  /**
   * Answers for a whole ACL array in one call.
   */
  public boolean[] areAclsUpToDate(IAcl[] acls) throws AclPersistenceException;
  public long getDBVersion();
  public IClusterCacheArea getCacheArea();
}
