package com.torberel.wcm.app.xfbuilder.client.util.soap;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XBase64;
import com.torberel.wcm.app.xfbuilder.util.XBase65;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Class used for connection to a web-server. communicates via SOAP-Messages
 */
public class HttpClient extends Client {
	private Category cat = Global.getLog(this);

	private boolean portalCookieReceived = false;

	private boolean authRequired = false;

	private String loginString = null;

	private String urlstring = ""; // the portal logon for the request body, empty until setLogin

	private boolean connectionFailedShowed = false;

	/**
	 * Creates a new HttpClient
	 */
	public HttpClient(String pserverURL, String pclassURL) {
		serverURL = pserverURL;
		classURL = pclassURL;
	}

	/**
	 * Store the HTTP cookies in the URLConnections header fields.
	 * 
	 * @param pCon
	 *            The connection
	 */
	private void gatherHeaders(HttpURLConnection pCon) {
		String sKey;
		String sValue;

		authRequired = false;
		cat.debug("*HEADER FIELDS & COOKIES ****************");
		for (int i = 1; i < 20; i++) {
			sKey = pCon.getHeaderFieldKey(i);
			sValue = pCon.getHeaderField(i);
			if (sKey == null || sValue == null) {
				return;
			}
			if (cat.beDebug()) {
				cat.debug(sKey.equals("Set-Cookie") ? sKey : sKey + ": " + sValue);
			}
			if (sKey.equalsIgnoreCase("WWW-Authenticate")) {
				authRequired = true;
				cat.debug("Received authentification request");
			}
			// customized for portal sso2 cookie
			if (sKey.equalsIgnoreCase("Set-Cookie")) {

				String cName = sValue.substring(0, sValue.indexOf("="));
				String cValue = sValue.substring(sValue.indexOf("=") + 1,
						sValue.length());
				cValue = (cValue.indexOf(";") != -1) ? cValue.substring(0,
						cValue.indexOf(";")) : cValue;

				if (cName.equals("MYSAPSSO2")) {
					portalCookieReceived = true;
					cat.debug("Received Portal Cookie");
				} else if (cName.equals("WWW-Authenticate")) {
					// Authentification asked for
					authRequired = true;
					cat.debug("Received authentification request");
				}

				cat.debug("Cookie: " + cName);

				String cookie = (sValue.indexOf(";") != -1) ? sValue.substring(0,
						sValue.indexOf(";")) : sValue;
				cat.debug("Stored Cookie:" + cName);
				if (Cookies == null)
					Cookies = new Hashtable();
				Cookies.put(cName, cookie);
			}
		}
		cat.debug("* HEADER END *******************");
	}

	/**
	 * Sets the Login and Password for the next request.
	 * 
	 * @param pLogin
	 *            The login
	 * @param pPassword
	 *            The Passwort
	 */
	public void setLogin(String pLogin, String pPassword) {
		loginString = pLogin + ':' + pPassword;
		// encode data using BASE64
		loginString = XBase64.encode(loginString.getBytes());
		urlstring = "PORTAL_USER=" + encodeParam(pLogin) + "&PORTAL_PASSWORD=" + encodeParam(pPassword)
				+ "&command=submit&";
	}

	/**
	 * URL-encodes a query parameter value.
	 */
	private static String encodeParam(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}

	/**
	 * This method check if the timeout is happend (but we don't handle the
	 * timeout here, so the url-connection is active, until the thread has it's
	 * end)
	 * 
	 * @exception TimeoutException
	 */
	public void checkTimeout() throws TimeoutException {
		if (timedOut)
			throw new TimeoutException();
	}

