/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging): turns a record into one
 * line of text.
 */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class TraceFormatter {
  public String format(LogRecord rec) {
    String msg = rec.getMsgType() == LogRecord.MSG_TYPE_FORMATTED
        ? MessageFormat.format(rec.getMsgClear(), rec.getArgs().toArray()) : rec.getMsgClear();
    return align(new String[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(rec.getTime()),
        " ", rec.getLocation() + " [" + rec.getThreadName() + "]", " ", Severity.toString(rec.getSeverity()) + ":",
        " ", msg}, new int[7], new int[7]);
  }

  /**
   * Joins the columns into one line ending in a line separator. A column shorter than its width is
   * padded with blanks: on the right where its adjust is 1, on the left where it is -1, not at all
   * where it is 0.
   */
  protected String align(String[] col, int[] width, int[] adjust) {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < col.length; i++) {
      String c = col[i] == null ? "" : col[i];
      int pad = Math.max(0, width[i] - c.length());
      if (adjust[i] < 0) {
        appendBlanks(line, pad);
      }
      line.append(c);
      if (adjust[i] > 0) {
        appendBlanks(line, pad);
      }
    }
    return line.append(System.getProperty("line.separator")).toString();
  }

  private static void appendBlanks(StringBuffer b, int n) {
    for (int i = 0; i < n; i++) {
      b.append(' ');
    }
  }
}
