/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging): one written log record.
 */
package com.sap.tc.logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogRecord {
  /** Message types: plain text, or a MessageFormat pattern with arguments. */
  public static final int MSG_TYPE_TRANSLATED = 0;
  public static final int MSG_TYPE_FORMATTED = 1;

  private final Date time;
  private final String location;
  private final Thread thread;
  private final String threadName;
  private final int severity;
  private final int msgType;
  private final String msgClear;
  private final List args;

  LogRecord(Date time, String location, Thread thread, String threadName, int severity, int msgType,
            String msgClear, List args) {
    this.time = time;
    this.location = location;
    this.thread = thread;
    this.threadName = threadName;
    this.severity = severity;
    this.msgType = msgType;
    this.msgClear = msgClear;
    this.args = args != null ? args : new ArrayList();
  }

  public Date getTime() { return time; }
  public String getLocation() { return location; }
  public Thread getThread() { return thread; }
  public String getThreadName() { return threadName; }
  public int getSeverity() { return severity; }
  public int getMsgType() { return msgType; }
  public String getMsgClear() { return msgClear; }
  public List getArgs() { return args; }
}
