package com.torberel.wcm.app.xfbuilder.client.util.soap;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Hashtable;

public abstract class Client implements TimeoutListener {
	private static Category cat = Global.getLog("SOAP-CLIENT");
	public static int state = 0;

	protected Hashtable Cookies = null;
	
	protected boolean allowSessionManagement = true;

	/**
	 * Gives, depending on the start-mode of the applet, a client
	 * responsible for the connection.
	 * 
	 * Errorchecking: none
	 */
	
	public static Client getInstance(String serverURL, String classURL) {


		int myStartMode = 0;
		myStartMode = XFormsBuilder.getInstance().checkStart();
		cat.debug("CLIENT Start-Mode: "+myStartMode);
		if (serverURL == null){
			serverURL = Global.getProperty("DefaultServerURL");
		}
		
		if (classURL == null){
			classURL = Global.getProperty("ServletURL");
		}

		
		if (!serverURL.substring(0,5).equalsIgnoreCase("https")){
			return new HttpClient(serverURL, classURL);
		}
		
		switch (XFormsBuilder.getInstance().checkStart()){
		case EditorManager.MODE_APPLET: // SSL applet start mode
			return new HttpsAppletClient(serverURL, classURL);
		default:
			return new HttpClient(serverURL, classURL);
		}		
	}

	/**
	 * Called when the timeout has happened; only marks the client as timed out.
	 */
	public void timeoutHappened(TimeoutEvent e) {
		timedOut = true;
		/*
		 * We don't handle here, but at another point in this class, where the
		 * exception may be thrown. This is due to the fact, that
		 * caller-methods (especially in the model class), is not able to catch
		 * the exceptions if happend already in the timer-thread.
		 */
	}
	
	protected boolean timedOut = false;

	/**
	 * Sets the Login and Password for the next request.
	 * 
	 * @param pLogin
	 *            The login
	 * @param pPassword
	 *            The Passwort
	 */
	public abstract void setLogin(String pLogin, String pPassword);

	/**
	 * Call this method if you want to get information from a server. (That's
	 * call an operation.)
	 * 
	 * @param pTimeout
	 *            A <code>Timeout</code>-Object that would be activated after
	 *            a speciefied timeout happened.
	 * @param pMessage
	 *            The message to send to the server
	 * 
	 * @return <code>Message</code> The message received from the server
	 */
	public abstract Message send(Timeout pTimeout, Message pMessage)
			throws MalformedURLException, CouldNotConnectException,
			ConnectionException, MalformedResponseException;

	/**
	 * Returns the base-url of the server (it's also the codebase)
	 * 
	 * @return <code>String</code> The url
	 */
	public abstract String getCodeBase();

	/**
	 * Changes the connection to the server
	 * 
	 * @param pserverURL
	 *            The new url
	 */
	public abstract void setServerConnection(String pserverURL);

	/**
	 * Returns the complete URL (containing also the parameters) used to
	 * connect to the server
	 * 
	 * @return <code>String</code> The URL
	 */
	public abstract String getConnectionString();

	/**
	 * Deletes all cookies from server.
	 */
	public void deleteCookies() {
		if (Cookies != null) {
			Cookies.clear();
			Cookies = null;
		}
	}
	
	/**
	 * A <code>String</code> with header and all headerfield-information of
	 * pCon
	 * 
	 * @param pCon
	 *            the connection the headerfields and header-info should be
	 *            taken out of
	 */
	protected String headerToString(URLConnection pCon) throws IOException {
		String key;
		String value;
		StringBuffer sb = new StringBuffer();
		
		if (pCon instanceof HttpURLConnection) {
			sb.append("HTTP " + ((HttpURLConnection) pCon).getResponseCode()
					+ " ");
			sb.append(((HttpURLConnection) pCon).getResponseMessage() + "\n");
		}
		
		int i = 0;
		while ((key = pCon.getHeaderFieldKey(i)) != null) {
			value = pCon.getHeaderField(i);
			sb.append(key + ": " + value + "\n");
			i++;
		}
		return sb.toString();
	}

	private static final String NO_JSSE = "SSL(https)-classes are not "
			+ "installed! \nUnable to connect to SSL Server. \nPlease "
			+ "install the JSSE package jar-files \nin your JRE lib/ext folder.";
			
	/**
	 *  Gets the current status of the allow session managment flag. This flag
	 *  is used for deactivating session management completly.
	 *  
	 * @return <code>true</code> if session management is allowed
	 * 
	 */
	public boolean isSessionManagementAllowed() {
		return allowSessionManagement;
	}
}
