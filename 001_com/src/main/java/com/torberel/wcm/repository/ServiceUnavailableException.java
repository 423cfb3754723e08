package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.exception.ServiceNotAvailableException;
import com.torberel.wcm.util.uri.RID;

import java.util.Date;

/**
 * Thrown when a repository service is not available.
 */
public class ServiceUnavailableException extends ResourceException {

  /**
   * Null when no retry date was given.
   */
  private final Date retry;

  public ServiceUnavailableException(String msg, RID resourceID) {
    super(msg, resourceID, false);
    // Constructors without a date leave retry null, so getRetryAfter() returns null for them.
    retry = null;
  }

  public ServiceUnavailableException(String msg, Date retry, RID resourceID) {
    super(msg, resourceID, false);
    this.retry = retry;
  }

  public ServiceUnavailableException(String msg, Exception ex, RID resourceID) {
    super(msg, resourceID, ex, false);
    this.retry = null;
  }

	/**
	 * Method ServiceUnavailableException.
	 * @param newEx
	 * @param retry
	 */
	public ServiceUnavailableException(ServiceNotAvailableException newEx, Date retry) {
		super(newEx);
		this.retry = retry;
	}
	
	/**
	 * when can i try again?
	 * @return the date when the request can be readmitted
	 */
	public Date getRetryAfter() {
		return this.retry;
	}

}
