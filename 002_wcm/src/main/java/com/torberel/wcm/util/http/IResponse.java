/*
 * Declares a received response: version, status and description, headers with content type and
 * length, and a body given as a DOM Document or a stream, each with its own has test.
 */
package com.torberel.wcm.util.http;

import java.io.InputStream;
import java.util.Iterator;

import org.w3c.dom.Document;

public interface IResponse {

    public Document getDocument();

    public InputStream getStream();

    public String getContentType();

    public long getContentLength();

    public String getHeader(String name);

    public Iterator getHeaderNames();

    public String getHttpVersion();

    public int getStatus();

    public String getStatusDescription();

    public boolean hasDocument();
    
	public boolean hasStream();
    
}
