/*
 * Stand-in for the read-only API's exception (outside code not in this commit): thrown by
 * ReadOnlyHandler.assertReadOnlyNotActive while read-only mode is on.
 */
package com.sap.nw.kmc.readonly.api;

public class ReadOnlyException extends Exception implements IReadOnlyException {
  public ReadOnlyException(String message) {
    super(message);
  }
}
