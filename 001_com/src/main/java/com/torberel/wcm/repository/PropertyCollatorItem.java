package com.torberel.wcm.repository;

/**
 * One sort criterion of a {@link Collator}: a property name and the direction. Two items are
 * equal when name and direction are equal.
 */
public class PropertyCollatorItem
{
  private final boolean ascending;
  private final IPropertyName propertyName;

  public PropertyCollatorItem(boolean ascending, IPropertyName propertyName)
  {
    this.ascending = ascending;
    this.propertyName = propertyName;
  }

  public boolean isAscending()
  {
    return ascending;
  }

  public IPropertyName getPropertyName()
  {
    return propertyName;
  }

  public boolean equals(Object other)
  {
    if (this == other) return true;
    if (!(other instanceof PropertyCollatorItem)) return false;
    PropertyCollatorItem item = (PropertyCollatorItem) other;
    return ascending == item.ascending
      && (propertyName == null ? item.propertyName == null : propertyName.equals(item.propertyName));
  }

  public int hashCode()
  {
    return (propertyName == null ? 0 : propertyName.hashCode()) ^ (ascending ? 1 : 0);
  }

  public String toString()
  {
    return propertyName + (ascending ? " ascending" : " descending");
  }
}
