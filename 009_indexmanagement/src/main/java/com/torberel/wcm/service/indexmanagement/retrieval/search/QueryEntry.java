/*
 * Plain mutable holder of one query row with no checks on its fields. Any combination of row type,
 * value and action can be set, and the list builders and QueryFolder's parser decide what is
 * filled.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IPropertyName;

/**
 * One row of a search query (see IQueryEntry).
 */
public class QueryEntry implements IQueryEntry
{
  private String rowType;
  private String value;
  private String value2;
  private IPropertyName propertyName;
  /**
   * A row built by the no-argument constructor matches exactly with weight 1.0 until set
   * otherwise.
   */
  private byte termAction = ACTION_EXACT;
  private float termWeight = 1.0f;

  public QueryEntry()
  {
  }

  /**
   * Leaves value2 null and the weight at 1.0; callers set them separately.
   */
  public QueryEntry(String rowType, String value, IPropertyName propertyName, byte termAction)
  {
    this.rowType = rowType;
    this.value = value;
    this.propertyName = propertyName;
    this.termAction = termAction;
  }

  public String getRowType()
  {
    return rowType;
  }

  public void setRowType(String rowType)
  {
    this.rowType = rowType;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String getValue2()
  {
    return value2;
  }

  public void setValue2(String value2)
  {
    this.value2 = value2;
  }

  public IPropertyName getPropertyName()
  {
    return propertyName;
  }

  public void setPropertyName(IPropertyName propertyName)
  {
    this.propertyName = propertyName;
  }

  public byte getTermAction()
  {
    return termAction;
  }

  public void setTermAction(byte termAction)
  {
    this.termAction = termAction;
  }

  public float getTermWeight()
  {
    return termWeight;
  }

  public void setTermWeight(float termWeight)
  {
    this.termWeight = termWeight;
  }

  public String toString()
  {
    // For example, a term row "car" with exact action prints "term:car/0", while a between row
    // prints the property name's toString, a space, then "value..value2/5".
    return rowType + ":" + (propertyName == null ? "" : propertyName + " ") + value + (value2 == null ? "" : ".." + value2) + "/" + termAction;
  }
}
