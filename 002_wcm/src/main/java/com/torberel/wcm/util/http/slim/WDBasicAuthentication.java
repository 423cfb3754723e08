/*
 * Supplies Basic credentials built from a UserInfo, encoding "user:password" as Base64 after
 * turning it into bytes with a chosen charset. The header value is built on first apply and
 * cached; setup clears it, and setup with retry also moves to the next charset, so repeated
 * retries try UTF-8, then ISO-8859-1, then the default Base64.encode without a charset.
 */
package com.torberel.wcm.util.http.slim;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.Base64;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;

import java.io.UnsupportedEncodingException;

final class WDBasicAuthentication implements ICredentials {

	/**
	 * A null entry, or an index past the end, means Base64.encode is called without a charset.
	 */
	private static final String[] Encodings = { "UTF-8", "ISO-8859-1", null };

	private final UserInfo info;

	private String credentials;

	/**
	 * Starts at 0 (UTF-8); for example, two retries move it to 2, the null entry.
	 */
	private int enc;

	public WDBasicAuthentication(UserInfo ui) {
		info = ui;
	}

	public String getName() {
		return "Basic";
	}

	public boolean apply(IRequester requester, String uri, IRequest request, String headerName) throws WcmException {
		// Cached until setup clears it, so each charset change is applied on the next apply.
		if (credentials == null) {
			try {
				String message = info.getUser() + ":" + info.getPassword();
				String encoding = getEncoding();
				if (encoding != null) {
					credentials = "Basic " + Base64.encode(message, encoding);
				} else {
					credentials = "Basic " + Base64.encode(message);
				}
			} catch (UnsupportedEncodingException ex) {
				throw new WcmException(ex);
			}
		}
		request.setHeader(headerName, credentials);
		return true;
	}

	public boolean setup(IRequester requester, String header) throws WcmException {
		return setup(requester, header, false);
	}

	public boolean setup(IRequester requester, String header, boolean retry) throws WcmException {
		credentials = null;
		if (retry) {
			nextEncoding();
		}
		return true;
	}

	public void got(IRequester requester, IResponse response) throws WcmException {
	}

	public void startUse(IRequester requester) {
	}

	public void endUse(IRequester requester) {
	}

	public boolean canTriggerAuthentication(IRequester requester) {
		return false;
	}

	// HELPERS

	private void nextEncoding() {
		++enc;
	}

	private String getEncoding() {
		if ((enc >= 0) && (enc < Encodings.length)) {
			return Encodings[enc];
		} else {
			return null;
		}
	}

}
