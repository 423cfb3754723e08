/*
 * Resource failure for input/output errors, built with or without a causing exception. Both
 * constructors pass false to ResourceException.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * An input/output failure while accessing a resource.
 */
public class IOErrorException extends ResourceException {
  public IOErrorException(String msg, RID resourceID) {
    super(msg, resourceID, false);
  }

  public IOErrorException(String msg, Exception ex, RID resourceID) {
    super(msg, resourceID, ex, false);
  }
}
