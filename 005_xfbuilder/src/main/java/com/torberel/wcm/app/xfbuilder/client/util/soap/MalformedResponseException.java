/*
 * Reports a reply that could not be parsed. It carries the raw body, the body with response
 * headers prepended, and the content type, so callers can show what the server actually sent.
 */
package com.torberel.wcm.app.xfbuilder.client.util.soap;

/**
 * This exception occurs if the retrieved message is not well formed
 */
public class MalformedResponseException extends Exception {
	public MalformedResponseException(String msg, String fullResponse, String response, String contentType){
		super(msg);
		this.fullResponse = fullResponse;
		this.response = response;
		this.contentType = contentType;
	}
	public String getFullResponse(){
		return fullResponse;
	}
	public String getResponse(){
		return response;
	}
	public String getContentType() {
		return contentType;
	}
	private String fullResponse;
	private String response;
	private String contentType;
}
