/*
 * AclException subtype that declares no fields, constructors or methods.
 */
package com.torberel.wcm.util.acl;

public class PermissionNotSupportedException
  extends AclException
{}
