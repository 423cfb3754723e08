/*
 * Sends every text message both to the platform Location log and to a Category of the same name.
 * Each method returns the record from Location, so callers get the usual result.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.torberel.wcm.app.xfbuilder.util.Category;

/**
 * wrapper class for category
 */
public class LogWrapper extends Location {
  private Category wrapLog = null;

  public LogWrapper(String location) {
    super(location);
    wrapLog = new Category(location);
    // This static quiet call is made only in the one-argument constructor, not in the one that
    // takes a parent.
    Category.setQuiet(true);
  }

  public LogWrapper(String location, Location parent) {
    super(location, parent);
    wrapLog = new Category(location);
  }

  public Category getWrappedLog() {
    return wrapLog;
  }

  /**
   * Shadows Location.getLocation and builds a new wrapper on every call.
   */
  public static Location getLocation(String location) {
    return new LogWrapper(location);
  }

  public LogRecord fatalT(String msg) {
    LogRecord lr = super.fatalT(msg);
    wrapLog.fatal(msg);
    return lr;
  }

  public LogRecord errorT(String msg) {
    LogRecord lr = super.errorT(msg);
    wrapLog.error(msg);
    return lr;
  }

  public LogRecord warningT(String msg) {
    LogRecord lr = super.warningT(msg);
    // Category's warning level is named warn.
    wrapLog.warn(msg);
    return lr;
  }

  public LogRecord debugT(String msg) {
    LogRecord lr = super.debugT(msg);
    wrapLog.debug(msg);
    return lr;
  }

  public LogRecord infoT(String msg) {
    LogRecord lr = super.infoT(msg);
    wrapLog.info(msg);
    return lr;
  }

}
