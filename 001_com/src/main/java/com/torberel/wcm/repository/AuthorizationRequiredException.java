package com.torberel.wcm.repository;

/**
 * The AuthorizationRequired Exception indicates that the access to an resource
 * requires proper authentiation.
 */
public class AuthorizationRequiredException extends ResourceException {

  /**
   * Stays null when the no-argument constructor is used, and getSystemID then returns null.
   */
  private String systemID = null;

  /**
   * Creates a new AuthorizationRequiredException.
   * 
   */
  public AuthorizationRequiredException() {
    // All constructors pass false, so none of them logs.
    super(false);
  }

  /**
   * Creates a new AuthorizationRequiredException.
   * @param msg      the exception message
   * @param systemID the system ID
   */
  public AuthorizationRequiredException(String msg, String systemID) {
    super(msg, false);
    this.systemID = systemID;
  }

  /**
   * Creates a new AuthorizationRequiredException.
   * @param systemID the system ID
   */
  public AuthorizationRequiredException(String systemID) {
    super(false);
    this.systemID = systemID;
  }

  /**
   * Returns the system id of the authentication scheme
   * @return the system ID
   */
  public String getSystemID() {
    return systemID;
  }

}
