/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging): a named source of log
 * records. Its effective severity is its own where one is set, else that of the nearest parent
 * name ("a.b" for "a.b.c"), else the root's: the system property "logging.severity" (a name such
 * as Debug or a number), Warning by default. Records are written to standard error.
 */
package com.sap.tc.logging;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LogController {
  private static final Map<String, Integer> SEVERITIES = new ConcurrentHashMap<String, Integer>();
  static PrintStream out = System.err;
  static TraceFormatter formatter = new TraceFormatter();

  private final String name;

  protected LogController(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setEffectiveSeverity(int severity) {
    SEVERITIES.put(name, severity);
  }

  public int getEffectiveSeverity() {
    for (String n = name; ; n = n.substring(0, n.lastIndexOf('.'))) {
      Integer s = SEVERITIES.get(n);
      if (s != null) {
        return s;
      }
      if (n.lastIndexOf('.') < 0) {
        break;
      }
    }
    String root = System.getProperty("logging.severity");
    return root != null ? Severity.parse(root) : Severity.WARNING;
  }

  public boolean beLogged(int severity) {
    return severity >= getEffectiveSeverity();
  }

  public boolean beDebug() { return beLogged(Severity.DEBUG); }
  public boolean bePath() { return beLogged(Severity.PATH); }
  public boolean beInfo() { return beLogged(Severity.INFO); }
  public boolean beWarning() { return beLogged(Severity.WARNING); }
  public boolean beError() { return beLogged(Severity.ERROR); }
  public boolean beFatal() { return beLogged(Severity.FATAL); }

  /** Writes a record if the severity is logged here; returns it, or null if not written. */
  protected LogRecord write(int severity, String subloc, String msg, Object[] args) {
    if (!beLogged(severity)) {
      return null;
    }
    Thread t = Thread.currentThread();
    LogRecord rec = new LogRecord(new Date(), subloc == null ? name : name + "." + subloc, t, t.getName(), severity,
        args == null ? LogRecord.MSG_TYPE_TRANSLATED : LogRecord.MSG_TYPE_FORMATTED, msg,
        args == null ? null : new ArrayList<Object>(Arrays.asList(args)));
    synchronized (LogController.class) {
      out.print(formatter.format(rec));
      out.flush();
    }
    return rec;
  }
}
