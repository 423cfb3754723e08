/*
 * Checked WcmException that also carries the id of an index; both constructors pass false to the
 * superclass and store the id unchanged.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;

public class IndexInactiveException extends WcmException {

	private String indexId;

	public IndexInactiveException(String message, String indexId) {
		super(message, false);
		this.indexId = indexId;
	}

	public IndexInactiveException(String s, Throwable cause, String indexId) {
		super(s, cause, false);
		this.indexId = indexId;
	}	
	
	public String getIndexId() {
		return indexId;
	}
	
}
