/*
 * Stand-in for the read-only API's handler (outside code not in this commit). Read-only mode is
 * off unless set: by the system property "wcm.readonly" ("true") at start, or by setReadOnly.
 */
package com.sap.nw.kmc.readonly.api;

public final class ReadOnlyHandler {
  /** The system property that switches read-only mode on at start. */
  public static final String PROPERTY = "wcm.readonly";

  private static final ReadOnlyHandler INSTANCE = new ReadOnlyHandler();

  private volatile boolean readOnly = Boolean.getBoolean(PROPERTY);

  private ReadOnlyHandler() {
  }

  public static ReadOnlyHandler getInstance() {
    return INSTANCE;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /** Throws while read-only mode is on; callers then refuse the change they were about to make. */
  public void assertReadOnlyNotActive() throws ReadOnlyException {
    if (readOnly) {
      throw new ReadOnlyException("the system is in read-only mode");
    }
  }
}
