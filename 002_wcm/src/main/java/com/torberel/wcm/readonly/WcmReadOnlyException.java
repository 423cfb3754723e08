package com.torberel.wcm.readonly;

import com.torberel.wcm.WcmException;

/**
 * The class <code>WcmReadOnlyException</code> is the superclass of those exceptions that can be thrown when
 * the repository is in the read-only state.
 */
public class WcmReadOnlyException extends WcmException
{

	/**
	 * Keep this value fixed so serialized instances remain readable by other builds of this class.
	 */
	private static final long serialVersionUID = -7197375345637123616L;

	public WcmReadOnlyException(String s) {
		super(s, false);
	}

	public WcmReadOnlyException(Throwable e) {
		super(e, false);
	}

	public WcmReadOnlyException(String msg, Throwable ex) {
		super(msg, ex, false);
	}
}
