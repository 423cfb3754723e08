/*
 * Stand-in for the logging API of the host platform (com.sap.tc.logging), which this code base uses
 * but does not hold. Severities are ints; a record is written when its severity reaches the
 * effective severity of its location. The numbers are the ones callers pass as raw severities
 * (util.log.Category maps its log masks to 100 … 600).
 */
package com.sap.tc.logging;

public class Severity {
  public static final int ALL = 0;
  public static final int DEBUG = 100;
  public static final int PATH = 200;
  public static final int INFO = 300;
  public static final int WARNING = 400;
  public static final int ERROR = 500;
  public static final int FATAL = 600;
  public static final int NONE = 10000;

  private static final int[] VALUES = {ALL, DEBUG, PATH, INFO, WARNING, ERROR, FATAL, NONE};
  private static final String[] NAMES = {"All", "Debug", "Path", "Info", "Warning", "Error", "Fatal", "None"};

  public static String toString(int severity) {
    for (int i = VALUES.length - 1; i >= 0; i--) {
      if (severity >= VALUES[i]) {
        return NAMES[i];
      }
    }
    return NAMES[0];
  }

  /** Reads a name ("Debug", "WARNING", …) or a number. */
  public static int parse(String text) {
    text = text.trim();
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i].equalsIgnoreCase(text)) {
        return VALUES[i];
      }
    }
    return Integer.parseInt(text);
  }
}
