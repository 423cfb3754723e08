/*
 * WcmException that also carries a count of documents that are not ready; both constructors pass
 * false to the superclass, and the count is stored and returned exactly as given, with no range
 * check.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;

public class IndexNotReadyException extends WcmException {
	
	private int m_numberDocsNotReady=0;

	public IndexNotReadyException(String message, int numberDocsNotReady) {
		super(message, false);
		this.m_numberDocsNotReady = numberDocsNotReady;
	}

	public IndexNotReadyException(String message, Throwable cause, int numberDocsNotReady) {
		super(message, cause, false);
		this.m_numberDocsNotReady = numberDocsNotReady;
	}	
	
	public int getNumberDocsNotReady() {
		return this.m_numberDocsNotReady;
	}	
	
}
