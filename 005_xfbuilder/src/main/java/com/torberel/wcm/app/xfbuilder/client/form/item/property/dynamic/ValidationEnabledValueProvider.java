/*
 * Decides whether validation can be switched off for a form item: "true" is always offered and is
 * the default, and "false" is added only for the data types that allowsDisable accepts. The
 * referenced schema and property nodes are looked up from the schemaRef and propertyRef values.
 * Labels come from a resource bundle cached per locale and fall back to the raw value strings.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property.dynamic;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.AbstractDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.DataManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class ValidationEnabledValueProvider implements DynamicOptionProvider
{
  private static final String RESBUNDLE = "com.torberel.wcm.app.xfbuilder.client.form.item.property.dynamic.displayValues";
  private ResourceBundle res;

  public ValidationEnabledValueProvider(Property p)
  {
  }

  public Vector getOptions(Locale loc, Map values)
  {
    Vector ret = new Vector();

    boolean allowsDisable = allowsDisable(values);

    ResourceBundle resBundle = getResourceBundle(loc);
    String name = "true";
    if (resBundle != null) name = resBundle.getString("xlst_on");

    Property.PropertyOption opt = new Property.PropertyOption("true", name);
    ret.add(opt);

    if (allowsDisable)
    {
      name = "false";
      if (resBundle != null) name = resBundle.getString("xlst_off");
      opt = new Property.PropertyOption("false", name);
      ret.add(opt);
    }

    return ret;
  }

  public Property.PropertyOption getDefault(Locale loc, Map values)
  {
    ResourceBundle resBundle = getResourceBundle(loc);
    String name = "true";
    if (resBundle != null) name = resBundle.getString("xlst_on");

    return new Property.PropertyOption("true", name);
  }

  public boolean isVisible(Map values)
  {
    return allowsDisable(values);
  }

  /**
   * A missing object does not block disabling; a present one allows it only for the url, rid,
   * image, string or text types, ignoring case.
   */
  private boolean allowsDisable(AbstractDataObject obj)
  {
    if (obj == null) return true;
    String type = obj.getDataType();
    return "url".equalsIgnoreCase(type) ||
      "rid".equalsIgnoreCase(type) ||
      "image".equalsIgnoreCase(type) ||
      "string".equalsIgnoreCase(type) ||
      "text".equalsIgnoreCase(type);
  }

  private boolean allowsDisable(Map values)
  {
    String schemaRef = (String) values.get("schemaRef");
    String propertyRef = (String) values.get("propertyRef");

    AbstractDataObject schemaObj = null;
    AbstractDataObject propObj = null;
    DataManager dm = XFormsBuilder.getInstance().getEditorManager().getEditorModel().getDataManager();

    if (schemaRef != null && !"".equals(schemaRef)) schemaObj = dm.getSchemaNode(schemaRef);
    if (propertyRef != null && !"".equals(propertyRef)) propObj = dm.getPropertyNode(propertyRef);

    // At least one node must be found, and every node found must allow it; e.g. schema type
    // "string" with no property node gives true, while no nodes at all give false, which also
    // hides the property.
    if (schemaObj != null || propObj != null)
    {
      return allowsDisable(schemaObj) && allowsDisable(propObj);
    }
    else return false;
  }

  private ResourceBundle getResourceBundle(Locale loc)
  {
    // The bundle is reloaded when none is cached or its locale differs from the requested one; a
    // missing bundle leaves null, so the labels fall back to "true" and "false".
    if (res == null || !res.getLocale().equals(loc))
    {
      try
      {
        res = ResourceBundle.getBundle(RESBUNDLE, loc);
      }
      catch (MissingResourceException e)
      {
        res = null;
      }
    }
    return res;
  }

}
