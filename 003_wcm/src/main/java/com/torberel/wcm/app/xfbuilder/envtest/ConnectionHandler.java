package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plug-in for ConnectionTest, created by class name through a public no-argument constructor. The
 * call order is setURL and init, then prepareConnection, writeRequest (only with doOutput),
 * checkResponse, checkResponseContent (only with doInput) and finishConnection, with finish last.
 */
public interface ConnectionHandler {

	public abstract void init(ITestEnvironment env);
	
	public abstract void finish(ITestEnvironment env);
	
	public abstract void prepareConnection(URLConnection connection);
	
	public abstract void writeRequest(OutputStream out) throws IOException;
	
	/**
	 * This method is called after the output was written and closed.
	 */
	public abstract void checkResponse(URLConnection connection);

    /**
     * This method is called after the response input stream was opened.
     * The implementation of this method must not close the stream, because the 
     * caller closes that stream itself.
     */
	public abstract void checkResponseContent(InputStream in) throws IOException;
	
	public abstract void finishConnection(URLConnection connection);
	
	public abstract void setURL(URL url);
	
	public abstract String getSuccessMessage();
	
	public abstract String getLocalizedSuccessMessage();
	
	public abstract String getRuntimeExceptionMessage();
	
	public abstract String getLocalizedRuntimeExceptionMessage();
	
}
