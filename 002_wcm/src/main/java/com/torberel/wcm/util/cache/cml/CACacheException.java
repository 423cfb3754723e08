package com.torberel.wcm.util.cache.cml;

import com.torberel.wcm.WcmException;

/**
 * 
 * This exception is thrown by the methods of the cache functionality
 * when an operation on the cache fails.
 * 
 */
public final class CACacheException extends WcmException
{

	/**
	 * Pinned so that serialized instances stay compatible as long as the class shape does not
	 * change.
	 */
	private static final long serialVersionUID = -3573375734068542231L;

	/**
	 * Construct a CACacheException with the specified error message.
	 * @param message  	the error message.
	 */
	public CACacheException (String message)
	{
		super(message);
	}

	/**
	 * 
	 * Construct a CACacheException with the specified error message
	 * and root-cause.
	 * 
	 * @param message 	the error message
	 * @param cause   	the original error.
	 */
	public CACacheException (String message, Throwable cause) {
	    // The underlying cache error is kept as the cause so that callers can find the real
	    // failure.
	    super(message, cause);
	}
	
}
