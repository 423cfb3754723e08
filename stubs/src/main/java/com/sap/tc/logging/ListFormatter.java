/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging): the list format, one
 * record as fields that each end in '#' (a '#' or '\' inside a field is escaped with '\'), so that
 * a file of records can be read back:
 * #time in ms#severity#location#thread name#message type#message#argument count#arguments…#
 */
package com.sap.tc.logging;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListFormatter extends TraceFormatter {
  public String format(LogRecord rec) {
    StringBuffer b = new StringBuffer("#");
    field(b, String.valueOf(rec.getTime().getTime()));
    field(b, String.valueOf(rec.getSeverity()));
    field(b, rec.getLocation());
    field(b, rec.getThreadName());
    field(b, String.valueOf(rec.getMsgType()));
    field(b, rec.getMsgClear());
    field(b, String.valueOf(rec.getArgs().size()));
    for (Object arg : rec.getArgs()) {
      field(b, String.valueOf(arg));
    }
    return b.append(System.getProperty("line.separator")).toString();
  }

  private static void field(StringBuffer b, String value) {
    for (char c : String.valueOf(value).toCharArray()) {
      if (c == '#' || c == '\\') {
        b.append('\\');
      }
      b.append(c);
    }
    b.append('#');
  }

  protected LogRecord parseMsg(String msg) throws ParseException {
    List<String> f = new ArrayList<String>();
    StringBuffer cur = new StringBuffer();
    int start = msg.indexOf('#');
    if (start < 0) {
      throw new ParseException("not a list-format record", 0);
    }
    for (int i = start + 1; i < msg.length(); i++) {
      char c = msg.charAt(i);
      if (c == '\\' && i + 1 < msg.length()) {
        cur.append(msg.charAt(++i));
      } else if (c == '#') {
        f.add(cur.toString());
        cur.setLength(0);
      } else {
        cur.append(c);
      }
    }
    try {
      int n = Integer.parseInt(f.get(6));
      return new LogRecord(new Date(Long.parseLong(f.get(0))), f.get(2), null, f.get(3),
          Integer.parseInt(f.get(1)), Integer.parseInt(f.get(4)), f.get(5), new ArrayList<Object>(f.subList(7, 7 + n)));
    } catch (RuntimeException e) {
      throw new ParseException("incomplete list-format record: " + e, 0);
    }
  }
}
