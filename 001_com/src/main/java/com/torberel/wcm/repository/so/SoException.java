/*
 * A resource exception built from a message alone, thrown by class registration.
 */
package com.torberel.wcm.repository.so;

import com.torberel.wcm.repository.ResourceException;

/**
 * Basic exception class
 */
public class SoException extends ResourceException
{
	public SoException(String errorMessage)
	{
		super(errorMessage);
	}

}
