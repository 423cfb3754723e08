package com.torberel.wcm.repository;

import com.sap.security.api.IUser;

import java.util.HashMap;
import java.util.Locale;

/**
 * The context of a resource access: the user, the locale, the variant context and a set of
 * name/value pairs.
 *
 * @see ResourceContext
 */
public interface IResourceContext
{
  public long getCreationTime();

  public void setObjectValue(String name, Object value) throws ResourceException;

  public Object getObjectValue(String name);

  public void setValue(String name, String value) throws ResourceException;

  public String getValue(String name);

  public void setValues(HashMap properties);

  public HashMap getValues();

  public Locale getLocale();

  public void setLocale(Locale locale);

  public void setUser(com.torberel.portal.security.usermanagement.IUser user);

  public void setUserUME(IUser user);

  public com.torberel.portal.security.usermanagement.IUser getUser();

  public IUser getUserUME();

  public IPropertyMap getVariantContext();

  public void setVariantContext(IPropertyMap variantContext);

  public String getTuccId();

  public IResourceContext cloneContext();
}
