/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging): the log location of a
 * class or package. The ...T methods write text at a severity, optionally naming a sub-location
 * (usually a method) first and MessageFormat arguments last.
 */
package com.sap.tc.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Location extends LogController {
  private static final Map<String, Location> LOCATIONS = new ConcurrentHashMap<String, Location>();

  public Location(String name) {
    super(name);
  }

  public Location(String name, Location parent) {
    super(name);
  }

  public static Location getLocation(String name) {
    Location l = LOCATIONS.get(name);
    if (l == null) {
      LOCATIONS.putIfAbsent(name, new Location(name));
      l = LOCATIONS.get(name);
    }
    return l;
  }

  /** The child location "parent.name". */
  public static Location getLocation(Location parent, String name) {
    return getLocation(parent.getName() + "." + name);
  }

  public static Location getLocation(Class c) {
    return getLocation(c.getName());
  }

  public static Location getLocation(Object o) {
    return getLocation(o.getClass());
  }

  public LogRecord logT(int severity, String msg) { return write(severity, null, msg, null); }
  public LogRecord logT(int severity, String subloc, String msg) { return write(severity, subloc, msg, null); }
  public LogRecord logT(int severity, String subloc, String msg, Object[] args) { return write(severity, subloc, msg, args); }

  public LogRecord debugT(String msg) { return write(Severity.DEBUG, null, msg, null); }
  public LogRecord debugT(String subloc, String msg) { return write(Severity.DEBUG, subloc, msg, null); }
  public LogRecord debugT(String msg, Object[] args) { return write(Severity.DEBUG, null, msg, args); }
  public LogRecord debugT(String subloc, String msg, Object[] args) { return write(Severity.DEBUG, subloc, msg, args); }
  public LogRecord pathT(String msg) { return write(Severity.PATH, null, msg, null); }
  public LogRecord pathT(String subloc, String msg) { return write(Severity.PATH, subloc, msg, null); }
  public LogRecord pathT(String msg, Object[] args) { return write(Severity.PATH, null, msg, args); }
  public LogRecord pathT(String subloc, String msg, Object[] args) { return write(Severity.PATH, subloc, msg, args); }
  public LogRecord infoT(String msg) { return write(Severity.INFO, null, msg, null); }
  public LogRecord infoT(String subloc, String msg) { return write(Severity.INFO, subloc, msg, null); }
  public LogRecord infoT(String msg, Object[] args) { return write(Severity.INFO, null, msg, args); }
  public LogRecord infoT(String subloc, String msg, Object[] args) { return write(Severity.INFO, subloc, msg, args); }
  public LogRecord warningT(String msg) { return write(Severity.WARNING, null, msg, null); }
  public LogRecord warningT(String subloc, String msg) { return write(Severity.WARNING, subloc, msg, null); }
  public LogRecord warningT(String msg, Object[] args) { return write(Severity.WARNING, null, msg, args); }
  public LogRecord warningT(String subloc, String msg, Object[] args) { return write(Severity.WARNING, subloc, msg, args); }
  public LogRecord errorT(String msg) { return write(Severity.ERROR, null, msg, null); }
  public LogRecord errorT(String subloc, String msg) { return write(Severity.ERROR, subloc, msg, null); }
  public LogRecord errorT(String msg, Object[] args) { return write(Severity.ERROR, null, msg, args); }
  public LogRecord errorT(String subloc, String msg, Object[] args) { return write(Severity.ERROR, subloc, msg, args); }
  public LogRecord fatalT(String msg) { return write(Severity.FATAL, null, msg, null); }
  public LogRecord fatalT(String subloc, String msg) { return write(Severity.FATAL, subloc, msg, null); }
  public LogRecord fatalT(String msg, Object[] args) { return write(Severity.FATAL, null, msg, args); }
  public LogRecord fatalT(String subloc, String msg, Object[] args) { return write(Severity.FATAL, subloc, msg, args); }

  /** Writes the throwable's stack trace after the message. */
  public LogRecord traceThrowableT(int severity, String msg, Throwable t) {
    return write(severity, null, msg + System.getProperty("line.separator") + stackTrace(t), null);
  }

  public LogRecord traceThrowableT(int severity, String subloc, String msg, Throwable t) {
    return write(severity, subloc, msg + System.getProperty("line.separator") + stackTrace(t), null);
  }

  /** Records at path severity that a throwable leaves the current method. */
  public void throwing(Throwable t) {
    write(Severity.PATH, null, "Throwing " + stackTrace(t), null);
  }

  public void entering(String subloc) {
    write(Severity.PATH, subloc, "Entering method", null);
  }

  public void exiting(String subloc) {
    write(Severity.PATH, subloc, "Exiting method", null);
  }

  private static String stackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
