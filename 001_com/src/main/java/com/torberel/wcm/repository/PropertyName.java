package com.torberel.wcm.repository;

import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.name.Name;

/**
 * The implementation of {@link IPropertyName}: a {@link Name} (namespace and local name), so
 * property names are equal when namespace and name are equal. The createXxx methods give the
 * names of the system properties, all in the namespace of IWcmConst.SAP_WCM_NAMESPACE; the
 * local names are those of IWcmConst.PROP_*.
 */
public class PropertyName extends Name implements IPropertyName
{
  /**
   * The namespace of the system properties (IWcmConst.SAP_WCM_NAMESPACE).
   */
  private static final String SYSTEM_NAMESPACE = "http://torberel.com/xmlns/cm";

  /**
   * @throws IllegalPropertyNameException if the name is null or empty
   */
  public PropertyName(String namespace, String name) throws ResourceException
  {
    super(namespace, check(namespace, name));
  }

  public PropertyName(IName name) throws ResourceException
  {
    this(name.getNamespace(), name.getName());
  }

  /**
   * For the system property names, which are known to be valid.
   */
  private PropertyName(String name)
  {
    super(SYSTEM_NAMESPACE, name);
  }

  private static String check(String namespace, String name) throws ResourceException
  {
    if (name == null || name.length() == 0)
      throw new IllegalPropertyNameException("Property name is null or empty", null, namespace, name);
    return name;
  }

  public static PropertyName getPN(String namespace, String name) throws ResourceException
  {
    return new PropertyName(namespace, name);
  }

  public static PropertyName getPN(IName name) throws ResourceException
  {
    return new PropertyName(name);
  }

  private static IPropertyName system(String name)
  {
    return new PropertyName(name);
  }

  public static IPropertyName createDisplayname()
  {
    return system("displayname");
  }

  public static IPropertyName createDescription()
  {
    return system("description");
  }

  public static IPropertyName createContentType()
  {
    return system("contenttype");
  }

  public static IPropertyName createContentLength()
  {
    return system("contentlength");
  }

  public static IPropertyName createContentLanguage()
  {
    return system("contentlanguage");
  }

  public static IPropertyName createCreationDate()
  {
    return system("created");
  }

  public static IPropertyName createLastModified()
  {
    return system("modified");
  }

  public static IPropertyName createLastModifiedBy()
  {
    return system("modifiedby");
  }

  public static IPropertyName createCreatedBy()
  {
    return system("createdby");
  }

  public static IPropertyName createETag()
  {
    return system("etag");
  }

  public static IPropertyName createHidden()
  {
    return system("hidden");
  }

  public static IPropertyName createReadOnly()
  {
    return system("readonly");
  }

  public static IPropertyName createResourceType()
  {
    return system("resourcetype");
  }

  public static IPropertyName createCollection()
  {
    return system("collection");
  }

  public static IPropertyName createEnhancedCollection()
  {
    return system("enhancedcollection");
  }

  public static IPropertyName createLinkType()
  {
    return system("linktype");
  }

  public static IPropertyName createVersioned()
  {
    return system("versioned");
  }
}
