package com.torberel.wcm.repository;

import com.torberel.wcm.IWcmConst;
import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.name.Name;

/**
 * The implementation of {@link IPropertyName}: a {@link Name} (namespace and local name), so
 * property names are equal when namespace and name are equal. The createXxx methods give the
 * names of the system properties, all in the namespace {@link IWcmConst#SAP_WCM_NAMESPACE}.
 */
public class PropertyName extends Name implements IPropertyName
{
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

  private static String check(String namespace, String name) throws ResourceException
  {
    if (name == null || name.length() == 0)
      throw new IllegalPropertyNameException("Property name is null or empty", null, namespace, name);
    return name;
  }

  public static IPropertyName getPN(String namespace, String name) throws ResourceException
  {
    return new PropertyName(namespace, name);
  }

  public static IPropertyName getPN(IName name) throws ResourceException
  {
    return new PropertyName(name);
  }

  private static IPropertyName system(String name) throws ResourceException
  {
    return new PropertyName(IWcmConst.SAP_WCM_NAMESPACE, name);
  }

  public static IPropertyName createDisplayname() throws ResourceException
  {
    return system(IWcmConst.PROP_DISPLAYNAME);
  }

  public static IPropertyName createDescription() throws ResourceException
  {
    return system(IWcmConst.PROP_DESCRIPTION);
  }

  public static IPropertyName createContentType() throws ResourceException
  {
    return system(IWcmConst.PROP_CONTENTTYPE);
  }

  public static IPropertyName createContentLength() throws ResourceException
  {
    return system(IWcmConst.PROP_CONTENTLENGTH);
  }

  public static IPropertyName createContentLanguage() throws ResourceException
  {
    return system(IWcmConst.PROP_CONTENT_LANGUAGE);
  }

  public static IPropertyName createCreationDate() throws ResourceException
  {
    return system(IWcmConst.PROP_CREATIONDATE);
  }

  public static IPropertyName createLastModified() throws ResourceException
  {
    return system(IWcmConst.PROP_LASTMODIFIED);
  }

  public static IPropertyName createLastModifiedBy() throws ResourceException
  {
    return system(IWcmConst.PROP_LASTMODIFIEDBY);
  }

  public static IPropertyName createCreatedBy() throws ResourceException
  {
    return system(IWcmConst.PROP_CREATEDBY);
  }

  public static IPropertyName createETag() throws ResourceException
  {
    return system(IWcmConst.PROP_ETAG);
  }

  public static IPropertyName createHidden() throws ResourceException
  {
    return system(IWcmConst.PROP_HIDDEN);
  }

  public static IPropertyName createReadOnly() throws ResourceException
  {
    return system(IWcmConst.PROP_READONLY);
  }

  public static IPropertyName createResourceType() throws ResourceException
  {
    return system(IWcmConst.PROP_RESOURCE_TYPE);
  }

  public static IPropertyName createCollection() throws ResourceException
  {
    return system(IWcmConst.PROP_COLLECTION);
  }

  public static IPropertyName createEnhancedCollection() throws ResourceException
  {
    return system(IWcmConst.PROP_ENHANCED_COLLECTION);
  }

  public static IPropertyName createLinkType() throws ResourceException
  {
    return system(IWcmConst.PROP_LINKTYPE);
  }

  public static IPropertyName createVersioned() throws ResourceException
  {
    return system(IWcmConst.PROP_VERSIONED);
  }
}
