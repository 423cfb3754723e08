/*
 * AclException subtype that IOwner.removeOwner declares; it adds no members.
 */
package com.torberel.wcm.util.acl;

public class LastOwnerException
  extends AclException
{}
