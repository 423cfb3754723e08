/*
 * Contract for ACL managers: creating entries and ACLs, reading and checking ACLs, managing
 * permissions and object types, and keeping IDs in sync with principals. Implementations created
 * by AclManagerFactory must also offer a public (String, String, IClusterCacheArea) constructor.
 */
package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.cache.IClusterCacheArea;

import java.util.List;

public interface IAclManager
{
    
    // ACL-entries

    public IAclEntry createAclEntry(IUMPrincipal principal, boolean negative, IAclPermission permission, int sortIndex, boolean propagate) throws AclPersistenceException,InvalidClassException;
    
    // ACLs
    
    public IAcl createAcl(IUMPrincipal owner,String aclID,IObjectType type) throws AclPersistenceException,AclExistsException;
    
    /**
     * dbVer is a long, the same type that getDBVersion returns.
     */
    public IAcl getAcl(String id,long dbVer) throws AclPersistenceException;
    
    public IAcl[] getAcls(String[] ids) throws AclPersistenceException;

    /**
     * Takes arrays of ACLs and permissions and returns an array of booleans. The signature does
     * not show how these arrays line up.
     */
    public boolean[] checkPermissions(IAcl[] acls,IUMPrincipal user,IAclPermission[] permissions) throws AclPersistenceException;
    
    /**
     * Both removeAcl forms take a requesting principal and may throw NotAuthorizedException. The
     * pattern-based removeMultipleAcls below takes no requestor.
     */
    public boolean removeAcl(IUMPrincipal requestor,String id) throws AclPersistenceException,NotAuthorizedException;
    
    public boolean removeAcl(IUMPrincipal requestor,IAcl acl) throws AclPersistenceException,InvalidClassException,NotAuthorizedException;

    public void deletePrincipal(String id, int mode) throws AclPersistenceException;
    public void updatePrincipal(String id, int mode) throws AclPersistenceException;

    // PERMISSIONS
    
    public IObjectTypeList getSupportedObjectTypes() throws AclPersistenceException;
   
    public IAclPermissionList getSupportedPermissions(IObjectType type) throws AclPersistenceException;
    
    public IAclPermission getPermission(String name) throws AclPersistenceException;
    
    public boolean addSupportedPermission(IObjectType type,IAclPermission permission) throws AclPersistenceException,PredefinedPermissionException;
    
    public boolean removeSupportedPermission(IObjectType type,IAclPermission permission) throws AclPersistenceException,PredefinedPermissionException,PermissionUsedException;
    
    public IAclPermission createPermission(String name) throws AclPersistenceException,PermissionExistsException;
    
    public boolean removePermission(IAclPermission permission) throws AclPersistenceException,PredefinedPermissionException,PermissionUsedException;

    public boolean isPermissionUsedInAcl(IAclPermission permission) throws AclPersistenceException;
     
    /**
     * Returns a raw List, so the element type is not fixed by the signature.
     */
    public List getAffectedAclIDs (IAclPermission permission) throws AclPersistenceException;

    public boolean changeAclID(IUMPrincipal requestor, IAcl acl, String newAclID) throws AclPersistenceException, NotAuthorizedException, AclExistsException;
        
    /**
     * These two methods select ACLs by an ID pattern string instead of IAcl objects and take no
     * requestor.
     */
    public void changeMultipleAclIDs(String aclIDPattern, String newAclID) throws AclPersistenceException, AclExistsException;
        
    public void removeMultipleAcls(String aclIDPattern) throws AclPersistenceException;

    // Manager-properties :
   
    public boolean isReadOnly() throws AclPersistenceException;
    
    public boolean[] areAclsUpToDate(IAcl[] acls) throws AclPersistenceException;
    
    public long getDBVersion();

    /**
     * Returns the same kind of cache area that the factory passes to the constructor.
     */
    public IClusterCacheArea getCacheArea();    
}
