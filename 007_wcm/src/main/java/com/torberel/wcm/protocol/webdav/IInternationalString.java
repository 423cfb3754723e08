/*
 * Text paired with a language tag that can be matched against a locale.
 */
package com.torberel.wcm.protocol.webdav;

import java.util.Locale;

public interface IInternationalString {

  String getText();

  public String getLanguageTag();

  public boolean matchesLocale(Locale locale, boolean exact);
}
