/*
 * Base for handlers that fetch a jar with a plain GET request: it sets the connection up for input
 * only without caching, and turns failed status codes into download-specific error texts.
 * Subclasses supply the check of the jar content and their own success and error texts.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Abstract connection handler for general Jar downloading actions.
 * 
 */
public abstract class DownloadJarHandler extends DefaultHttpHandler
{

    /**
     * Message keys looked up in the same Res bundle the parent uses.
     */
    private final static String RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD =
        "xmsg_unsupported_req_method";
    private final static String RESKEY_MSG_TIMEOUT_DOWNLOAD = "xmsg_timeout_download";
    private final static String RESKEY_MSG_JAR_NOT_FOUND = "xmsg_jar_not_found";
    private final static String RESKEY_MSG_CANNOT_LOAD_JAR = "xmsg_cannot_load_jar";

    /**
     * Own reference to the Res bundle, since the parent's res field is private.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");




    /** 
     * @see DefaultHttpHandler#writeRequest(OutputStream)
     */
    public void writeRequest(OutputStream out) throws IOException
    {
        // no stuff to do here
    }

    /** 
     * @see DefaultHttpHandler#prepareConnection(URLConnection)
     */
    public void prepareConnection(URLConnection connection)
    {
        // Runs first so the User-Agent and Cookie headers are set before the connection options
        // below.
        super.prepareConnection(connection);

        // Input only, no output and no cache, so the jar is read from the server on every run.
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        if (connection instanceof HttpURLConnection)
        {
            HttpURLConnection httpConnection = (HttpURLConnection)connection;
            try
            {
                // setRequestMethod throws ProtocolException only for a method name it does not
                // know; the localized text gets GET as its argument.
                httpConnection.setRequestMethod("GET");
            }
            catch (ProtocolException e)
            {
                // should never occur...
                String msg = res.getString(RESKEY_MSG_UNSUPPORTED_REQUEST_METHOD);
                msg = MessageFormat.format(msg, new String[]{"GET" });
                fail("Request method GET is not supported", msg, e);
            }
        }

    }

    /**
     * Always returns a two-element array. 408 and 404 get their own text naming the URL; any other
     * code takes the parent's text, if any, and adds a line saying the jar cannot be loaded. For
     * example 401 gives the login text, a newline, then the load text, while 500 gives just the
     * load text, because the parent returns null and both elements start empty.
     */
    protected String[] getAdditionalErrorMessage(int responseCode)
    {
        String msg;
        switch (responseCode)
        {
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT :
                msg = MessageFormat.format(
                    res.getString(RESKEY_MSG_TIMEOUT_DOWNLOAD),
                    new String[]{url.toExternalForm() });
                return new String[]{
                    "The request timed out while downloading JAR from " + url.toExternalForm(),
                    msg };

            case HttpURLConnection.HTTP_NOT_FOUND :
                msg = MessageFormat.format(
                    res.getString(RESKEY_MSG_JAR_NOT_FOUND),
                    new String[]{url.toExternalForm() });
                return new String[]{"Cannot find JAR file " + url.toExternalForm(), msg };
        }
        String[] ret = super.getAdditionalErrorMessage(responseCode);
        if (ret != null)
        {
            // The newline keeps the parent's text and the load text on separate lines.
            ret[0] += "\n";
            ret[1] += "\n";
        }
        else
        {
            ret = new String[2];
            ret[0] = "";
            ret[1] = "";
        }
        ret[0] += "The JAR file cannot be loaded from " + url.toExternalForm();
        msg = MessageFormat.format(
            res.getString(RESKEY_MSG_CANNOT_LOAD_JAR),
            new String[]{url.toExternalForm() });
        ret[1] += msg;
        return ret;
    }
}
