/*
 * Mutable holder for an outgoing request: a URI string and an optional reference, a method, and
 * headers. It has at most one body, either a string or an input stream, plus two flags that tell
 * the requester whether to return a document or a stream. All header access goes through one
 * Headers object owned by the request. clear resets every field so the object can be reused.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.util.uri.IUriReference;

import java.io.InputStream;
import java.util.Iterator;

public class HttpRequest implements IRequest {

	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_LENGTH = "Content-Length";

	private IUriReference ref;
	private String uri;
	private String method;
	private String body;
	private InputStream stream;
	private final Headers headers = new Headers();
	private boolean responseAsStream;
    private boolean responseAsDocument;

	public HttpRequest() {
	}

	public HttpRequest(String uri) {
		this.uri = uri;
	}

	/**
	 * The URI string is taken from the reference here, so a null reference throws a
	 * NullPointerException.
	 */
	public HttpRequest(IUriReference ref) {
		this.ref = ref;
		this.uri = ref.toString();
	}

	/**
	 * The headers are emptied in place rather than replaced, because the field is final.
	 */
	public void clear() {
		ref = null;
		uri = null;
		method = null;
		body = null;
		stream = null;
		headers.clear();
		responseAsStream = false;
		responseAsDocument = false;
	}

    public boolean expectsResponseDocument() {
		return responseAsDocument;
	}

	public void expectsResponseDocument(boolean itDoes) {
		responseAsDocument = itDoes;
	}

    public boolean expectsResponseStream() {
		return responseAsStream;
	}

	public void expectsResponseStream(boolean itDoes) {
		responseAsStream = itDoes;
	}

    public String getBody() {
		return body;
	}

    public InputStream getBodyStream() {
		return stream;
	}

    public String getContentType() {
		return headers.get(HEADER_CONTENT_TYPE);
	}

    public String getHeader(String name) {
		return headers.get(name);
	}
	
    public Iterator getHeaderNames() {
		return headers.keys();
	}

    public String getMethod() {
		return method;
	}

    public String getURI() {
		return uri;
	}

    public IUriReference getReference() {
		return ref;
	}

    public boolean hasBody() {
		return body != null || stream != null;
	}

	/**
	 * Each setBody form discards the other, so hasBody and the two getters never report both a
	 * string and a stream.
	 */
	public void setBody(String body) {
		this.body = body;
		this.stream = null;
	}

	public void setBody(InputStream stream) {
		this.body = null;
		this.stream = stream;
	}

	public void removeBody() {
		body = null;
		stream = null;
	}

	public void setContentType(String mimeType) {
		headers.set(HEADER_CONTENT_TYPE, mimeType);
	}

	/**
	 * The length is stored as a decimal string through set, which keeps a single Content-Length
	 * value.
	 */
	public void setContentLength(long length) {
		headers.set(HEADER_CONTENT_LENGTH, String.valueOf(length));
	}

	public void addHeader(String name, String value) {
		headers.add(name, value);
	}

	public void setHeader(String name, String value) {
		headers.set(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}

	public void setMethod(String name) {
		method = name;
	}

	/**
	 * Only the string changes; a reference set earlier is kept as it was.
	 */
	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setURI(IUriReference ref) {
		this.ref = ref;
		this.uri = ref.toString();
	}

	public boolean wasAddedHeader(String name) {
		return headers.wasAdded(name);
	}

}
