package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
* The CheckedOutException indicates, that a resource is checked out by another user.
*/
public class CheckedOutException extends ResourceException {
        
  /**
   * Creates a new CheckedOutException.
   * @param    resourceID the resource that has caused the exception
   * @param    userID     the user that has checked out the resource

   */
  public CheckedOutException(URI resourceID, String userID) {
    // Not logged; the user ID goes into its own field, not into the message.
    super(resourceID, false);
    this.userID = userID;   
  }
  
  /**
   * Creates a new CheckedOutException.
   * @param msg a message exception
   */
  public CheckedOutException(String msg, URI resourceID, String userID) {

    super(msg, resourceID, false);
    this.userID = userID;
  }
  
  /**
   * Creates a new CheckedOutException.
   * @param    resourceID     the RID of the resource for which the exception occur
   * @param    userID         user that has the resources checked out
   */
  public CheckedOutException(RID resourceID, String userID) {
    super(resourceID, false);
    this.userID = userID;   
  }


  /**
   * Creates a new CheckedOutException.
   * @param msg         a message exception
   * @param resourceID  the RID of the resource for which the exception occur
   * @param userID      user that has the resources checked out
   */
  public CheckedOutException(String msg, RID resourceID, String userID) {
    super(msg, resourceID, false);
    this.userID = userID;
  }
  
   /**
   * Creates a new CheckedOutException initialized with an base exception.
   * @param newEx       exception object of same type to initialize from
   */
  public CheckedOutException(com.sap.netweaver.bc.rf.common.version.CheckedOutException newEx) {
    // userID is not set on this path and stays null, so getUserID returns null for wrapped
    // exceptions.
    super(newEx);
  }
  
  /**
   * Returns the userID of the user that has checked out the resource.
   * @return userID as String
   */
  public String getUserID() {
    return userID;
  }
    
  /**
   * Declared after the methods. Its initializer runs before the constructor body, so it does not
   * overwrite the values the constructors assign.
   */
  private String userID = null;

}
