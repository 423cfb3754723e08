/*
 * Prepares the server collection used by the web tests and removes what is already in it. setup
 * runs the steps in order: clean, then makeDirStructure, then a PUT for each test resource. clean
 * lists the direct members of the collection with a Depth 1 PROPFIND, sends an UNLOCK for each
 * lock token found, and then deletes each member. getURLs collects member paths and their lock
 * tokens into two lists of equal length. All requests share the single m_request, which is cleared
 * before each one.
 */
package com.torberel.wcm.protocol.webdav.server.webtests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.URICodec;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebHelper {
	private IRequester m_requester;
	private String m_host;
	private String m_localpart;
	private HttpRequest m_request;
	private URICodec m_codec;

	/**
	 * host is the scheme-and-authority text that getURLs strips from returned hrefs; localpart is
	 * the collection path prepended to every request URI.
	 */
	public WebHelper(IRequester requester, String host, String localpart) {
		m_requester = requester;
		m_request = new HttpRequest();
		m_codec = new URICodec();
		m_host = host;
		// strip a trailing backslash from the local part
		if (localpart != null && localpart.endsWith("\\")) {
			// Example: "/wcm\" becomes "/wcm".
			localpart = localpart.substring(0, localpart.length() - 1);
		}
		m_localpart = localpart;
	} // WebHelper

	public void clean() throws WcmException {
		// An optional userAgent system property is sent as the User-Agent of the PROPFIND.
		String ua = System.getProperty("userAgent", null);

		m_request.clear();
		m_request.setMethod("PROPFIND");
		m_request.setURI(m_localpart);
		m_request.setHeader("Depth", "1");
		if (ua != null) {
			m_request.setHeader("user-agent", ua);
		}
		m_request.expectsResponseDocument(true);

		IResponse response = m_requester.perform(m_request);
		// Only 207 Multi-Status is accepted, since the member list is read from the multistatus
		// body.
		if (response.getStatus() != 207) {
			throw new WcmException("PROPFIND returned " + response.getStatus() + " instead of 207");
		}

		Document doc = response.getDocument();
		if (doc == null) {
			throw new WcmException("PROPFIND did not return (well-formed) response body");
		}
		List hrefs = new ArrayList();
		List locks = new ArrayList();
		// "/" is ignored, so the collection's own entry is not deleted; locks.get(i) holds the
		// tokens for hrefs.get(i).
		getURLs(doc, "/", hrefs, locks);

		for (int i = 0; i < hrefs.size(); i++) {
			String uri = (String) hrefs.get(i);

			// try to unlock if locked
			List lock = (List) locks.get(i);
			// UNLOCK responses are not checked; the DELETE below decides success.
			for (int k = 0; k < lock.size(); k++) {
				m_request.clear();
				m_request.setMethod("UNLOCK");
				m_request.setURI(m_localpart + uri);
				m_request.setHeader("Lock-Token", "<" + lock.get(k) + ">");
				response = m_requester.perform(m_request);
			}

			// try to delete
			m_request.clear();
			m_request.setMethod("DELETE");
			m_request.setHeader("Apply-To-Redirect-Ref", "");
			m_request.setURI(m_localpart + uri);
			// Depth Infinity removes a member collection together with everything inside it.
			m_request.setHeader("Depth", "Infinity");

			response = m_requester.perform(m_request);
			// Both 204 and 404 count as removed. Any other status throws, with the serialized
			// error body appended when one was returned.
			if (response.getStatus() != 204 && response.getStatus() != 404) {
				Document ms = response.getDocument();
				throw new WcmException("removing " + uri + " got status " + response.getStatus() + (ms != null ? DomSerializer.toString(ms, true) : ""));
			}
		}
	} // clean

	/**
	 * Sends MKCOL for each path in uris, URI-encoded under the local part, and requires 201 for
	 * each.
	 */
	public void makeDirStructure() throws WcmException {
		String[] uris = new String[0];

		int status;
		for (int i = 0; i < uris.length; i++) {
			String uri = uris[i];
			m_request.clear();
			m_request.setMethod("MKCOL");
			m_request.setURI(m_codec.encode(m_localpart + uri));
			IResponse response = m_requester.perform(m_request);
			status = response.getStatus();
			if (status != 201) {
				throw new WcmException("mkcol " + uri + " returned " + status);
			} // if
		} // for
	} // makeDirStructure

	private void copy(String source, String destURI, String mimetype, String encoding, String language) throws Exception {
		// getResourceAsStream returns null for a missing resource, and the read below then throws
		// NullPointerException.
		InputStream fis = getClass().getResourceAsStream("files/" + source);
		int content_length = 0;
		byte[] buffer = new byte[32 * 1024];
		int read;
		while ((read = fis.read(buffer)) != -1) {
			content_length += read;
		} // while
		fis.close();

		// Opened again because the first stream was read to its end and closed.
		fis = getClass().getResourceAsStream("files/" + source);
		try {
			m_request.clear();
			m_request.setMethod("PUT");
			m_request.setURI(m_codec.encode(m_localpart + destURI));

			if (mimetype != null) {
				if (encoding == null) {
					m_request.setHeader("Content-Type", mimetype);
				} else {
					// The charset parameter is added only when an encoding is given, and only
					// together with a MIME type.
					m_request.setHeader("Content-Type", mimetype + "; charset=" + encoding);
				}
			}

			if (language != null) {
				m_request.setHeader("Content-Language", language);
			}

			m_request.setBody(fis);
			IResponse response = m_requester.perform(m_request);

			int status = response.getStatus();
			// Only 201 is accepted, so the target must not already exist; setup calls clean first
			// for this reason.
			if (status != 201) {
				throw new WcmException("put on " + destURI + " returned " + status);
			} // if
		} finally {
			fis.close();
		}
	} // copy

	/**
	 * Each resource is read from the classpath folder "files/" next to this class and stored under
	 * the local part with a fixed MIME type.
	 */
	public void setup() throws Exception {
		clean();
		makeDirStructure();

		copy("arabic.copyme", "/arabic.html", "text/html", null, null);
		copy("china.copyme", "/china.html", "text/html", null, null);
		copy("cnn.copyme", "/cnn.html", "text/html", null, null);
		copy("greenbytes.copyme", "/greenbytes.html", "text/html", null, null);
		copy("japanese.copyme", "/japanese.html", "text/html", null, null);
		copy("metaextract.copyme", "/metaextract.html", "text/html", null, null);
		copy("selfhtml.copyme", "/selfhtml.html", "text/html", null, null);
		copy("spiegel.copyme", "/spiegel.html", "text/html", null, null);
		copy("thainews.copyme", "/thainews.html", "text/html", null, null);

		// more testfiles
		copy("sql92.copyme", "/sql92.html", "text/html", null, null);
		copy("sap-error1.copyme", "/sap-error1.html", "text/html", null, null);
		copy("location.copyme", "/location.html", "text/html", null, null);
		copy("aliases.copyme", "/aliases.html", "text/html", null, null);
		copy("synopsys.copyme", "/synopsys.html", "text/html", null, null);
		copy("servlet2_2-spec.pdf.copyme", "/servlet2_2.pdf", "application/pdf", null, null);
		copy("langspec-2.0.html.zip.copyme", "/langspec.zip", "application/zip", null, null);
	} // setup

	/**
	 * Selects every href of a multistatus response, from the document root.
	 */
	private static final DomPath DP_hrefs = new DomPath("/D:multistatus/D:response/D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	/**
	 * Relative to an href element: ".." moves up to its response, and from there down to the
	 * lock-token hrefs of each active lock.
	 */
	private static final DomPath DP_locktoken_href = new DomPath("../D:propstat/D:prop/D:lockdiscovery/D:activelock/D:locktoken/D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);

	private void getURLs(Document doc, String ignore, List result, List resultTokens) {
		Node[] hrefs = DP_hrefs.matchNodes(doc);
		for (int i = 0; i < hrefs.length; i++) {
			Element href = (Element) hrefs[i];
			String url = DomElement.getText(href);

			if (url.startsWith(m_host)) {
				url = url.substring(m_host.length());
			}
			if (url.startsWith(m_localpart)) {
				url = url.substring(m_localpart.length());
			}
			if (url.length() > 0 && !url.equals(ignore)) {
				result.add(url);
				List tokenList = new ArrayList();
				Node[] tokens = DP_locktoken_href.matchNodes(href);

				// All lock tokens are kept. If there are none, an empty list is added so both lists
				// stay the same length.
				for (int j = 0; j < tokens.length; j++) {
					Element locktoken = (Element) tokens[j];
					tokenList.add(DomElement.getText(locktoken));
				}
				resultTokens.add(tokenList);
			}
		}
		System.err.println("hrefs+tokens: " + result + " " + resultTokens);
	} // getURLs
} // class WebHelper
