/*
 * Declares an object that performs a request and returns a response. It has a settable SoTimeout
 * and release and close calls.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;

public interface IRequester {

	public IResponse perform(IRequest request) throws WcmException;
	public void release();
	public void close();

	public int getSoTimeout();
	public void setSoTimeout(int soTimeout);

}
