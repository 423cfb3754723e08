package com.torberel.wcm.repository;

import com.sap.netweaver.bc.tuccmonitor.TuccConstraintViolationException;

/**
 * This exception will be thrown if a tucc constraint error occurred.
 */
public class TuccConstraintException extends ResourceException {
    /**
     * Constructor
     * @param ex TUCC Constraint violation
     */
	public TuccConstraintException(TuccConstraintViolationException ex) {
		// The only constructor; the violation exception is handed to ResourceException as is.
		super(ex);
	}
}
