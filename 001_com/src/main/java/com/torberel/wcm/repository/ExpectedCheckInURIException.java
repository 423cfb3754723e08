package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.URI;

/**
 * URI counterpart of ExpectedCheckInRIDException.
 */
public class ExpectedCheckInURIException extends ResourceException {
  

  /**
   * Create a new ExpectedCheckInURIException
   @param   resourceID   URI of the non-checked-out resource
   @param   newURI       URI that is expected after check in
   */
  public ExpectedCheckInURIException(URI resourceID, URI newURI) {
    // Not logged. newURI can later be replaced through the setter.
    super(resourceID, false);   
    this.newURI = newURI;
  }
  
  /**
   * @return the expected URI of checked-in resource
   */
  public URI getNewExpectedCheckInURI() {
    return newURI;
  }
  
  /**
   * Sets the newURI.
   * @param newURI a new URI.
   */
  public void setNewExpectedCheckInURI(URI newURI) {
    this.newURI = newURI;
  }
  

  private URI newURI = null;

 
}
