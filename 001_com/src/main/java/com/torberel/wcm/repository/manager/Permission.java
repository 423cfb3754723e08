/*
 * Defines the fixed set of permissions as constants built on a private constructor, so the ten
 * constants are the only instances and callers can compare them by identity. Each constant carries
 * only its name, which getName and toString both return.
 */
package com.torberel.wcm.repository.manager;

/**
 * The permissions of the repository managers, named as in {@link PermissionMapping}: "leaf_*"
 * for resources and "node_*" for collections.
 */
public final class Permission implements IPermission
{
  public static final Permission READ_CONTENT = new Permission("leaf_read_content");
  public static final Permission READ_PROPERTIES = new Permission("leaf_read_properties");
  public static final Permission WRITE_CONTENT = new Permission("leaf_write_content");
  public static final Permission WRITE_PROPERTIES = new Permission("leaf_write_properties");
  public static final Permission DELETE = new Permission("leaf_delete");
  public static final Permission LIST = new Permission("node_list_children");
  public static final Permission CREATE = new Permission("node_create_child");
  public static final Permission READ_NODE_PROPERTIES = new Permission("node_read_properties");
  public static final Permission WRITE_NODE_PROPERTIES = new Permission("node_write_properties");
  public static final Permission DELETE_NODE = new Permission("node_delete");

  /**
   * The name is final and set once, so a constant's name can't change after the class loads.
   */
  private final String name;

  private Permission(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }
}
