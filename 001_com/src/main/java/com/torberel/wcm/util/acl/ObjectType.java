/*
 * An immutable object-type value limited to the node and leaf names, with shared LEAF and NODE
 * instances. getInstance maps a name onto one of those shared instances, while the public
 * constructor checks the name and builds a new object. Equality and hash code go by name alone, so
 * a new instance equals the matching constant.
 */
package com.torberel.wcm.util.acl;

public final class ObjectType implements IObjectType
{
  public final static IObjectType LEAF = new ObjectType(IObjectType.OBJECT_TYPE_LEAF);
  public final static IObjectType NODE = new ObjectType(IObjectType.OBJECT_TYPE_NODE);

  private final String name;

  public static IObjectType getInstance(String name)
  {
    if (IObjectType.OBJECT_TYPE_LEAF.equals(name)) return LEAF;
    if (IObjectType.OBJECT_TYPE_NODE.equals(name)) return NODE;
    throw new IllegalArgumentException("Only IObjectType.OBJECT_TYPE_NODE or IObjectType.OBJECT_TYPE_LEAF as parameter name allowed!");
  }

  public ObjectType(String name)
  {
    if (name == null) throw new NullPointerException();
    if (!(name.equals(IObjectType.OBJECT_TYPE_LEAF) || name.equals(IObjectType.OBJECT_TYPE_NODE)))
      throw new IllegalArgumentException("Only IObjectType.OBJECT_TYPE_NODE or IObjectType.OBJECT_TYPE_LEAF as parameter name allowed!");
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public boolean equals(IObjectType objectType)
  {
    // A null argument ends in NullPointerException here, whereas equals(Object) rejects null first
    // through instanceof.
    return name.equals(objectType.getName());
  }

  public boolean equals(Object other)
  {
    if (other instanceof IObjectType)
    {
      return equals((IObjectType) other);
    }
    return false;
  }

  public int hashCode()
  {
    return name.hashCode();
  }
}
