/*
 * Signals a failed service call, such as one with wrong parameters. Besides the ResourceException
 * data, it can carry a localized message for the client. Every constructor passes false to the
 * ResourceException constructor.
 */
package com.torberel.wcm.repository.service;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class ServiceCallException extends ResourceException
{

	private String localizedErrormessage = null;



	public ServiceCallException(String localizedErrormessage)
	{
		super(false);
		this.localizedErrormessage = localizedErrormessage;
	}



	public ServiceCallException(URI resourceID)
	{
		super(resourceID, false);
	}



	public ServiceCallException(RID resourceID)
	{
		super(resourceID, false);
	}



	public ServiceCallException(String localizedErrormessage, URI resourceID)
	{
		super(resourceID, false);
		this.localizedErrormessage = localizedErrormessage;
	}



	public ServiceCallException(String localizedErrormessage, RID resourceID)
	{
		super(resourceID, false);
		this.localizedErrormessage = localizedErrormessage;
	}



	/**
	 * Null when the exception was built from only a URI or RID.
	 */
	public String getErrorMessage()
	{
		return localizedErrormessage;
	}
}
