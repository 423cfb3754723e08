/*
 * Adds writes for each language to IMultiLanguagedProperty, and through IMutableProperty also the
 * language-neutral setters, so an implementation must provide both families. Every setter takes
 * the language tag first, and deleteValue removes the value of a single tag. markAsTranslated
 * comes in a form for one tag and a form without a tag.
 */
package com.torberel.wcm.repository;

import java.util.Date;

/**
 * A multi-language property whose per-language values can be changed.
 *
 * @see MutableMultiLanguagedProperty
 */
public interface IMutableMultiLanguagedProperty extends IMultiLanguagedProperty, IMutableProperty
{
  public void setIntValue(String languageTag, int value) throws ResourceException;

  public void setDateValue(String languageTag, Date value) throws ResourceException;

  /**
   * The long counterpart of setDateValue, for callers that hold a time as a number rather than a
   * Date.
   */
  public void setDateValueFromLong(String languageTag, long value) throws ResourceException;

  public void setStringValue(String languageTag, String value) throws ResourceException;

  public void setLongIntValue(String languageTag, long value) throws ResourceException;

  public void setBooleanValue(String languageTag, boolean value) throws ResourceException;

  public void deleteValue(String languageTag) throws ResourceException;

  public void markAsTranslated(String languageTag) throws ResourceException;

  public void markAsTranslated() throws ResourceException;

  public void setDefaultLanguage(String languageTag) throws ResourceException;
}
