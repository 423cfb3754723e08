/*
 * Pairs a property name with a localized description. Equality and hashing use only the name's
 * string form, so two descriptions of the same property in different languages are equal.
 */
package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.repository.IPropertyName;

public class PropertyDescription {

  public PropertyDescription(IPropertyName name, IInternationalString description) {
    this.name = name;
    this.description = description;
    // Cached so that equals and hashCode agree. A null name fails here with NullPointerException.
    asString = name.toString();

  }

  public PropertyDescription(IPropertyName name, String languageTag, String description) {
    this.name = name;
    this.description = new InternationalString(languageTag, description);
    asString = name.toString();
  }

  public IPropertyName getName() {
    return name;
  }

  public IInternationalString getDescription() {
    return description;
  }

  public boolean equals(Object obj) {
    if (obj instanceof PropertyDescription) {
      return asString.equals(((PropertyDescription) obj).asString);
    } else
      return false;
  }

  public int hashCode() {
    return asString.hashCode();
  }

  //
  // attributes
  //
  private final IPropertyName name;
  private final IInternationalString description;
  private final String asString;
}
