/*
 * Extends IProperty with reads keyed by a language tag, so one property name carries a separate
 * value for each language. Besides the typed getters, it reports which tags have values and which
 * need translation. It also gives the tag that was set last and the default language, and getClone
 * produces a version of the property for a locale.
 */
package com.torberel.wcm.repository;

import java.util.Date;
import java.util.Locale;

/**
 * A property that holds one value per language tag.
 *
 * @see MutableMultiLanguagedProperty
 */
public interface IMultiLanguagedProperty extends IProperty
{
  public boolean getBooleanValue(String languageTag) throws ResourceException;

  public int getIntValue(String languageTag) throws ResourceException;

  public long getLongIntValue(String languageTag) throws ResourceException;

  public Date getDateValue(String languageTag) throws ResourceException;

  public String getStringValue(String languageTag) throws ResourceException;

  public String getValueAsString(String languageTag) throws ResourceException;

  public String[] getLanguageTags() throws ResourceException;

  public String[] getLanguageTagsNeedingTranslation() throws ResourceException;

  public boolean needsTranslation(String languageTag) throws ResourceException;

  public String getLastSetLanguageTag() throws ResourceException;

  public String getDefaultLanguage() throws ResourceException;

  public IMultiLanguagedProperty getClone(Locale locale);
}
