/*
 * Describes one ACL permission, identified by name, which reports whether it is atomic and has
 * member permissions that can be listed, added and removed. The string constants name the default
 * permissions. Every accessor and every membership query declares AclPersistenceException.
 * Membership changes can also be refused with the predefined, exists or used exceptions.
 */
package com.torberel.wcm.util.acl;

import java.util.Locale;

public interface IAclPermission
{
  // default permissions
  public static final String ACL_PERMISSION_FULL_CONTROL = "fullcontrol";
  public static final String ACL_PERMISSION_READ = "read";
  public static final String ACL_PERMISSION_WRITE = "write";
  public static final String ACL_PERMISSION_READWRITE = "readwrite";
  public static final String ACL_PERMISSION_DELETE = "delete";
  public static final String ACL_PERMISSION_SUBSCRIPTION_UNSUBSCRIBE = "sub_unsubscribe";
  public static final String ACL_PERMISSION_SUBSCRIPTION_ACTIVE = "sub_active";
  public static final String ACL_PERMISSION_SUBSCRIPTION_PASSIVE = "sub_passive";
  public static final String ACL_PERMISSION_SUBSCRIPTION_FOLDER = "sub_folder";
  public static final String ACL_PERMISSION_CHANGE_APPROVER = "changeappr";
  public static final String ACL_PERMISSION_DELETE_COLLABORATION = "deletecollab";
  public static final String ACL_PERMISSION_FOLDERSETTINGS = "foldersettings";
  
  public boolean isAtomic() throws AclPersistenceException;
  public boolean isMember(IAclPermission permission) throws AclPersistenceException;
  public IAclPermissionList getMembers() throws AclPersistenceException;
  public boolean addMember(IAclPermission permission) throws AclPersistenceException, PermissionExistsException, PredefinedPermissionException, PermissionUsedException;
  public boolean removeMember(IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException;
  public boolean isPredefined() throws AclPersistenceException;
  public boolean isContained(IAclPermission permission) throws AclPersistenceException;
  public String getName() throws AclPersistenceException;
  public String getDescription() throws AclPersistenceException;
  public String getDescription(Locale locale) throws AclPersistenceException;
  public int getSortIndex() throws AclPersistenceException;
  /**
   * This is an overload taking IAclPermission, not an override of Object.equals, so collections
   * that call equals(Object) never reach it.
   */
  public boolean equals(IAclPermission permission) throws AclPersistenceException;
}
