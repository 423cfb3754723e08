package com.torberel.wcm.util.controlstatus;

import java.util.HashMap;
import java.util.Locale;

/**
 * A field of a control status: its identifier, current value, meta information (label, tooltip,
 * ...) and, optionally, a condition that validates the value.
 */
public class Field implements IField
{
  private final FieldIdentifier m_ID;
  private String m_value;
  private final HashMap m_metaInfo;
  private final boolean m_isReadOnly;
  private final ICondition m_validator;
  private final Locale m_locale;

  public Field(FieldIdentifier ID, String value, HashMap metaInfo, boolean isReadonly, ICondition validator, Locale locale)
  {
    m_ID = ID;
    m_value = value;
    m_metaInfo = metaInfo != null ? metaInfo : new HashMap();
    m_isReadOnly = isReadonly;
    m_validator = validator;
    m_locale = locale;
  }

  /**
   * A writable field without a validating condition.
   */
  public Field(FieldIdentifier ID, String value, HashMap metaInfo, Locale locale)
  {
    this(ID, value, metaInfo, false, null, locale);
  }

  public FieldIdentifier getIdentifier()
  {
    return m_ID;
  }

  public boolean isReadOnly()
  {
    return m_isReadOnly;
  }

  public String getCurrentValue()
  {
    return m_value;
  }

  public String getMetaInfo(MetaInfo type)
  {
    return (String)m_metaInfo.get(type);
  }

  public void setCurrentValue(String value)
  {
    m_value = value;
  }

  /**
   * The validity of the current value as the field's condition reports it; null without a
   * condition.
   */
  public StatusInformation getStatusInformation()
  {
    return m_validator != null ? m_validator.getValidity(m_value) : null;
  }

  public String toString()
  {
    return m_ID.getID() + "=" + m_value;
  }
}
