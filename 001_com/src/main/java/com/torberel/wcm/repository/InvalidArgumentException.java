package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * An argument of an operation on a resource is not valid.
 */
public class InvalidArgumentException extends ResourceException {
  public InvalidArgumentException(String msg) {
    super(msg, false);
  }

  public InvalidArgumentException(String msg, RID resourceID) {
    super(msg, resourceID, false);
  }
}
