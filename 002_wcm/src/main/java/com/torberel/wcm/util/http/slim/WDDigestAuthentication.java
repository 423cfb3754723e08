/*
 * Builds Digest authorization headers from a server challenge and a UserInfo, using MD5. setup
 * parses realm, nonce and the other challenge fields into instance state and sets m_valid only
 * when they are usable; apply then computes the response hash from that state and sets the header,
 * returning false if no valid challenge was seen. apply and setup share one MessageDigest, one
 * StringBuffer and the nonce count, so they are synchronized on this object.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.security.MessageDigest;
import java.security.SecureRandom;

final class WDDigestAuthentication implements ICredentials {

	private static final Location log = Location.getLocation(WDDigestAuthentication.class);

	private static final char[] nibbleChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * Static and shared by all instances to produce client nonces.
	 */
	private static final SecureRandom nonceSource = new SecureRandom();

	private final UserInfo m_info;
	private final MessageDigest m_digest;
	/**
	 * Reused by every apply and setup call and cleared with setLength(0) before each build.
	 */
	private final StringBuffer m_sb;

	private boolean m_valid;

	private String m_realm;
	private String m_nonce;
	private String m_domain;
	private String m_opaque;
	private String m_stale;
	private String m_algorithm;
	private String m_qop;

	/**
	 * Nonce count for the current challenge; reset to 0 by setup and raised once per apply when
	 * qop is present.
	 */
	private int m_nc;

	public WDDigestAuthentication(UserInfo ui) throws WcmException {
		m_info = ui;
		m_sb = new StringBuffer();
		try {
			m_digest = MessageDigest.getInstance("MD5");
		} catch (Exception ex) {
			throw new WcmException(ex, false);
		}
	}

	public String getName() {
		return "Digest";
	}

	// ICredentials interface

	public synchronized void reset() {
		m_valid = false;
		m_realm = null;
		m_nonce = null;
		m_nc = 0;
		m_domain = null;
		m_opaque = null;
		m_stale = null;
		m_algorithm = null;
		m_qop = null;
	}

	public synchronized boolean apply(IRequester requester, String uri, IRequest request, String headerName)
			throws WcmException {

		// No header is set until a setup call has accepted a challenge.
		if (!m_valid) {
			return false;
		}

		try {

			String encoding = "utf-8";
			String nc = null;
			String cnonce = null;

			m_sb.setLength(0);
			m_sb.append(m_info.getUser()).append(':');
			m_sb.append(m_realm).append(':');
			m_sb.append(m_info.getPassword());

			m_digest.reset();
			// A1 hash is MD5 of "user:realm:password" in UTF-8.
			byte[] hashA1 = m_digest.digest(m_sb.toString().getBytes(encoding));

			// For MD5-sess the raw A1 digest bytes are followed by ":nonce:cnonce" and hashed
			// again; the same cnonce is reused later in the response.
			if ((m_algorithm != null) && m_algorithm.equalsIgnoreCase("MD5-sess")) {
				m_sb.setLength(0);
				cnonce = generateNonce();
				m_sb.append(':').append(m_nonce).append(':').append(cnonce);
				m_digest.reset();
				m_digest.update(hashA1);
				if (log.beDebug()) {
					log.debugT("apply(163)", "Hashing A1(2): " + m_sb.toString());
				}
				hashA1 = m_digest.digest(m_sb.toString().getBytes(encoding));
			}

			String sessionKey = convert(hashA1);
			if (log.beDebug()) {
				log.debugT("apply(169)", "        is: " + sessionKey);
			}

			m_sb.setLength(0);
			// A2 is "method:uri", using the uri passed in rather than one read from the request.
			m_sb.append(request.getMethod()).append(':').append(uri);

			m_digest.reset();
			if (log.beDebug()) {
				log.debugT("apply(178)", "Hashing A2: " + m_sb.toString());
			}
			byte[] hashA2 = m_digest.digest(m_sb.toString().getBytes(encoding));
			String hashA2Hex = convert(hashA2);
			if (log.beDebug()) {
				log.debugT("apply(183)", "        is: " + hashA2Hex);
			}

			m_sb.setLength(0);
			m_sb.append(sessionKey).append(':');
			m_sb.append(m_nonce).append(':');
			// With qop the response hashes "key:nonce:nc:cnonce:auth:HA2"; without it, only
			// "key:nonce:HA2".
			if (m_qop != null) {
				nc = incrementNC();
				if (cnonce == null) {
					cnonce = generateNonce();
				}
				m_sb.append(nc).append(':');
				m_sb.append(cnonce).append(':');
				m_sb.append("auth").append(':');
			}
			m_sb.append(hashA2Hex);

			m_digest.reset();
			if (log.beDebug()) {
				log.debugT("apply(203)", "Hashing R : " + m_sb.toString());
			}
			byte[] hashR = m_digest.digest(m_sb.toString().getBytes(encoding));
			String hashRHex = convert(hashR);
			if (log.beDebug()) {
				log.debugT("apply(208)", "        is: " + hashRHex);
			}

			m_sb.setLength(0);
			m_sb.append("Digest username=\"").append(m_info.getUser());
			m_sb.append("\", realm=\"").append(m_realm);
			m_sb.append("\", nonce=\"").append(m_nonce);
			m_sb.append("\", uri=\"").append(uri).append('"');
			if (m_qop != null) {
				// qop is always written as "auth", whatever qop list the server sent.
				m_sb.append(", qop=\"auth\", nc=").append(nc);
				m_sb.append(", cnonce=\"").append(cnonce).append('"');
			}
			m_sb.append(", response=\"").append(hashRHex).append("\"");

			if (m_opaque != null) {
				m_sb.append(", opaque=\"").append(m_opaque).append("\"");
			}
			if (m_algorithm != null) {
				m_sb.append(", algorithm=").append(m_algorithm);
			}

			String result = m_sb.toString();
			if (log.beDebug()) {
				log.debugT("apply(229)", "Digest result: " + result);
			}

			request.setHeader(headerName, result);
			return true;

		} catch (Exception ex) {
			if (log.beDebug()) {
				log.debugT("apply(236)", "while calculating credentials - " + LoggingFormatter.extractCallstack(ex));
			}
			throw new WcmException(ex, false);
		}
	}

	public synchronized boolean setup(IRequester requester, String header) throws WcmException {
		return setup(requester, header, false);
	}

	public synchronized boolean setup(IRequester requester, String header, boolean retry) throws WcmException {

		if (log.beDebug()) {
			log.debugT("setup(269)", "SETUP: " + header);
		}

		reset();

		// The order of keys fixes which values slot each field is read from below, index 0 realm
		// through index 6 algorithm.
		final String[] keys = { "realm=", "nonce=", "opaque=", "domain=", "stale=", "qop=", "algorithm=" };
		final String[] values = new String[keys.length];

		for (int i = 0; i < keys.length; ++i) {
			// Takes the first occurrence of each key. A value without quotes is read as a token
			// up to the next comma or whitespace.
			int index = header.indexOf(keys[i]);
			if (index >= 0) {
				values[i] = getUnquoted(header, index + keys[i].length());
			}
		}

		m_realm = values[0];
		m_nonce = values[1];
		m_opaque = values[2];
		m_domain = values[3];
		m_stale = values[4];
		m_qop = values[5];
		m_algorithm = values[6];

		// realm and nonce are both needed for the hashes; without them m_valid stays false.
		if ((m_realm == null) || (m_nonce == null)) {
			if (log.beDebug()) {
				log.debugT("setup(300)", "realm or nonce null, realm=" + m_realm + ", nonce=" + m_nonce);
			}
			return false;
		}

		// Only MD5 and MD5-sess are accepted, compared case-insensitively; a missing algorithm is
		// taken as plain MD5.
		if ((m_algorithm != null) && (!m_algorithm.equalsIgnoreCase("MD5"))
				&& (!m_algorithm.equalsIgnoreCase("MD5-SESS"))) {
			if (log.beDebug()) {
				log.debugT("setup(309)", "unsupported algorithm, " + m_algorithm);
			}
			return false;
		}

		// stale=false on a retry means the nonce was fine but the credentials were refused, so
		// trying again would not help.
		if ((m_stale != null) && retry && m_stale.equalsIgnoreCase("FALSE")) {
			// realm and nonce accepted, but user/pass rejected
			if (log.beDebug()) {
				log.debugT("setup(317)", "on retry got non-stale answer, meaning user/pass pair is not accepted");
			}
			return false;
		}

		m_valid = true;
		return m_valid;
	}

	public synchronized void got(IRequester requester, IResponse response) throws WcmException {
		// check for Authentication-Info header
		String value = response.getHeader("Authentication-Info");
		if (value == null) {
			return;
		}
	}

	public void startUse(IRequester requester) {
	}

	public void endUse(IRequester requester) {
	}

	public boolean canTriggerAuthentication(IRequester requester) {
		return false;
	}

	// helper methods

	private static String getUnquoted(String line, int start) {
		// unquoted token, else find first "
		if (line.charAt(start) != '"') {
			// Reads up to a comma, whitespace or end of line; for example "stale=FALSE, x" yields
			// "FALSE", and an empty token yields null.
			int end = start;
			while ((end < line.length()) && (line.charAt(end) != ',')
					&& !Character.isWhitespace(line.charAt(end))) {
				++end;
			}
			return (end > start) ? line.substring(start, end) : null;
		}

		// A quoted value runs to the next double quote with no escape handling; an unterminated
		// quote returns null.
		StringBuffer sb = new StringBuffer();
		int len = line.length();
		for (int i = start + 1; i < len; ++i) {
			char c = line.charAt(i);
			switch (c) {
			case '"':
				return sb.toString();
			default:
				sb.append(c);
			}
		}

		return null;
	}

	private static String convert(byte[] bytes) {
		// Two lowercase hex digits per byte, high nibble first; for example 0x3A becomes "3a", and
		// a 16-byte MD5 digest becomes 32 characters.
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; ++i) {
			sb.append(nibbleChar[(bytes[i] & 0xF0) >> 4]);
			sb.append(nibbleChar[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	private synchronized String incrementNC() {
		// Formats the new count as 8 zero-padded hex digits; for example the third call returns
		// "00000003". The unsigned shift lets all 32 bits be written.
		int nc = ++m_nc;
		char[] nchex = new char[8];
		for (int i = 7; i >= 0; --i) {
			nchex[i] = nibbleChar[nc & 0x0F];
			nc = nc >>> 4;
		}
		return new String(nchex);
	}

	private String generateNonce() {
		// 16 random bytes give a 32-character hex client nonce.
		byte[] bytes = new byte[16];
		nonceSource.nextBytes(bytes);
		return convert(bytes);
	}

}
