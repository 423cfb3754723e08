/*
 * Stand-in for the cluster cache's exception (outside code not in this commit).
 */
package com.sap.util.cache.exception;

public class CacheException extends Exception {
  public CacheException(String message) {
    super(message);
  }
}
