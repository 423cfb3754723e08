package com.torberel.wcm;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Base class of the checked exceptions of this code base. It may contain the exception that caused
 * it. Where logging is on (the default of the constructors without the flag), the new exception is
 * written to the log at debug severity.
 */
public class WcmException extends Exception {
  private static final Location log = Location.getLocation(WcmException.class);

  private final Throwable containedException;

  public WcmException() {
    this(true);
  }

  public WcmException(boolean logging) {
    this(null, null, logging);
  }

  public WcmException(String message) {
    this(message, true);
  }

  public WcmException(String message, boolean logging) {
    this(message, null, logging);
  }

  public WcmException(Throwable containedException) {
    this(containedException, true);
  }

  public WcmException(Throwable containedException, boolean logging) {
    this(containedException == null ? null : containedException.toString(), containedException, logging);
  }

  public WcmException(String message, Throwable containedException) {
    this(message, containedException, true);
  }

  public WcmException(String message, Throwable containedException, boolean logging) {
    super(message, containedException);
    this.containedException = containedException;
    if (logging && log.beDebug()) {
      log.traceThrowableT(Severity.DEBUG, "WcmException created", this);
    }
  }

  /** The exception this one was made for, or null. */
  public Throwable getContainedException() {
    return containedException;
  }
}
