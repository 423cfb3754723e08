/*
 * Offers display-value options from an XML spec on the class path, keyed by the data type of the
 * data object that the property refers to. getType looks that object up through the editor's
 * DataManager, and each of the three provider methods passes the type on as the XMLValueProvider
 * input name.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property.dynamic;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.AbstractDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.DataManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class DataTypeDisplayValueProvider extends XMLValueProvider
{
  public DataTypeDisplayValueProvider(Property p)
  {
    super(p, "com/torberel/wcm/app/xfbuilder/client/form/item/property/dynamic/datatypeDisplayValues.xml");
  }

  public Vector getOptions(Locale loc, Map values)
  {
    String type = getType(values);
    if (type != null)
      return super.getOptions(loc, type);
    else return new Vector();
  }

  public Property.PropertyOption getDefault(Locale loc, Map values)
  {
    String type = getType(values);
    return super.getDefault(loc, type);
  }

  public boolean isVisible(Map values)
  {
    String type = getType(values);
    return super.isVisible(type);
  }

  /**
   * The schemaRef node wins, and propertyRef is tried only when schemaRef is empty or unresolved.
   * A null result gives an empty option list, the global default and invisibility, since no
   * registered input name is null.
   */
  private String getType(Map values)
  {
    String schemaRef = (String) values.get("schemaRef");
    String propertyRef = (String) values.get("propertyRef");
    AbstractDataObject obj = null;
    DataManager dm = XFormsBuilder.getInstance().getEditorManager().getEditorModel().getDataManager();
    if (schemaRef != null && !"".equals(schemaRef)) obj = dm.getSchemaNode(schemaRef);
    if (obj == null)
    {
      if (propertyRef != null && !"".equals(propertyRef)) obj = dm.getPropertyNode(propertyRef);
    }

    if (obj != null) return obj.getDataType();
    else return null;
  }

}
