package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
  * The DestinationNotSupportedException indicates that the destination of an
  * operation is not supported.
*/
public class DestinationNotSupportedException extends ResourceException {



  /**
   * Creates a new DestinationNotSupportedException.
   */
  public DestinationNotSupportedException() {
    // Not logged. Only the wrapping constructor omits the log flag.
    super(false);
  }
  
  /**
   * Creates a new DestinationNotSupportedException.
   * @param msg a message exception.
   */
  public DestinationNotSupportedException(String msg) {
    super(msg, false);
  }
    
  /**
   * Creates a new DestinationNotSupportedException with initalization.
   * @param newEx an base exception
   */
  public DestinationNotSupportedException(ResourceException newEx) {
    // Accepts any ResourceException, and logging follows the one-argument superclass constructor.
    super(newEx);
  }
  /**
   * Creates a new DestinationNotSupportedException.
   * @param msg a message exception.
   * @param resourceID a resource RID.
   */
  public DestinationNotSupportedException(String msg, RID resourceID) {
    super(msg, resourceID, false);
  }

   
}
