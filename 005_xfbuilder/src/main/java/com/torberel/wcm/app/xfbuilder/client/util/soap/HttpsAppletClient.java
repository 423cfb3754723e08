/*
 * Posts a Message to the servlet at serverURL+classURL and turns the reply into a new Message.
 * send opens a URLConnection and attaches either the stored cookies or, if none are stored yet, a
 * Basic Authorization header built by setLogin. It then writes the optional portal logon
 * parameters, "XMLFORMSDATA=" and the XBase65-encoded message as UTF-8. After the write it copies
 * Set-Cookie headers into Cookies for the next call, reads the whole body, decodes it, parses it
 * to a DOM and wraps the document's first child. checkTimeout runs between the blocking steps and
 * aborts once the inherited timedOut flag is set.
 */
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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * This is an SOAP client that communicates using HTTP. A major difference to the
 * original HTTP client is that the sent messages are encoded, because they might
 * contain binary content.
 */
public class HttpsAppletClient extends Client {
	private Category cat = Global.getLog(this);
	  /**
	   * Set true by gatherHeaders when the portal cookie name arrives; nothing in this class sets
	   * it back to false.
	   */
	  private boolean portalCookieReceived = false;
	  /**
	   * Cleared at the start of each gatherHeaders and set again when a WWW-Authenticate header is
	   * seen.
	   */
	  private boolean authRequired = false;
	  /**
	   * Base64 of "name:pwd", sent as the Basic Authorization value only while no cookie has been
	   * stored.
	   */
	  private String loginString = null;
	  /**
	   * Form-encoded logon prefix ending in '&' so that XMLFORMSDATA can follow it directly in the
	   * body; null until setLogin is called.
	   */
	  private String urlstring = null; 
	 
	  private boolean connectionFailedShowed = false;
	  
	  /**
	   * The field initializers that read the Global defaults run before this body, so the passed
	   * values always replace them, even when they are null.
	   */
	  public HttpsAppletClient(String pserverURL,String pclassURL) {
		  serverURL = pserverURL;
		  classURL = pclassURL;
  }
  /**
   * Reads header indexes 1 to 19 and stops at the first index with no key or value. Each
   * Set-Cookie value is cut at its first '=' into a name and a value, and any attributes after ';'
   * are dropped. The "name=value" part is stored under the name, so a repeated name replaces the
   * earlier cookie. Example: "ID=abc; Path=/" is stored as "ID=abc" under "ID".
   */
  private void gatherHeaders(URLConnection uc) {
    authRequired = false;
    cat.debug("*HEADER FIELDS & COOKIES ****************");
    for (int i = 1;i<20; i++) {
      String key = uc.getHeaderFieldKey(i);
      String value = uc.getHeaderField(i);
      if ((key == null) || (value == null)) {
        return;
      } else {
        cat.debug(key+": "+value);
      }
      if (key.equalsIgnoreCase("WWW-Authenticate")) {
        authRequired = true;
        cat.debug("Received authentification request"); //$JL-I18N$
      }
      if (key.equalsIgnoreCase("Set-Cookie")) {
        String cName = value.substring(0,value.indexOf("="));
        String cValue = value.substring(value.indexOf("=")+1,
                                        value.length());
        if (cValue.indexOf(";") != -1) {
          cValue = cValue.substring(0,cValue.indexOf(";"));
        }
        // Only this cookie name flips portalCookieReceived; every Set-Cookie is still stored
        // below.
        if (cName.equals("MYSAPSSO2")) {
          portalCookieReceived = true;
          cat.debug("Received Portal Cookie"); //$JL-I18N$
        } else if (cName.equals("WWW-Authenticate")) {
          authRequired = true;
          cat.debug("Received authentification request"); //$JL-I18N$
        }
        cat.debug(cName+": "+cValue);
        
        // now store the cookie for later reuse
        String cookie = value.indexOf(";") != -1 ? value.substring(0,value.indexOf(";")) : value;
        cat.debug("Stored Cookie:"+cookie);
        if (this.Cookies == null) {
          this.Cookies = new Hashtable();
        }
        this.Cookies.put(cName,cookie);
      }
    }
    cat.debug("* HEADER END *******************"); //$JL-I18N$
  }

