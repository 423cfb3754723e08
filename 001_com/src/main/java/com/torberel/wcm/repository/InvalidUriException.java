package com.torberel.wcm.repository;

/**
 * Resource exception for an invalid URI, optionally carrying the invalid RID.
 */
public class InvalidUriException extends ResourceException {
  public InvalidUriException(String msg) {
    super(msg, false);
  }
  public InvalidUriException(String msg, com.torberel.wcm.util.uri.RID invalidRID) {
    super(msg, invalidRID, false);
  }
}
