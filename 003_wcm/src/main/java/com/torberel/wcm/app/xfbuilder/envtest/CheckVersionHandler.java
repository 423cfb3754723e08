/*
 * Runs a version handshake with the XML Forms Builder servlet over HTTP. init takes the client
 * version from the test environment, prepareConnection sets HTTP connections to POST with input
 * and output, and writeRequest sends the XBase65-encoded XML envelope as the form field
 * XMLFORMSDATA. checkResponseContent reads the whole reply, decodes it, demands a <success>
 * element right after <body> and stores the serverversion text, which both success messages
 * report. Problems go to fail with an English text and a text from the Res bundle.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.app.xfbuilder.util.XBase65;
import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A connection handler for a xforms component tester, that checks the version of the XForms Builder
 * client and server.
 */
public class CheckVersionHandler extends DefaultHttpHandler {

	/**
	 * {0} is filled with the client version by MessageFormat in writeRequest.
	 */
	private static final String XML_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<Envelope>"
			+ "<Header>"
			+ "<Version>{0}</Version>"
			+ "</Header>"
			+ "<Body>"
			+ "<GETSERVERVERSION>empty</GETSERVERVERSION>"
			+ "</Body>"
			+ "</Envelope>";
	
    private static final String RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD = "xmsg_unsupported_req_method";
    private static final String RESKEY_MSG_UNEXPECTED_RESPONSE = "xmsg_unexp_response";
    private static final String RESKEY_MSG_UNEXPECTED_RESPONSE_DETAIL = "xmsg_unexp_response_detail";
	private static final String RESKEY_MSG_SUCCESS_VERSION = "xmsg_success_version";
	private static final String RESKEY_MSG_ERROR_GETTING_SERVER_VERSION = "xmsg_error_getting_server_version";
    
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");
    
	/**
	 * May be null, which writeRequest sends as an empty Version and the success messages show as
	 * "null".
	 */
	private String clientVersion;
	private String serverVersion;
	
	public void init(ITestEnvironment env) {
		super.init(env);
		clientVersion = (String) env.getGlobalVar("XFBuidlerClientVersion");
	}

	public void checkResponseContent(InputStream in) throws IOException {
		
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int r;
		// Reads until read returns -1, so the whole response is in memory before decoding.
		while ( (r = in.read(buffer)) >= 0)
			ba.write(buffer, 0, r);
		String msg = ba.toString("UTF-8");
		String decoded = new String(XBase65.decode(msg), "UTF-8");

		// Find the response body
		int idx = decoded.toLowerCase(Locale.ENGLISH).indexOf("<body>");
		// The <body> tag is matched case-insensitively; without it the reply is reported as a hex
		// dump, the raw text and the decoded text.
		if (idx < 0)
			error(ba, msg, decoded);
		idx += "<body>".length();
		// Skips whitespace after <body>, so "<body>\n  <success>" still counts as success.
		while (idx < decoded.length() && Character.isWhitespace(decoded.charAt(idx)) )
			idx++;
		
		// Check, if the response body contains "<success>"
		if (!decoded.substring(idx).toLowerCase(Locale.ENGLISH).startsWith("<success>")) {
			// The error text is the span between the first '>' and the first "</" in the whole
			// reply: for "<error>Too old</error>" start is 7, end is 14 and errorMsg is "Too old".
			// With no "</" the span runs to the end, and if the first '>' lies at or after end the
			// message is empty.
			int end = decoded.indexOf("</");
			if (end < 0) end = decoded.length();
			int start = decoded.indexOf(">") + 1;
			if (start < 0 || start >= end) start = end;
			String errorMsg = decoded.substring(start, end);
			String locMsg = res.getString(RESKEY_MSG_ERROR_GETTING_SERVER_VERSION);
			locMsg = MessageFormat.format(locMsg, new String[] {errorMsg});
			fail("An error occured getting the server version, probably the client version is too old. The error message was: " + errorMsg, locMsg);
			return;
		}
		idx += "<success>".length();
		
		// Searches from just past <success> in a lower-cased copy but cuts the original text, so
		// the value keeps its case: "<ServerVersion> 7.1 </ServerVersion>" yields "7.1". A
		// missing, unterminated or blank element gives "UNKNOWN".
		idx = decoded.toLowerCase(Locale.ENGLISH).indexOf("<serverversion", idx);
		if (idx >= 0) {
			int start = decoded.indexOf(">", idx);
			if (start >= 0) {
				start++;
				int end = decoded.toLowerCase(Locale.ENGLISH).indexOf("</serverversion", start);
				if (end >= 0) {
					this.serverVersion = decoded.substring(start, end).trim();
					if ("".equals(this.serverVersion))
						this.serverVersion = "UNKNOWN";
				} else 
					this.serverVersion = "UNKNOWN";
			} else
				this.serverVersion = "UNKNOWN";
		} else
			this.serverVersion = "UNKNOWN";
	}
	
