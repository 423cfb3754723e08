/*
 * Writes log messages for a named category, dropping any message below a level threshold. Each
 * level method passes its level constant to direct, which formats the line, stores an entry in a
 * static ring-like buffer and prints it to defaultOut unless quiet, and also to addOut when one is
 * set. The threshold, the buffer, the output streams and the buffer limits are static, so every
 * instance shares them; only name and buffering belong to the instance.
 */
package com.torberel.wcm.app.xfbuilder.util;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Category {
  
  /**
   * Per instance: when false, messages are still printed but are not kept in logBuffer.
   */
  public boolean buffering = true;

  /**
   * Snapshot of one buffered message; levelString is derived from the level value through
   * getLevelString.
   */
  public class bufferEntry{
    public int levelVal;
    public int errorCode;
    public String levelString;
    public String errorString;
    public String dateTime;
    public String exception;
    public String name;
    
    public bufferEntry(int plevel, String pDateTime, String pname, String pErrorString, int pErrorCode, String pexception) {
      this.levelVal=plevel;
      this.levelString=getLevelString(plevel);
      this.dateTime=pDateTime;
      this.exception=pexception;
      this.errorCode=pErrorCode;
      this.errorString=pErrorString;
      this.name = pname;
    }
  }

  public Category (String catname) {
    name = catname;
  }
  
  /**
   * DateFormat instances are not synchronized, so getDateTimeString locks on this shared formatter
   * before formatting.
   */
  private static DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                                      Locale.getDefault());
  private String name = "*";
  /**
   * Higher values are more severe; direct emits a message only when its level is greater than or
   * equal to m_logMask.
   */
  public static final int LEVEL_DEBUG = 00;
  public static final int LEVEL_INFO = 10;
  public static final int LEVEL_CONN = 15;
  public static final int LEVEL_WARN = 20;
  public static final int LEVEL_ERROR = 30;
  public static final int LEVEL_FATAL = 40;
  /**
   * Shared by all categories and replaced by a new Vector on trimming and on clearLogBuffer, so a
   * reference taken from getLogBuffer can stop seeing new entries.
   */
  public static Vector logBuffer  = new Vector();
  public static PrintStream defaultOut = System.out;
  public static PrintStream addOut = null;
  public static String LineSeparator = new String(" <br>");
  public static boolean quiet = false;
  
  public static int maxbufferSize = 1000;
  public static int minbufferSize = 600;
  
  public static void setQuiet(boolean beQuiet) {
    quiet = beQuiet;
  }
  
  public static synchronized void setDefaultOut(PrintStream newOut) {
    defaultOut = newOut;
  }
  
  public static synchronized void setAddOut(PrintStream newOut) {
    addOut = newOut;
  }

  /**
   * The arguments come in the order min, max; min must not exceed max for trimming to work.
   */
  public static synchronized void setBufferSize(int minBuffer, int maxBuffer) {
    maxbufferSize = maxBuffer;
    minbufferSize = minBuffer;
  }
 
  /**
   * Creates a new Category on every call; nothing is cached.
   */
  public static synchronized Category getInstance(String module) {
    return new Category(module);
  }
  
  /**
   * Static, so setLogMask on any instance changes the threshold for all of them; Global's static
   * block sets it to 1, which drops only DEBUG (0).
   */
  private static int m_logMask=LEVEL_INFO;
  
  public void setLogMask(int mask) {
    m_logMask=mask;
  }

  /**
   * A null mask, like any unrecognised name, falls back to DEBUG, so everything is logged.
   */
  public void setLogMask(String mask) {
    if (mask !=null) {
      setLogMask(Category.getLevelValue(mask));
    }else{
      setLogMask(Category.LEVEL_DEBUG);
    }
  }
   
  public void fatal(Object message) {
    this.direct(LEVEL_FATAL, message, null);
  }

  public void fatal(Object message, Throwable throwable) {
    this.direct(LEVEL_FATAL, message, throwable);
  }

  public void error(Object message) {
    this.direct(LEVEL_ERROR, message, null);
  }

  public void error(Object message, Throwable throwable) {
    this.direct(LEVEL_ERROR, message, throwable);
  }

  public void warn(Object message) {
    this.direct(LEVEL_WARN, message, null);
  }

  public void warn(Object message, Throwable throwable) {
    this.direct(LEVEL_WARN, message, throwable);
  }

  public void info(Object message) {
    this.direct(LEVEL_INFO, message, null);
  }
  
  public void info(Object message, Throwable throwable) {
    this.direct(LEVEL_INFO, message, throwable);
  }
  
  public void conn(Object message) {
    this.direct(LEVEL_CONN, message, null);
  }

  public void conn(Object message, Throwable throwable) {
    this.direct(LEVEL_CONN, message, throwable);
  }
    
  public void debug(Object message) {
    this.direct(LEVEL_DEBUG, message, null);
  }

  public void debug(Object message, Throwable throwable) {
    this.direct(LEVEL_DEBUG, message, throwable);
  }
  
  private String getDateTimeString() {
    synchronized (formatter) {
      return formatter.format(new java.util.Date());
    }
  }
  
  public static void setDefaultLogMask(int mask) {
    m_logMask=mask;
  }
  
  public static Vector getLogBuffer() {
    return logBuffer;
  }
  
  public static void clearLogBuffer() {
    logBuffer  = new Vector();
  }

  public static void setLineSeparator(String sep) {
    LineSeparator = sep;
  }

  /**
   * True only when the threshold is 0 or lower.
   */
  public boolean beDebug() {
    if (LEVEL_DEBUG>=m_logMask) {
      return true;
    }
    return false;
  }

  /**
   * Example: with the mask at 10, warn (20) prints "date - (WARN) name: message" and debug (0) is
   * dropped entirely. The buffered entry takes a second timestamp, so it can differ slightly from
   * the printed one.
   */
  private synchronized void direct(int level, Object message, Throwable throwable) {
    String logString = getDateTimeString() + " - ";
    String exceptionString = null;
    String levelString = getLevelString(level);
    if (level >= m_logMask) {
			logString += "(" + levelString + ") " + name + ": " + message;
			if (throwable != null) {
				exceptionString = " -> Exception: " + throwable.toString()+"\n";
				logString += exceptionString;
			}
			// Buffer the log messages
			if (buffering)
			synchronized (Category.class) {
			  // The message is stored as its toString() text; a null message stays null.
			  // errorCode is always 0.
			  logBuffer.add(new bufferEntry(level,getDateTimeString(),name,(message == null ? null : message.toString()),0,exceptionString));
			  int bufferSize =logBuffer.size();
			  // With the defaults 1000 and 600, reaching 1000 entries cuts the buffer to
			  // subList(400, 1000). minbufferSize must not exceed maxbufferSize, or the start index
			  // goes negative.
			  if (bufferSize>=maxbufferSize) {
			    List li1 = logBuffer.subList(maxbufferSize-minbufferSize, logBuffer.size());
			    logBuffer = new Vector(li1);
			  }
			}
			
			// Send it to the standard out
			if (!quiet) {
			  // The extra "\n" on top of println leaves a blank line after each message.
			  defaultOut.println(logString + "\n");
			}
			
			// Send it to the additional Out (if there any)
			if (addOut != null) {
			  addOut.println(logString + "\n");
			}
			
		}
	}
  
  /**
   * Note the format differs from the printed line: no space after the level and a space before the
   * colon, e.g. "(INFO)name :text".
   */
  public static String getBufferEntry(bufferEntry be) {
    String bufferString =be.dateTime + " - " +"("+be.levelString+")"+ be.name + " :"+be.errorString;
    if (be.exception != null) {
      bufferString += " Exception:" + be.exception;
    }
    bufferString +="\n";
    return bufferString;
  }

  /**
   * Concatenates every buffered entry, oldest first, each ending in a newline.
   */
  public String buffer2String() {
    String bufferString ="";
    bufferEntry be;
    for (int i=0;i<logBuffer.size();i++) {
      be=(bufferEntry) logBuffer.elementAt(i);
      bufferString += getBufferEntry(be);
    }
    return bufferString;
  }
  
  /**
   * Same order as buffer2String, but returns one formatted string per array element.
   */
  public static Object[] buffer2Array() {
    Vector bv = new Vector();
    bufferEntry be;
    for (int i=0;i<logBuffer.size();i++) {
      be=(bufferEntry) logBuffer.elementAt(i);
      bv.add(getBufferEntry(be));
    }
    return bv.toArray();
  }
  /**
   * Any value that is not one of the named constants, such as 1, maps to "DEBUG".
   */
  public static String getLevelString(int plevel) {
    if (plevel==LEVEL_INFO) {
      return new String ("INFO");
    }
    if (plevel==LEVEL_WARN){
      return new String ("WARN");
    }
    if (plevel==LEVEL_ERROR){
      return new String ("ERROR");
    }
    if (plevel==LEVEL_CONN){
      return new String ("CONN");
    }
    if (plevel==LEVEL_FATAL){
      return new String ("FATAL");
    }
    return new String ("DEBUG");
  }
  
  /**
   * Matching ignores case and accepts either "WARN" or "LEVEL_WARN"; any other text gives DEBUG
   * (0). A null mask throws NullPointerException, which setLogMask(String) avoids by checking for
   * null first.
   */
  public static int getLevelValue(String mask) {
    if (mask.equalsIgnoreCase("LEVEL_INFO")?true:mask.equalsIgnoreCase("INFO")) {
      return LEVEL_INFO;
    } else if (mask.equalsIgnoreCase("LEVEL_WARN")?true:mask.equalsIgnoreCase("WARN")) {
      return LEVEL_WARN;
    } else if (mask.equalsIgnoreCase("LEVEL_ERROR")?true:mask.equalsIgnoreCase("ERROR")) {
      return LEVEL_ERROR;
    } else if (mask.equalsIgnoreCase("LEVEL_FATAL")?true:mask.equalsIgnoreCase("FATAL")) {
      return LEVEL_FATAL;
    } else if (mask.equalsIgnoreCase("LEVEL_CONN")?true:mask.equalsIgnoreCase("CONN")) {
      return LEVEL_CONN;
    } else {
      return LEVEL_DEBUG;
    }
  }
}
