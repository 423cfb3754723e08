/*
 * Holds a text together with the language tag it is written in, taken either directly or from a
 * resource bundle with an optional fallback bundle; matchesLocale compares that tag with a
 * locale's language and, in exact mode, its country.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class InternationalString implements IInternationalString {

  public InternationalString(String languageTag, String text) {
    this.languageTag = languageTag;
    this.text = text;
  }

  public InternationalString(ResourceBundle resources, String resourceName) {
    this(resources, null, resourceName);
  }

  /**
   * If the key is missing from the primary bundle, the default bundle's language and text are
   * used; if that lookup also fails, or there is no default bundle, the key itself becomes the
   * text, with the tag of the last bundle tried.
   */
  public InternationalString(ResourceBundle primaryResources, ResourceBundle defaultResources, String resourceName) {
    String thisLanguageTag = primaryResources.getLocale().getLanguage();
    String thisText = null;
    try {
      thisText = primaryResources.getString(resourceName);
    } catch (MissingResourceException e) {
      if (defaultResources == null) {
        log.warningT("missing resource - " + LoggingFormatter.extractCallstack(e));
        thisText = resourceName;
      } else {
        thisLanguageTag = defaultResources.getLocale().getLanguage();
        try {
          thisText = defaultResources.getString(resourceName);
        } catch (MissingResourceException e2) {
          log.warningT("missing resource - " + LoggingFormatter.extractCallstack(e2));
          thisText = resourceName;
        }
      }
    }
    languageTag = thisLanguageTag;
    text = thisText;
  }

  public String getText() {
    return text;
  }

  public String getLanguageTag() {
    return languageTag;
  }

  public String toString() {
    return "[" + languageTag + "] " + text;
  }

  public boolean matchesLocale(Locale loc, boolean exact) {
    if (log.beDebug())
      log.debugT("matching: " + languageTag + " " + (loc == null ? null : loc.getLanguage()));
    if ((languageTag == null) || (loc == null))
      return false;
    // Non-exact matching compares only the first two characters of the tag, so tag "en_US" matches
    // a locale with language "en"; a shorter tag is compared whole.
    if (!exact)
      return (languageTag.length() < 2 ? languageTag : languageTag.substring(0, 2)).equalsIgnoreCase(loc.getLanguage());
    else {
      // Exact matching needs the whole tag to equal language_country, e.g. "de_CH" for a de/CH
      // locale, or just the language when the locale has no country.
      var c = loc.getCountry();
      if ("".equals(c))
        return languageTag.equalsIgnoreCase(loc.getLanguage());
      else
        return languageTag.equalsIgnoreCase(loc.getLanguage() + "_" + loc.getCountry());
    }
  }

  private final String text;
  private final String languageTag;

  //
  // trace & log
  //
  private static final Location log = Location.getLocation(com.torberel.wcm.protocol.webdav.InternationalString.class);

}
