/*
 * Adds the offending characters to a name exception so it can build a localized message listing
 * them. It uses the locale, bundle and resource inherited from InvalidNameException, and the first
 * RID segment of the resource as a prefix.
 */
package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.ResourceNameInvalidException;
import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

public class InvalidCharacterException extends InvalidNameException {

  /**
   * The serial version UID
   */
  private static final long serialVersionUID = 4666777821159054089L;
  
  /**
   * The string keys below are bundle keys; the singular form is chosen when exactly one character
   * is reported.
   */
  private static Location log = Location.getLocation(InvalidCharacterException.class);
  private static final String invalid_character   = "invalid_character";
  private static final String invalid_character_1 = "invalid_character_1";
  private static final String defaultErrorMessage = "Invalid character in resource name";
  
  private char[] m_invalidChars;
 
  public InvalidCharacterException(String msg, NameInfo ni, IResource res, char[] invalidChars) {
    super(msg, ni);
    this.res = res;
    m_invalidChars = invalidChars;
  }

  public InvalidCharacterException(ResourceNameInvalidException newEx, NameInfo ni, IResource res, char[] invalidChars) {
    super(newEx, ni);
    this.res = res;
    m_invalidChars = invalidChars;
  }

  public String getLocalizedMessage()
  {
    // getLocale returns null only when no resource is set, so past this check res is non-null; a
    // null character array also falls back to the fixed English text.
    if (getLocale() == null || m_invalidChars == null) {
      return defaultErrorMessage;
    }  
    
    String prefix = null;
    try {
      // The first RID segment becomes the prefix; if the RID lookup fails, the error is logged and
      // the localized text for the inherited current key is used instead.
      prefix = res.getRID().getFirstSegment();
    }
    catch (ResourceException e) {
      log.errorT("com.torberel.wcm.repository.InvalidCharacterException.getLocalizedMessage()", "Failed to get the RID of the resource " + LoggingFormatter.extractCallstack(e));
      prefix = getBundle().getString(current, getLocale()); 
    }
   
    StringBuffer sb = new StringBuffer(20);
    // Each character is followed by a space, so the characters '/' and '?' give "/ ? " with a
    // trailing space.
    for (int i=0;i<m_invalidChars.length;i++) {
      sb.append(m_invalidChars[i]).append(" ");
    }
    
    // An empty array also gets the plural key, with an empty list string.
    String key = m_invalidChars.length == 1 ? invalid_character_1 : invalid_character;
    return getBundle().getString(key, getLocale(),  new Object[] { prefix, sb.toString() });
  }

}
