/*
 * Write side of IProperty: typed setters for a single value, index-based edits of the value list,
 * and edits of the attribute set. Every method declares ResourceException, so a caller must be
 * ready for a change to be rejected.
 */
package com.torberel.wcm.repository;

import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A property whose values and attributes can be changed.
 *
 * @see MutableProperty
 */
public interface IMutableProperty extends IProperty
{
  public void setIntValue(int value) throws ResourceException;

  public void setDateValue(Date value) throws ResourceException;

  public void setDateValueFromLong(long value) throws ResourceException;

  public void setStringValue(String value) throws ResourceException;

  public void setLongIntValue(long value) throws ResourceException;

  public void setBooleanValue(boolean value) throws ResourceException;

  /**
   * Takes a raw List, so the compiler checks no element type.
   */
  public void setValues(List values) throws ResourceException;

  public void addValue(Object value) throws ResourceException;

  public void setValue(int index, Object value) throws ResourceException;

  public void removeValue(int index) throws ResourceException;

  public void setAttribute(String name, String value) throws ResourceException;

  /**
   * Takes java.util.Properties, the same type that IProperty.getAttributes returns.
   */
  public void setAttributes(Properties attributes) throws ResourceException;

  public void removeAttribute(String name) throws ResourceException;
}
