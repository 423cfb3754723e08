package com.torberel.wcm.util.trace;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 * Numbered trace levels on top of the logging location of this class: level 0 is written as an
 * error, 1 as a warning, 2 as info and 3 (or higher) as debug. A level is on when its severity is
 * logged for the location.
 */
public class Tracer
{
  private static final Location s_log = Location.getLocation(Tracer.class);

  private static Tracer s_instance = null;

  private Tracer()
  {
  }

  public static synchronized Tracer getInstance()
  {
    if (s_instance == null)
    {
      s_instance = new Tracer();
    }
    return s_instance;
  }

  /**
   * Tells whether texts of the given level are written.
   */
  public boolean isLevel(int level)
  {
    return s_log.beLogged(severity(level));
  }

  public void write(int level, String text)
  {
    if (isLevel(level))
    {
      s_log.logT(severity(level), text);
    }
  }

  public void write(int level, String text1, String text2)
  {
    if (isLevel(level))
    {
      s_log.logT(severity(level), text1 + text2);
    }
  }

  public void write(int level, String text1, String text2, String text3)
  {
    if (isLevel(level))
    {
      s_log.logT(severity(level), text1 + text2 + text3);
    }
  }

  /**
   * Writes the exception with its call stack.
   */
  public void writeException(int level, Throwable e)
  {
    if (isLevel(level))
    {
      s_log.logT(severity(level), LoggingFormatter.extractCallstack(e));
    }
  }

  private static int severity(int level)
  {
    switch (level)
    {
      case 0: return Severity.ERROR;
      case 1: return Severity.WARNING;
      case 2: return Severity.INFO;
      default: return Severity.DEBUG;
    }
  }
}
