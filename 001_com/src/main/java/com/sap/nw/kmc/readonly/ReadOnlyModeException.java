package com.sap.nw.kmc.readonly;

import com.sap.nw.kmc.readonly.api.IReadOnlyException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * The ReadOnlyModeException indicates, that withing the context of the request
 * a write operation was not allwoed. Such operations could lead to an data
 * inconsistency.
 *
 */
public class ReadOnlyModeException extends ResourceException implements IReadOnlyException {

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param newResourceException the resource exception to wrap
   */
  public ReadOnlyModeException(com.sap.netweaver.bc.rf.common.exception.ResourceException newResourceException) {
    // Wraps an exception from the com.sap.netweaver.bc.rf.common.exception package and passes
    // false, so wrapping does not log.
    super(newResourceException, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   */
  public ReadOnlyModeException() {
    // Every constructor without a log parameter delegates with false, so logging happens only when
    // a caller asks for it explicitly.
    this(false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param log <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(boolean log) {    
    // The log flag goes straight to ResourceException; this class adds no state, so all data lives
    // in the superclass.
    super(log);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param resourceID
   *                 resource ID of the resource that has caused the exception
   */
  public ReadOnlyModeException(URI resourceID) {
    // URI and RID overloads mirror each other. A bare null argument does not compile against these
    // single-argument constructors, because several of them accept a reference type; cast it to
    // pick one.
    this(resourceID, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param resourceID
   *                 RID of the resource that has caused the exception
   */
  public ReadOnlyModeException(RID resourceID) {
    this(resourceID, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param resourceID
   *                 resource ID of the resource that has caused the exception
   * @param log <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(URI resourceID, boolean log) {
    // Target of the one-argument URI shorthand above, so a change here affects both.
    super(resourceID, log);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param resourceID
   *                 RID of the resource that has caused the exception
   * @param log <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(RID resourceID, boolean log) {
    super(resourceID, log);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 resource ID of the resource that has caused the exception
   */
  public ReadOnlyModeException(String msg, URI resourceID) {
    this(msg, resourceID, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 RID of the resource that has caused the exception
   */
  public ReadOnlyModeException(String msg, RID resourceID) {
    this(msg, resourceID, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 resource ID of the resource that has caused the exception
   * @param log     <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(String msg, URI resourceID, boolean log) {
    // The three-argument forms are the targets of the two-argument message shorthands; the
    // message, then the resource ID, then the flag are passed on in that order.
    super(msg, resourceID, log);
  }
  
  /**
   * Instantiates a new ReadOnlyModeException.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 RID of the resource that has caused the exception
   * @param log     <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(String msg, RID resourceID, boolean log) {
    super(msg, resourceID, log);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 resource ID of the resource that has caused the exception
   * @param nEx
   *                 Nested exception that has caused this exception
   */
  public ReadOnlyModeException(String msg, URI resourceID, Exception nEx) {
    // The nested cause is handed to the superclass together with the message and resource ID; no
    // logging on this path.
    this(msg, resourceID, nEx, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 RID of the resource that has caused the exception
   * @param nEx
   *                 Nested exception that has caused this exception
   */
  public ReadOnlyModeException(String msg, RID resourceID, Exception nEx) {
    this(msg, resourceID, nEx, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 resource ID of the resource that has caused the exception
   * @param nEx
   *                 Nested exception that has caused this exception
   * @param log     <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(String msg, URI resourceID, Exception nEx, boolean log) {
    super(msg, resourceID, nEx, log);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param msg
   *                 exception message
   * @param resourceID
   *                 RID of the resource that has caused the exception
   * @param nEx
   *                 Nested exception that has caused this exception
   * @param log     <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(String msg, RID resourceID, Exception nEx, boolean log) {
    super(msg, resourceID, nEx, log);
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param msg
   *                 exception message
   */
  public ReadOnlyModeException(String msg) {
    // Only a message is kept on this path; no resource ID is attached.
    this(msg, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param msg
   *                 exception message
   * @param log         <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(String msg, boolean log) {
		super(msg, log);		
  }
  
  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param msg
   *                 exception message
   * @param nEx
   *                 Nested exception that has caused this exception
   */
  public ReadOnlyModeException(String msg, Exception nEx) {
    // Nested cause without a resource ID; not logged.
    this(msg, nEx, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param msg
   *                exception message
   * @param nEx
   *                Nested exception that has caused this exception
   * @param log    <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(String msg, Exception nEx, boolean log) {
		super(msg, nEx, log);    
  }

  /**
   * Instantiates a new ReadOnlyModeException without logging.
   * @param nEx
   *                Nested exception that has caused this exception
   */
  public ReadOnlyModeException(Exception nEx) {
    // Cause only, with no message and no resource ID; not logged.
    this(nEx, false);
  }

  /**
   * Instantiates a new ReadOnlyModeException.
   * @param nEx
   *                Nested exception that has caused this exception
   * @param log      <code>true</code> if the exception is logged <code>false</code> otherwise
   */
  public ReadOnlyModeException(Exception nEx, boolean log) {
		super(nEx, log);    
  }

}
