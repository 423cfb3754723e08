/*
 * Runs one request against the URL from the "url" parameter, with the request and the reply checks
 * delegated to a ConnectionHandler whose class the "handler" parameter names. init loads and
 * instantiates that class by reflection, parses the URL and hands it to the handler before calling
 * the handler's own init. test then opens the connection, lets the handler prepare it, connects,
 * writes the body only when doOutput is set, calls checkResponse, and passes the input stream to
 * checkResponseContent only when doInput is set. I/O failures are reported through fail, with an
 * extra hint for https URLs, and the message getters delegate to the handler.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.AbstractTest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ConnectionTest extends AbstractTest {

	private static final String RESKEY_MSG_UNEXPECTED_HTTP_RESPONSE = "xmsg_unexpected_http_response";
	private static final String RESKEY_MSG_CANNOT_CONNECT = "xmsg_cannot_connect";
    private static final String RESKEY_MSG_CANNOT_READ_HTTP = "xmsg_cannot_read_http";
    private static final String RESKEY_MSG_CANNOT_GET_RESCODE = "xmsg_cannot_get_rescode";
    private static final String RESKEY_MSG_CANNOT_GET_RESPONSE = "xmsg_cannot_get_response";
    private static final String RESKEY_MSG_CANNOT_WRITE_HTTP = "xmsg_cannot_write_http";
    private static final String RESKEY_MSG_CANNOT_OPEN_CONNECTION = "xmsg_cannot_open_connection";
    private static final String RESKEY_MSG_INVALID_URL = "xmsg_invalid_url";
	private static final String RESKEY_MSG_MISSING_PARAMETER = "xmsg_missing_parameter";
	private static final String RESKEY_MSG_HANDLER_NOT_FOUND = "xmsg_connhandler_not_found";
	private static final String RESKEY_MSG_HANDLER_NOT_ACCESSIBLE = "xmsg_connhandler_not_accessible";
	private static final String RESKEY_MSG_HANDLER_IS_ABSTRACT = "xmsg_abstract_connhandler";
	private static final String RESKEY_MSG_INVALID_HANDLER = "xmsg_invalid_connhandler";
	private static final String RESKEY_MSG_CANNOT_OPEN_CONNECTION_HTTPS = "xmsg_cannot_open_conn_https";
	private static final String RESKEY_MSG_CANNOT_CONNECT_HTTPS = "xmsg_cannot_connect_https";
	private static final String RESKEY_MSG_CANNOT_WRITE_HTTPS = "xmsg_cannot_write_https";
	private static final String RESKEY_MSG_CANNOT_READ_HTTPS = "xmsg_cannot_read_https";
	
	/**
	 * Parameter names read with getParameter in init; both are required.
	 */
	public static final String PARAM_URL = "url";
	public static final String PARAM_HANDLER = "handler";

    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");
    
    /**
     * Created in init; stays null if loading or instantiating the class fails, which finish checks
     * for.
     */
    protected ConnectionHandler handler;
    
	private URL url;
	
	public ConnectionTest(String id) {
		super(id);
	}

	public void init(ITestEnvironment env) {
		super.init(env);
		String handlerClassName = getParameter(env, PARAM_HANDLER);
		if (handlerClassName == null) {
			String msg = res.getString(RESKEY_MSG_MISSING_PARAMETER);
			msg = MessageFormat.format(msg, new Object[] { PARAM_HANDLER });
			fail("The parameter \"" + PARAM_HANDLER + "\" is missing", msg);
		}
		Class handlerClass;
		try {
			handlerClass = Class.forName(handlerClassName);
		} catch (ClassNotFoundException e) {
			String msg = res.getString(RESKEY_MSG_HANDLER_NOT_FOUND);
			msg = MessageFormat.format(msg, new Object[] { handlerClassName });
			fail("Connection handler class " + handlerClassName + " not found", msg);
			return;
		}
		try {
			// newInstance needs an accessible no-argument constructor, and a class that does not
			// implement ConnectionHandler fails on the cast and lands in the ClassCastException
			// branch.
			handler = (ConnectionHandler) handlerClass.newInstance();
		} catch (IllegalAccessException e) {
			String msg = res.getString(RESKEY_MSG_HANDLER_NOT_ACCESSIBLE);
			msg = MessageFormat.format(msg, new Object[] { handlerClassName });
			fail("Connection handler class " + handlerClassName + " is not accessible", msg, e);
		} catch (InstantiationException e) {
			String msg = res.getString(RESKEY_MSG_HANDLER_IS_ABSTRACT);
			msg = MessageFormat.format(msg, new Object[] { handlerClassName });
			fail("Connection handler class " + handlerClassName + " is abstract", msg);
		} catch (ClassCastException e) {
			String msg = res.getString(RESKEY_MSG_INVALID_HANDLER);
			msg = MessageFormat.format(msg, new Object[] { handlerClassName });
			fail("Connection handler class " + handlerClassName + " does not implement the ConnectionHandler interface", msg);
		}

		// Reset first so a URL from an earlier init is not kept if parsing fails.
		url = null;
		String urlString = getParameter(env, PARAM_URL);
		if (urlString == null) {
			String msg = res.getString(RESKEY_MSG_MISSING_PARAMETER);
			msg = MessageFormat.format(msg, new Object[] { PARAM_URL });
			fail("The parameter \"" + PARAM_URL + "\" is missing", msg);
		}
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			String msg = res.getString(RESKEY_MSG_INVALID_URL);
			msg = MessageFormat.format(msg, new Object[] { urlString });
			fail("Invalid URL: " + urlString, msg, e);
		}	

		// The handler gets the URL before its own init runs.
		handler.setURL(url);
		
		handler.init(env);
	}
	
	public void test(ITestEnvironment env) {
		URLConnection connection;
		try {
			// openConnection only builds the connection object; the server is reached at connect,
			// after prepareConnection has set the method and flags, which cannot be changed once
			// connected.
			connection = url.openConnection();
		} catch (IOException e) {
			// https failures use their own resource key and an English hint about https
			// configuration; the same split is repeated for the connect, write and read errors
			// below.
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				String msg = MessageFormat.format(res.getString(RESKEY_MSG_CANNOT_OPEN_CONNECTION_HTTPS), new Object[] { url.toExternalForm() });
				fail("Cannot open http connection to " + url.toExternalForm() + ". There are some Java and browser configurations, that do not work properly with https.", msg, e);
			} else {
				String msg = res.getString(RESKEY_MSG_CANNOT_OPEN_CONNECTION);
				msg = MessageFormat.format(msg, new Object[] { url.toExternalForm() });
				fail("Cannot open http connection to " + url.toExternalForm(), msg, e);
			}
			return;
		}
		try {
			handler.prepareConnection(connection);
			try {
				connection.connect();
			} catch (IOException e) {
				if ("https".equalsIgnoreCase(url.getProtocol())) {
					String msg = MessageFormat.format(res.getString(RESKEY_MSG_CANNOT_CONNECT_HTTPS), new Object[] { url.toExternalForm() });
					fail("Cannot connect to server " + url.toExternalForm() + ". There are some Java and browser configurations, that do not work properly with https.", msg, e);
				} else {
					String msg = MessageFormat.format(res.getString(RESKEY_MSG_CANNOT_CONNECT), new Object[] { url.toExternalForm() });
					fail("Cannot connect to server " + url.toExternalForm(), msg, e);
				}
				return;
			}
			// getDoOutput reflects what prepareConnection set, so a handler that leaves it false
			// sends no body and writeRequest is never called.
			if (connection.getDoOutput()) {
				OutputStream out = null;
				try {
					out = connection.getOutputStream();
				} catch (IOException e) {
					if ("https".equalsIgnoreCase(url.getProtocol())) {
						fail("Cannot write into http stream. There are some Java and browser configurations, that do not work properly with https.",
							 res.getString(RESKEY_MSG_CANNOT_WRITE_HTTPS), e);
					} else {
						fail("Cannot write into http stream", res.getString(RESKEY_MSG_CANNOT_WRITE_HTTP), e);
					}
					return;
				}
				try {
					try {
						handler.writeRequest(out);
					} catch (IOException e) {
						if ("https".equalsIgnoreCase(url.getProtocol())) {
							fail("Cannot write into http stream. There are some Java and browser configurations, that do not work properly with https.",
								 res.getString(RESKEY_MSG_CANNOT_WRITE_HTTPS), e);
						} else {
							fail("Cannot write into http stream", res.getString(RESKEY_MSG_CANNOT_WRITE_HTTP), e);
						}
						return;
					}
				} finally {
					// An IOException from close is discarded, so the test does not fail on it.
					try {
						out.close();
					} catch (IOException e) {
						out = null;
					}
				}
			}
			// Without doInput the response is not checked at all; finishConnection still runs in
			// the outer finally.
			if (!connection.getDoInput())
				return;
				
			// checkResponse sees the connection after the body is written and closed, before the
			// input stream is opened.
			handler.checkResponse(connection);
			
			// For HttpURLConnection, getInputStream throws IOException on error status codes, so
			// such replies are reported here as read failures.
			InputStream in = null;
			try {
				in = connection.getInputStream();
			} catch (IOException e) {
				if ("https".equalsIgnoreCase(url.getProtocol())) {
					fail("Cannot read from http stream. There are some Java and browser configurations, that do not work properly with https.",
						 res.getString(RESKEY_MSG_CANNOT_READ_HTTPS), e);
				} else {
					fail("Cannot read from http stream", res.getString(RESKEY_MSG_CANNOT_READ_HTTP), e);
				}
				return;
			}
			try {

				try {
					// The handler must not close in; the finally below closes it whether the check
					// returns or throws.
					handler.checkResponseContent(in);
				} catch (IOException e) {
					if ("https".equalsIgnoreCase(url.getProtocol())) {
						fail("Cannot read from http stream. There are some Java and browser configurations, that do not work properly with https.",
							 res.getString(RESKEY_MSG_CANNOT_READ_HTTPS), e);
					} else {
						fail("Cannot read from http stream", res.getString(RESKEY_MSG_CANNOT_READ_HTTP), e);
					}
					return;
				}

			} finally {
				try {
					in.close();
				} catch (IOException e) {
					in = null;
				}
			}
		} finally {
			// Runs on every path once openConnection succeeded, including the early returns and
			// exceptions above.
			handler.finishConnection(connection);
		}
	}
	
	/**
	 * Calls the superclass finish first, then the handler's finish when a handler exists.
	 */
	public void finish(ITestEnvironment env) {
		super.finish(env);
		if (handler != null)
			handler.finish(env);
	}
	
	/**
	 * Dereferences handler, so it needs init to have created one; the same holds for the three
	 * message getters below.
	 */
	public String getSuccessMessage() {
		return handler.getSuccessMessage();
	}

	public String getLocalizedSuccessMessage() {
		return handler.getLocalizedSuccessMessage();
	}

	public String getLocalizedRuntimeExceptionMessage() {
		return handler.getLocalizedRuntimeExceptionMessage();
	}

	public String getRuntimeExceptionMessage() {
		return handler.getRuntimeExceptionMessage();
	}
	
}