	/**
	 * Will send the given message to the server set at the constructor
	 * 
	 * @param pSend
	 *            the message
	 * @throws MalformedURLException
	 *             if the url is NOT valid
	 * @throws HttpException 
	 * @throws CouldNotConnectException
	 *             if an error occurs during connection.
	 * @throws com.torberel.wcm.app.xfbuilder.client.util.soap.ConnectionException 
	 * @throws com.torberel.wcm.app.xfbuilder.client.util.soap.TimeoutException 
	 * @throws MalformedResponseException 
	 */
	public Message send(Timeout pTimeout, Message pSend)
			throws MalformedURLException, CouldNotConnectException,
			HttpException, ConnectionException, TimeoutException, MalformedResponseException {
		timedOut = false;

		int myStartMode = 0;
		myStartMode = XFormsBuilder.getInstance().checkStart();
		cat.debug("** Startmode: " + myStartMode);

		if (myStartMode == EditorManager.MODE_APPLET) {
			allowSessionManagement = false;
			cat.debug("** Session mangement disabled");
		}
		
		URL sUrl;
		HttpURLConnection urlCon;
		OutputStreamWriter osw;
		InputStream inStream;
		Message returnMessage;
		int rescode = 0;
		Document retDoc;
		String sConnection = getConnectionString();

		cat.debug("Connection String:" + serverURL + classURL);

		sUrl = new URL(sConnection);
		try {
			urlCon = (HttpURLConnection) sUrl.openConnection();
		} catch (IOException e) {
			throw new CouldNotConnectException(sConnection);
		}

		checkTimeout();

		try {
			urlCon.setRequestMethod("POST");
		} catch (ProtocolException e) {
			// ignored
		}

		checkTimeout();

		setConnectionReadTimeout(urlCon, HTTP_URL_CONNECTION_READ_TIMEOUT);

		urlCon.setDoOutput(true);
		urlCon.setDoInput(true);

		if (allowSessionManagement) {
			// loop for forwarding the sessionkeys to server !!!
			if (Cookies != null) {
				cat.debug("Setting Cookies...");
				Enumeration en = Cookies.elements();
				String cString = null;
				while (en.hasMoreElements()) {
					if (cString == null)
						cString = new String();
					else
						cString = cString + ";";
					String cookie = (String) en.nextElement();
					cString = cString + cookie;
				}
				if (cString != null) {
					cat.debug("Setting Cookies: " + Cookies.keySet());
					urlCon.setRequestProperty("Cookie", cString);
				}
			} else if (loginString != null) {
				cat.debug("Setting Basic AuthString");
				urlCon.setRequestProperty("Authorization", "Basic "
						+ loginString);
			}
		}

		checkTimeout();
		try {
			urlCon.connect();
		} catch (IOException e) {
			throw new CouldNotConnectException(sConnection, e.toString());
		}

		checkTimeout();
		try {
			osw = new OutputStreamWriter(urlCon.getOutputStream(), "UTF-8");
		} catch (IOException e) {
			throw new CouldNotConnectException(sConnection);
		}

		checkTimeout();

		cat.debug("encoding finished");
		try {
			// the portal logon goes ahead of the message in the body, never into the URL
			osw.write(getLogonParameters() + "XMLFORMSDATA=");
			XBase65.encode(pSend.getXMLBytes(),osw);
			osw.flush();
			osw.close();
		} catch (IOException e) {
			throw new ConnectionException("Could not write to stream; e.getMessage()=" + e.getMessage());
		} catch (XFormsException e) {
			cat.error("Cannot serialize XML Message");
			throw new ConnectionException("Cannot serialize XML Message; e.getMessage()=" + e.getMessage());
		} finally {
			try {
				osw.close();
			} catch (IOException ie) {
				// ignore errors here, the connection will be closed anyway
			}
		}

		checkTimeout();
		if (allowSessionManagement) {
			gatherHeaders(urlCon);
		}
		cat.debug("flush - getting return Message");
		cat.debug("if it stops here, comment out the following block (#B1#)");

		checkTimeout();

		try {
			rescode = urlCon.getResponseCode();
		} catch (IOException e) {
			throw new ConnectionException("Could not read response code; e.getMessage()=" + e.getMessage());
		}
		cat.debug("Return-Code:" + rescode);

		if (rescode != 200) {
			try {
				throw new HttpException(rescode, urlCon.getResponseMessage());
			} catch (IOException e) {
				throw new ConnectionException("Could not read response message; e.getMessage()=" + e.getMessage());
			} 
		}

		checkTimeout();
		
		String contentType = urlCon.getContentType();
		
		cat.debug("getting input-stream");
		try {
			inStream = urlCon.getInputStream();
		} catch (IOException e) {
			throw new ConnectionException("Could not open InputStream; e.getMessage()=" + e.getMessage());
		}
		cat.debug("getting input-reader");
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream), 64000);

		char[] buff = new char[1024];
		cat.debug("continue reading in loop");
		StringBuffer buf = new StringBuffer();
		String rawMessage = null;
		
		try {
			int i;
			while ((i = reader.read(buff)) >= 0) {
				buf.append(buff, 0, i);
				checkTimeout();
			}
		} catch (TimeoutException timex) {
			try {
				reader.close();
			} catch (IOException ie) {
				// ignore errors here, the TimeoutException will be thrown anyway
			}
			throw timex;
		} catch (IOException e) {
			try {
				reader.close();
			} catch (IOException ie) {
				// ignore errors here, the ConnectionException will be thrown anyway
			}
			throw new ConnectionException("Could not read from InputStream; e.getMessage()=" + e.getMessage());
		}
		try {
			reader.close();
		} catch (IOException ie) {
			// ignore errors here, the message will be read as if nothing happened
		}
		// At this point, the reponse msg is read. Check the pTimeout
		if (pTimeout != null) {
			pTimeout.interrupt();
			pTimeout.removeTimeoutListener(this);
		}
		
		rawMessage = buf.toString();
		byte  [] decoded = null;
		decoded = XBase65.decode(rawMessage);
		
		cat.debug("finished loop");
		try {
			osw.close();
		} catch (IOException e) {
			// ignore errors here, the connection will be closed anyway
		}
		cat.debug("Connection closed");

		ByteArrayInputStream bais = null;
		bais = new ByteArrayInputStream(decoded);

		// create response message from body of SOAP response
		retDoc = null;
		
		try {
			cat.debug("Start parsing:");
			retDoc = XFDomHelperClient.getInstance().parse(bais);
		} catch (IOException e) {
			cat.debug("Parsing Error (IOException): "+e.getMessage());
			throw new ConnectionException(
					"Error parsing SOAP response; e.getMessage()=" + e.getMessage());
		} catch (Exception e) {
			cat.debug("Parsing Error (try to repair stream): "+e.getMessage());
			cat.debug("Raw Message: "+rawMessage);
			// Try to fix possible malformed selection stream
			decoded = cutAfterEnvelope(decoded);
			bais = new ByteArrayInputStream(decoded);
			boolean secondOne = true;
			try {
				retDoc = XFDomHelperClient.getInstance().parse(bais);
			} catch (Exception ee) {
				// Ok, we tried, give up
				cat.debug("Second attempt not successful: "+ee.getMessage());
				secondOne = false;
			}
			if(secondOne == false) {
				// checking for HTTP header
				String hStr;
				String payloadStr = rawMessage;
				try {
					hStr = headerToString(urlCon);
				} catch (IOException ioe) {
					hStr = null;
				}
				
				
				// check payload for malformed characters
				String decStr = null;
				try {
					decStr = new String(decoded,"UTF-8"); //to see it in the exception 
				} catch (Exception uee) {
					decStr = "Unsupported CharSet: UTF-8";
				}
				//original message
				if (decoded != null) {
					decStr = new String(decoded); //to see it in the exception 
				} else {
					decStr = rawMessage;
				}
				
				if (hStr != null) cat.debug("Message Header: "+hStr);
				
				String fullRes = payloadStr; 
				if (hStr != null) fullRes = hStr + "\n" + payloadStr;
				throw new MalformedResponseException("Malformed response", fullRes, decStr, contentType);
			}
				
		}

		try {
			bais.close();
		} catch (IOException e) {
			// ignore errors here, the stream will be closed anyway	
		}

		// cleaning stream from newline-/whitespace
		// Begin #B1#
		XFDomHelperClient.getInstance().cleanDom(retDoc.getFirstChild());
		// End #B1#
		
		cat.debug("build message...");
		returnMessage = new Message(retDoc.getFirstChild());

		return returnMessage;
	}

	/**
	 * Cuts the decoded stream after the last &lt;/Envelope&gt; and removes
	 * zero bytes; returns the input unchanged if no envelope end is found.
	 */
	private static byte[] cutAfterEnvelope(byte[] decoded) {
		byte[] ENVELOPE = "</Envelope>".getBytes();
		int len_e = ENVELOPE.length;
		boolean found;
		int i, j, newLen;

		for (i = decoded.length-len_e; i > 50; i--) {
			found = false;
			for (j = 0; j < len_e; j++) {
				if (decoded[i + j] != ENVELOPE[j])
					break;
				if (j == len_e-1)
					found = true;
			}
			if (found) {
				newLen = i + len_e;
				byte[] cutDecoded = new byte[newLen];
				int point = 0;
				for (int k = 0; k < newLen; k++) {
					if (decoded[k] != 0) {
						cutDecoded[point] = decoded[k];
						point++;
					}
				}
				byte[] noZeros = new byte[point];
				for (int k = 0; k < point; k++) {
					noZeros[k] = cutDecoded[k];
				}
				return noZeros;
			}
		}
		return decoded;

	}

	/**
	 * Changes the connection to the server
	 * 
	 * @param pserverURL
	 *            The new url
	 */
	public void setServerConnection(String pserverURL) {
		serverURL = pserverURL;
	}

	/**
	 * Returns the base-url of the server (it's also the codebase)
	 * 
	 * @return <code>String</code> The url
	 */
	public String getCodeBase() {
		return serverURL;
	}

	/**
	 * Returns the complete URL
	 * @return String
	 */
	public String getConnectionString() {
		return serverURL + classURL;
	}

	/**
	 * Returns the portal logon parameters for the request body, empty with Basic auth
	 * @return String
	 */
	private String getLogonParameters() {
		if (Global.getProperty("WCMAuth") != null
				&& Global.getProperty("WCMAuth").toLowerCase(Locale.ENGLISH)
						.equals("basic"))
			return "";
		else
			return urlstring;
	}

	private String serverURL = Global.getProperty("DefaultServerURL");

	private String classURL = Global.getProperty("ServletURL");
	
	public static final int HTTP_URL_CONNECTION_READ_TIMEOUT = 40000;
	
	/**
	 * Sets the read timeout of the connection via reflection, because
	 * setReadTimeout may not exist in the running JRE.
	 * @param connection
	 * @param newTimeout in milliseconds
	 * @return <code>true</code> if the timeout was set
	 */
	protected boolean setConnectionReadTimeout(HttpURLConnection connection, int newTimeout){
		Class cls = connection.getClass();
		Method m = null;
		try{
			m = cls.getMethod("setReadTimeout", new Class[]{int.class});
		}catch (NoSuchMethodException nsme){
			// Method doesn't exist.
			return false;
		}
		
		// muessen wir den Timeout auf Userwunsch umstellen ?
		if (XFormsBuilder.getInstance().getEditorManager() != null){
			String sto = XFormsBuilder.getInstance().getEditorManager().getEditorModel().getUserSettings().getProperty("ServerTimeout");
			if ((sto != null) && (!sto.equals("")) && (Integer.parseInt(sto) * 1000 > HTTP_URL_CONNECTION_READ_TIMEOUT)){
				// Anwender will groessere Zeitbeschraenkung haben
				newTimeout = Integer.parseInt(sto) * 1000;				
			}
		}
		
		Object params[] = new Object[1];
		params[0] = new Integer(newTimeout);
		try{
		  m.invoke(connection, params);
		  return true;
		}catch (IllegalArgumentException iae){
		  cat.error("IllegalArgumentException while invoking setTimeout metod", iae);
		  return false;
		  } 
		catch (IllegalAccessException iae){ 
		  cat.error("IllegalAccessException while invoking setTimeout metod", iae);
          return false;
		  } 
		catch (InvocationTargetException ite){ 
		  cat.error("InvocationTargetException while invoking setTimeout metod", ite);
		  return false;
		} 
	}
}
