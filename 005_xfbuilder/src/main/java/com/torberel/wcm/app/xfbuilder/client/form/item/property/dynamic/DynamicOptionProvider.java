/*
 * Contract for computing a property's option list, its default option and its visibility from the
 * current values of other properties, passed as a name-to-value map.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property.dynamic;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public interface DynamicOptionProvider
{
  public Vector getOptions(Locale loc, Map propValues);
  public Property.PropertyOption getDefault(Locale loc, Map propValues);
  public boolean isVisible(Map propValues);
}
