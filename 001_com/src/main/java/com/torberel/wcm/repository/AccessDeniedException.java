package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * The user of the context lacks the permission for an operation on a resource.
 */
public class AccessDeniedException extends ResourceException {
  private final String permissionName;
  private final String userID;

  public AccessDeniedException(String msg, RID resourceID, String permissionName, String userID) {
    super(msg, resourceID, false);
    this.permissionName = permissionName;
    this.userID = userID;
  }

  public String getPermissionName() {
    return this.permissionName;
  }

  public String getUserID() {
    return this.userID;
  }
}
