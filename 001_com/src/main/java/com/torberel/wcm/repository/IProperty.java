/*
 * Read access to one property: its name, its PropertyType, its definition and its attributes.
 * Single values come from the typed getters and lists from getValues, while getMutable gives the
 * editable IMutableProperty.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.enums.PropertyType;

import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A typed, single- or multi-valued property of a resource.
 *
 * @see Property
 */
public interface IProperty
{
  public IPropertyName getPropertyName();

  public PropertyType getType();

  public boolean isMultivalued();

  public IPropertyDef getPropertyDef();

  public String getValueAsString();

  public boolean getBooleanValue();

  public int getIntValue();

  public long getLongIntValue();

  public Date getDateValue();

  public String getStringValue();

  /**
   * Unlike the typed getters above, getValues, getValue and the attribute reads declare
   * ResourceException, so callers must handle a failure here.
   */
  public List getValues() throws ResourceException;

  public Object getValue() throws ResourceException;

  public IMutableProperty getMutable();

  public String getAttribute(String key) throws ResourceException;

  public Properties getAttributes() throws ResourceException;

  public String getDescription() throws WcmException;

  public String getDescription(IResourceContext context) throws WcmException;
}