    private void error(ByteArrayOutputStream ba, String msg, String decoded) {
        // The dump is built from the raw bytes, before any charset decoding.
        String asBytes = getByteString(ba.toByteArray());
        String m = res.getString(RESKEY_MSG_UNEXPECTED_RESPONSE);
        String det = res.getString(RESKEY_MSG_UNEXPECTED_RESPONSE_DETAIL);
        det = MessageFormat.format(det, new String[] { asBytes, msg, decoded });
        fail("Unexpected response from XML Forms Builder servlet.\n"
                + "Answer in byte code was:\n" + asBytes + "\n\n"
                + "Base64 encoded answer was:\n" + msg + "\n\n"
                + "Decoded answer was:\n" + decoded, m, det);
    }

	/**
	 * Builds a hex dump for error messages with two upper-case digits and a space per byte, so
	 * byte -1 prints as "FF ". A newline goes before every 20th byte, so each line holds 20 bytes.
	 */
	private String getByteString(byte[] b) {
		StringBuffer ret = new StringBuffer();
		for (int i=0; i<b.length; i++) {
			if (i > 0 && (i % 20) == 0)
				ret.append("\n");
			String h = Integer.toHexString(b[i] & 0xFF).toUpperCase(Locale.ENGLISH);
			if (h.length() < 2)
				ret.append("0");
			ret.append(h);
			ret.append(" ");
		}
		return ret.toString();
	}
	
	public void writeRequest(OutputStream out) throws IOException {
		String version = clientVersion;
		if (version == null)
			version = "";
		String msg = XML_MESSAGE;
		msg = MessageFormat.format(msg, new Object[] { version });
	    msg = "XMLFORMSDATA=" + XBase65.encode(msg.getBytes("UTF-8"));
	    Writer w = new OutputStreamWriter(out, "UTF-8");
	    try {
	        w.write(msg);
	    } finally {
	        // Closing the writer flushes the bytes the OutputStreamWriter still buffers into out;
	        // without it the request body could be cut short.
	        w.close();
	    }
	}
	
	public void prepareConnection(URLConnection connection) {
		super.prepareConnection(connection);
		// Only HTTP connections get POST, but every connection gets the flags below.
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			try {
				httpConnection.setRequestMethod("POST");
			} catch (ProtocolException e) {
				String msg = res.getString(RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD);
				msg = MessageFormat.format(msg, new Object[]{"POST"});
				fail("Request method POST is not supported", msg, e);
			}
		}
        // doOutput and doInput make ConnectionTest write the request and read the reply; caches
        // are off so each run asks the server.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
	}
	
	/**
	 * serverVersion is still null if checkResponseContent never reached the serverversion lookup.
	 */
	public String getSuccessMessage() {
		return "XML Forms Builder client version is " + clientVersion + ", server version is " + serverVersion;
	}
	
    public String getLocalizedSuccessMessage() {
        return MessageFormat.format(res.getString(RESKEY_MSG_SUCCESS_VERSION), new Object[] {clientVersion, serverVersion});
    }

}
