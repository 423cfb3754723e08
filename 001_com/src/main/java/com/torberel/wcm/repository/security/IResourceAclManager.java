package com.torberel.wcm.repository.security;

import com.sap.security.api.IPrincipal;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.AclExistsException;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionList;
import com.torberel.wcm.util.acl.IObjectType;
import com.torberel.wcm.util.acl.IObjectTypeList;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.NoAclException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.PermissionExistsException;
import com.torberel.wcm.util.acl.PermissionUsedException;
import com.torberel.wcm.util.acl.PredefinedPermissionException;

/**
 * Creates, reads and removes ACLs per resource, and manages permissions and the object types that
 * support them.
 */
public interface IResourceAclManager {
  /**
   * No ACL or resource is passed, so the entry belongs to none until given to addEntry, set or
   * createAcl.
   */
  public IResourceAclEntry createAclEntry(IUMPrincipal principal, boolean isNegative, IAclPermission permission, int entrySortIndex)
                throws AclPersistenceException, UnsupportedOperationException, InvalidClassException ;
  public IResourceAclEntry createAclEntry(IPrincipal principal, boolean isNegative, IAclPermission permission, int entrySortIndex)
                throws AclPersistenceException, UnsupportedOperationException, InvalidClassException;
  /**
   * Reports whether this manager supports entries created with isNegative true.
   */
  public boolean  areNegativeAclEntriesSupported();

  /**
   * Both createAcl and assignForeignAcl can throw AclExistsException; getAcl only reads and
   * declares no such case.
   */
  public IResourceAcl createAcl(IResource resource)
                throws AclPersistenceException, NotAuthorizedException, AclExistsException, ResourceException ;
  public boolean assignForeignAcl(IResourceAcl foreignAcl, IResource resource) throws AclPersistenceException, NotAuthorizedException, AclExistsException, ResourceException ;
  public IResourceAcl getAcl(IResource resource) throws  AclPersistenceException, ResourceException;

  public IResourceAcl getInheritedAcl(IResource resource) throws AclPersistenceException, ResourceException;


  public boolean removeAcl(IResource resource) throws AclPersistenceException, NotAuthorizedException, ResourceException , ResourceException;
  /**
   * Unlike the IResource overload, this one can throw InvalidClassException for the ACL passed in.
   */
  public boolean removeAcl(IResourceAcl acl) throws AclPersistenceException, NotAuthorizedException, InvalidClassException, ResourceException ;
  public IObjectTypeList getSupportedObjectTypes() throws AclPersistenceException;

  /**
   * Supported permissions are registered per object type, so the type found here decides which
   * list getSupportedPermissions gives for a resource.
   */
  public IObjectType getObjectType(IResource resource) throws AclPersistenceException, ResourceException;

  /** Returns all supported permissions for a given Resource.
   *
   * @param resource the resource for which the supported permissions are returned
   * @return the supported permissions
   * @throws AclPersistenceException
   */
  public IAclPermissionList getSupportedPermissions(IResource resource) throws AclPersistenceException, ResourceException;

  public IAclPermission getPermission(String id) throws AclPersistenceException;


  /**
   * Adding and removing can both throw PredefinedPermissionException; removal also throws
   * PermissionUsedException, as removePermission does.
   */
  public boolean addSupportedPermission(IObjectType objectType, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException;
  public boolean removeSupportedPermission(IObjectType objectType, IAclPermission permission) throws AclPersistenceException,
          PredefinedPermissionException, PermissionUsedException;

  /**
   * Can throw PermissionExistsException for an id already in use; getPermission looks up by the
   * same id.
   */
  public IAclPermission createPermission(String id) throws AclPersistenceException, PermissionExistsException;
  public boolean removePermission(IAclPermission permission) throws AclPersistenceException,
          PredefinedPermissionException, PermissionUsedException;

  /**
   * Lets callers check use before removeSupportedPermission or removePermission, which throw
   * PermissionUsedException.
   */
  public boolean isPermissionUsedInAcl(IAclPermission permission) throws AclPersistenceException;

    public boolean isReadOnly() throws AclPersistenceException;


   /**
    * Retrieves information about whether a set of Acl's are up to date of not. Please note, that
    * in case, a deleted Acl is passed as a parameter, the return value for that acl will be 'true', &i.e.
    * the non-existing Acl will be considered 'up-to-date'.
    * @throws AclPersistenceException
    */
   public boolean[] areAclsUpToDate(IResourceAcl[] acls) throws AclPersistenceException;


   /**
    * Special method, called by the ResourceManager after removing a set of resources. It is introduced
    * to help a listener on Acl changes to identify in advance, which Acls will be out of sync.
    * @throws AclPersistenceException
    */

    public IResourceList propagateAcl_Remove(IResource parent) throws
           AclPersistenceException, ResourceException, NoAclException, InvalidClassException, NotAuthorizedException;


   /**
    * This method returns a version value which is guaranteed to be increased each
    * time an operation within the manager implementation is performed that writes 
    * data to persistent storage. Therefore an initial call
    * long lInitVersion = --manager--.getDBVersion();
    * and follwing calls
    * long lCurrVersion = --manager--.getDBVersion();
    * will return the same value if no call was able to change anything in the
    * persistent storage ( data base ) underlying the manager implementation.
    * 
    *  The rules of operation are :
    *  - Call this function once to get the initial version value for a manager instance 
    *    - in case of DB implementation ( creation of) global sequence Id 
    *    - in case of plain file storage ???
    *    - in case of Stub-DB ???: we use some counter of our own
    *    Then for all subsequent calls increase values accordingly.
    *  - If getDBVersion() is called again and returns the same value, the caller can be sure that
    *    no critical database operation was performed.
    *  - The caller of getDBVersion() should not make any assumption on the "INCREASE-LEVEL", i.e. 
    *    whether the version increase to immediately the next but one number or something like 
    *    that. Also the further development of the manager/the underlying database might influence 
    *    this, whether this version change is monotomous or depends on the chronological execution of
    *    the operations.
    *  - It is our decision, but not the caller's - this is a major advantage of this method - how 
    *    sensitive we want to drive the frequency of db version increasing operations, e.g. depending 
    *    on the conditions given for operations like ACL access or stuff.
    *    
    * The method should be called only by those who absolutely must know how exactly the ACL db is
    * going on. 
    *  
    * @return A value which will reflect the access to the repository - or not.
    */
    
    public long getDBVersion();
    
}