  /**
   * Builds both credential forms at once: loginString for the header path and urlstring for the
   * body. Which one reaches the server depends on the stored cookies and the WCMAuth property.
   * Example: ("u","p&w") gives "PORTAL_USER=u&PORTAL_PASSWORD=p%26w&command=submit&".
   */
  public void setLogin(String name, String pwd){
    loginString = name+':'+pwd;
    loginString = XBase64.encode(loginString.getBytes());      
    urlstring = "PORTAL_USER="+encodeQueryValue(name)+"&PORTAL_PASSWORD="+encodeQueryValue(pwd)+"&command=submit&"; 
    
  }

  /**
   * Form-encodes a value as UTF-8. Every Java platform must support UTF-8, so the catch exists
   * only to turn the checked exception into an unchecked one.
   */
  private static String encodeQueryValue(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
	/**
	 * Checks if the connection shall be terminated
	 * @throws TimeoutException
	 */
	public void checkTimeout() throws TimeoutException{
			// send clears timedOut on entry and calls this between its blocking steps, so a
			// timeout is noticed only at those points and not while a read is blocked.
			if(timedOut)
					throw new TimeoutException();
	}

	public Message send(Timeout timeout, Message message) throws MalformedURLException, CouldNotConnectException, HttpException, ConnectionException, TimeoutException, MalformedResponseException {
	    this.timedOut = false;

      // In applet start mode the cookies, the Basic header and header gathering are all skipped,
      // and nothing in this class turns the flag back on.
      int mode = XFormsBuilder.getInstance().checkStart();
      cat.debug("** Startmode: "+mode); //$JL-I18N$
      if (mode == EditorManager.MODE_APPLET) {
        allowSessionManagement = false;
        cat.debug("** Session mangement disabled");
      }
		// Create a URL Connection
      URL url = new URL(getConnectionString());
      URLConnection conn;
      cat.debug("Connection String:"+serverURL+classURL);
      try {
        conn = url.openConnection();
      } catch (IOException e1) {
        throw new CouldNotConnectException(getConnectionString());
      }
		checkTimeout();
		conn.setDoOutput(true);
		conn.setDoInput(true);

		// Stored cookies take precedence over credentials. They are joined with ';' in Hashtable
		// enumeration order, for example "A=1;B=2".
		if (allowSessionManagement) {
	      if (Cookies != null) {
	        // we already have a cookie! Send this cookie first!
	        cat.debug("Setting Cookies..."); //$JL-I18N$
	        String cookieString = null;
	        Enumeration cookieEnum = Cookies.elements();
	
	        while (cookieEnum.hasMoreElements()) {
	          if (cookieString == null) {
	            cookieString = new String();
	          } else {
	            cookieString += ";";
	          }
	          String newCookie = (String) cookieEnum.nextElement();
	          cookieString += newCookie;
	        }
	        if (cookieString != null) {
	          cat.debug("Setting Cookies: "+cookieString); //$JL-I18N$
	          conn.setRequestProperty("Cookie",cookieString);
	        }
	      } else {
	        // we do not have any cookie, we need to send the authentification
	        if (loginString != null) {
	          cat.debug("Setting Basic AuthString");
	          conn.setRequestProperty("Authorization","Basic "+loginString);
	        }
	      }
		}
		checkTimeout();
		try {
			// Request properties must be set before connecting; URLConnection refuses to change
			// them once the connection is made.
			conn.connect();
		} catch (IOException e1) {
			throw new CouldNotConnectException(getConnectionString(), e1.getMessage());
		}
		OutputStreamWriter out;
		try {
			out = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
		} catch (IOException e1) {
			throw new CouldNotConnectException(getConnectionString());
		}
		checkTimeout();
		// Example body: "PORTAL_USER=u&PORTAL_PASSWORD=p&command=submit&XMLFORMSDATA=" followed by
		// the encoded message.
		try {	
			// the portal logon goes ahead of the message in the body, never into the URL
			out.write(getLogonParameters()+"XMLFORMSDATA=");
			XBase65.encode(message.getXMLBytes(),out);
			out.flush();
			out.close();
		}catch (IOException e) {
			throw new ConnectionException("Could not write to stream");
		} catch (XFormsException e) {
			cat.error("Cannot serialize XML Message");
			throw new ConnectionException("Cannot serialize XML Message");
		} finally {
			try {
				out.close();
			} catch (IOException e1) {
				//Just close the stream
			}
		}
		checkTimeout();
		// Headers are read only after the request body has been written, because reading them
		// makes the connection fetch the response.
		if (allowSessionManagement) {
		  gatherHeaders(conn);
		}
		cat.debug("flush - getting return Message"); //$JL-I18N$
		checkTimeout();
		// The content type is kept only for reporting a MalformedResponseException.
		String contentType = conn.getContentType();
		cat.debug("getting return-Code"); //$JL-I18N$
      cat.debug("if it stops here, comment out the following block  (#B2#)");
		
		//Create the input stream if connection was successful
		cat.debug("getting input-stream"); //$JL-I18N$
		
		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e1) {
			throw new ConnectionException("Could not open InputStream");
		}
		//Create the Reader 
		cat.debug("getting input-reader"); //$JL-I18N$
    
     BufferedReader reader = new BufferedReader(new InputStreamReader(is),64000);
		char[] buffer = new char[1024];
		int read;
		cat.debug("continue reading in loop"); //$JL-I18N$
		StringBuffer buf = new StringBuffer();
		try{
			// Collects the whole body in 1024-char chunks and checks for a timeout after each one;
			// on a timeout the reader is closed and the exception is rethrown unchanged.
			while((read = reader.read(buffer)) >= 0){
				buf.append(buffer,0,read);
				this.checkTimeout();
			}
		}catch (TimeoutException e){
			try {
				reader.close();
			} catch (IOException e1) {
				//Just close the stream
			}
			throw e; 
		}catch (IOException e) {
			try {
				reader.close();
			} catch (IOException e1) {
				//Just close the stream
			}
			throw new ConnectionException("Could not read from InputStream");
		}
		try {
			reader.close();
		} catch (IOException e1) {
			//Just close the stream
		}
		// Stopped only after the full body has arrived. The interrupted Timeout thread returns
		// without notifying its listeners.
		if(timeout != null){
			timeout.interrupt();
			timeout.removeTimeoutListener(this);
		}	
		String rawMessage = buf.toString();
		// decode Response
    byte[] decoded = null;
		
		// The whole body is decoded in one call.
		decoded = XBase65.decode(rawMessage);  
      
		cat.debug("finished loop"); //$JL-I18N$
		try {
			out.close();
		} catch (IOException e) {
			//Just close the stream as it is not needed anymore
		}
		cat.debug("Connection closed"); //$JL-I18N$

		ByteArrayInputStream bytes = new ByteArrayInputStream(decoded);
	    Document response;
	    try {
			// An IOException becomes a ConnectionException. Any other parse failure becomes a
			// MalformedResponseException carrying the raw body, with the response headers
			// prepended when the inherited headerToString succeeds.
			response = XFDomHelperClient.getInstance().parse(bytes);
		} catch (IOException e) {
			throw new ConnectionException("Error parsing SOAP response");
		} catch (Exception e){
			String header;
			try{
				header = headerToString(conn);
			}catch (IOException e2) {
				header = null;
			}
			String fullRes = rawMessage;
			if(header != null){
				fullRes = header+"\n"+rawMessage;
			}
			throw new MalformedResponseException("Malformed response", fullRes, rawMessage, contentType);
		}
		try {
			bytes.close();
		} catch (IOException e1) {
			//Just close the stream, no problem...
		}
	    // Both the cleanup and the new Message use only the document's first child.
	    XFDomHelperClient.getInstance().cleanDom(response.getFirstChild());
	    // now create message
      cat.debug("build message..."); //$JL-I18N$
	    Message m = new Message(response.getFirstChild());
	 	return m;
	}
	/**
	 * Replaces only the base URL; classURL is still appended by getConnectionString.
	 */
	public void setServerConnection(String pserverURL){
		serverURL = pserverURL;
	}
	public String getCodeBase(){
		return serverURL;
	}
  public String getConnectionString() {
	return serverURL+classURL;
  }
  /**
   * When WCMAuth is "basic" (compared case-insensitively with Locale.ENGLISH), no logon parameters
   * go into the body. Otherwise the setLogin prefix is used, or "" if setLogin was never called.
   */
  private String getLogonParameters() {
	if (Global.getProperty("WCMAuth") != null && (Global.getProperty("WCMAuth").toLowerCase(Locale.ENGLISH).equals("basic"))){
		return "";
	}else{
		return urlstring != null ? urlstring : "";
	}
  }
	/**
	 * Defaults read from Global; both are overwritten by the constructor.
	 */
	private String serverURL = Global.getProperty("DefaultServerURL");
	private String classURL = Global.getProperty("ServletURL");
}
