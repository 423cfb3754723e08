/*
 * Names an ACL object type; ObjectType accepts only the two constants.
 */
package com.torberel.wcm.util.acl;

public interface IObjectType
{
  public static final String OBJECT_TYPE_NODE = "node";
  public static final String OBJECT_TYPE_LEAF = "leaf";
  public String getName();
  public boolean equals(IObjectType objectType);
}
