/*
 * Declares the view of a request that a requester reads: body as a string or stream, headers,
 * method, URI and reference. It also says whether a document or a stream response is wanted.
 * Headers are the only writable part.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.util.uri.IUriReference;

import java.io.InputStream;
import java.util.Iterator;

public interface IRequest {

    public String getBody();

    public InputStream getBodyStream();

    public String getHeader(String name);
    
	public boolean wasAddedHeader(String name);

    public Iterator getHeaderNames();

    public String getMethod();

    public String getURI();

    public IUriReference getReference();

    public boolean hasBody();

    public boolean expectsResponseDocument();

    public boolean expectsResponseStream();

	public void setHeader(String headerName, String headerValue);

	public void addHeader(String headerName, String headerValue);

}
