package com.torberel.wcm.app.xfbuilder.client.util.soap;

/**
 * This exception is thrown if a timeout occurs when calling the
 * send() command on the server.
 * @see com.torberel.wcm.app.xfbuilder.client.util.soap.Client
 */
public class TimeoutException extends ConnectionException {
	public TimeoutException(){
		super();
	}
	public TimeoutException(String msg){
		super(msg);
	}
}
