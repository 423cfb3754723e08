package com.torberel.wcm.app.xfbuilder.util;

import java.util.Locale;

/**
 * The general exception of the XML Forms Builder (client and server): parsing, serializing and
 * other processing errors. The exception that caused it, if any, is the inner exception.
 * Subclasses give locale dependent texts through getLocalizedMessage(Locale).
 */
public class XFormsException extends Exception {

  private Throwable innerException;

  public XFormsException() {
    super();
  }

  public XFormsException(String message) {
    super(message);
  }

  public XFormsException(String message, Throwable innerException) {
    super(message, innerException);
    this.innerException = innerException;
  }

  /**
   * Returns the exception that caused this one, or null.
   */
  public Throwable getInnerException() {
    return innerException;
  }

  /**
   * Returns the text of this exception for the given locale. This class has only the text it
   * was created with.
   */
  public String getLocalizedMessage(Locale locale) {
    return getMessage();
  }
}
