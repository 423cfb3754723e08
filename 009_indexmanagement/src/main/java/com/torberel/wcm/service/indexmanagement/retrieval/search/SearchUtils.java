/*
 * Derives a property's type and an empty initial property from the meta model of the property
 * configuration service. A name the model does not know or does not mark as modelled is treated as
 * a non-multi-valued string. The same holds when the service is absent. Type names outside the
 * recognised set also become strings.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.service.propertyconfig.IMetaName;
import com.torberel.wcm.service.propertyconfig.IPropertyConfigurationService;

import java.util.ArrayList;
import java.util.Date;

/**
 * Property helpers of the search (built by AbstractSearchIndexCollection through
 * CrtClassLoaderRegistry): the type of a property comes from the meta model of the property
 * configuration service; a property that is not modelled is a string.
 */
public class SearchUtils implements ISearchUtils
{
  public SearchUtils()
  {
  }

  /**
   * Returns null for a missing service, an unknown name or a name that is not modelled.
   * ResourceException passes through unchanged, and any other exception is wrapped in one.
   */
  private IMetaName metaName(IPropertyName propName) throws ResourceException
  {
    try
    {
      IPropertyConfigurationService configService = (IPropertyConfigurationService) ResourceFactory.getInstance().getServiceFactory().getService("PropertyConfigurationService");
      if (configService == null)
        return null;
      IMetaName metaName = configService.getMetaModel().searchByPropertyName(propName);
      return metaName != null && metaName.isModelled() ? metaName : null;
    }
    catch (ResourceException x)
    {
      throw x;
    }
    catch (Exception x)
    {
      throw new ResourceException(x.getMessage(), x);
    }
  }

  public PropertyType getPropertyType(IPropertyName propName) throws ResourceException
  {
    IMetaName metaName = metaName(propName);
    String type = metaName == null ? "String" : metaName.getType();
    // Date, Timestamp and Time all map to DATE; the type text must match exactly, case included.
    if (type.equals("Date") || type.equals("Timestamp") || type.equals("Time"))
      return PropertyType.DATE;
    if (type.equals("Integer"))
      return PropertyType.INTEGER;
    if (type.equals("Long"))
      return PropertyType.LONG;
    if (type.equals("Boolean"))
      return PropertyType.BOOLEAN;
    if (type.equals("XML"))
      return PropertyType.XML;
    return PropertyType.STRING;
  }

  /** An empty property of the name's type: no values if it is multi-valued, else the type's zero. */
  public IProperty createInitialProperty(IPropertyName propName) throws ResourceException
  {
    IMetaName metaName = metaName(propName);
    // getPropertyType looks up the meta name again, so the service is queried twice.
    PropertyType type = getPropertyType(propName);
    // && binds tighter than ||, so a multi-valued name of any type, or any XML property, gets an
    // empty value list.
    if (metaName != null && metaName.isMultiValued() || type.equals(PropertyType.XML))
      return new Property(propName, type, new ArrayList());
    if (type.equals(PropertyType.DATE))
      return new Property(propName, new Date(0));
    if (type.equals(PropertyType.INTEGER))
      return new Property(propName, new Integer(0));
    if (type.equals(PropertyType.LONG))
      return new Property(propName, new Long(0));
    if (type.equals(PropertyType.BOOLEAN))
      return new Property(propName, Boolean.FALSE);
    // Strings, including names that are not modelled, start as the empty string.
    return new Property(propName, "");
  }
}
