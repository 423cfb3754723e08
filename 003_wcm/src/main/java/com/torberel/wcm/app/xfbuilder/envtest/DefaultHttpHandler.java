/*
 * Drives one HTTP or HTTPS request for an environment test and judges its response, reporting
 * problems through the inherited fail calls with a plain English text and a localized text from
 * the Res bundle. Cookies are shared across handlers through the environment's global variable
 * "cookies": init reads that list so prepareConnection can send it, checkResponse collects each
 * Set-Cookie header into a separate list, and finish merges those into the global list. setURL
 * must be called before prepareConnection, checkResponse and the runtime-exception messages,
 * because all of them read url. Subclasses change the request body, the content check and the
 * error texts by overriding writeRequest, checkResponseContent and getAdditionalErrorMessage.
 */
package com.torberel.wcm.app.xfbuilder.envtest;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Default handler for HTTP requests/responses. The requests are simple and do not need any
 * special handling, like e.g. uploading a file (POST request). Methods for retreiving some
 * test data from the response content are also available.
 * 
 */
public class DefaultHttpHandler extends Assert implements ConnectionHandler
{
    /**
     * Keys into the Res bundle; each localized text is looked up by key only when a failure or
     * message is built.
     */
    private final static String RESKEY_MSG_UNEXPECTED_HTTP_RESPONSE = "xmsg_unexpected_http_response";
    private final static String RESKEY_MSG_CANNOT_GET_RESCODE = "xmsg_cannot_get_rescode";
    private final static String RESKEY_MSG_CANNOT_GET_RESPONSE = "xmsg_cannot_get_response";
    private final static String RESKEY_MSG_TIMEOUT = "xmsg_request_timeout";
    private final static String RESKEY_MSG_INVALID_LOGIN = "xmsg_invalid_login";
    private final static String RESKEY_MSG_HTTPS_PROBLEMS = "xmsg_https_problems";

    //
    // Members
    //
    private static ResourceBundle res = null;
    /**
     * Target of the request; protected so subclasses can put it into their messages. It stays null
     * until setURL is called.
     */
    protected URL url = null;
    /**
     * Cookies taken from the environment at init and sent with the request; null when no earlier
     * handler stored a list.
     */
    private CookieList cookies;
    /**
     * Cookies received in this response only, kept apart from cookies so finish merges just the
     * new ones into the global list.
     */
    private CookieList setCookies;


    static
    {
        // Loaded in a static initializer so every message lookup in this class can rely on res
        // being set.
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.envtest.Res");
    }


    /**
     * Must run before checkResponse, because it creates setCookies, which checkResponse adds to.
     */
    public void init(ITestEnvironment env)
    {
        cookies = (CookieList)env.getGlobalVar("cookies");
        setCookies = new CookieList();
    }

    public void finish(ITestEnvironment env)
    {
        // Reads the global list again instead of using the field, so it merges into whatever list
        // is current when the run ends; a fresh list is made when none exists yet.
        CookieList cookies = (CookieList)env.getGlobalVar("cookies");
        if (cookies == null)
        {
            cookies = new CookieList();
        }
        cookies.addAllCookies(setCookies);
        // Storing the list back makes the received cookies visible to the next handler's init.
        env.setGlobalVar("cookies", cookies);
    }


    public void prepareConnection(URLConnection connection)
    {
        connection.setRequestProperty("User-Agent", "Mozilla/4.0");
        String cookieString;
        // Skips the Cookie header when there is nothing to send; getCookieString is given url, so
        // setURL must come first.
        if (cookies != null && !cookies.isEmpty())
        {
            cookieString = cookies.getCookieString(url);
            connection.setRequestProperty("Cookie", cookieString);
        }
    }

    /**
     * Sends no body; a subclass that needs one overrides this.
     */
    public void writeRequest(OutputStream out) throws IOException
    {
    }


    public void setURL(URL url)
    {
        this.url = url;
    }

    /**
     * Works in two stages: first it collects cookies from the headers, then it checks the status
     * code and reports any code other than 200, adding text from getAdditionalErrorMessage.
     */
    public void checkResponse(URLConnection connection)
    {
        //  get cookies from the response header, walking all header fields by index
        //  so that every Set-Cookie header is seen
        int i = 0;
        String key, value;
        // The loop stops only when both key and value are null. For HttpURLConnection, index 0 has
        // a null key and the status line as value, so stopping on a null key alone would end
        // before any real header.
        do
        {
            key = connection.getHeaderFieldKey(i);
            value = connection.getHeaderField(i);
            if (key != null && value != null && key.equalsIgnoreCase("Set-Cookie"))
            {
                // Headers that Cookie.parse turns into null are skipped.
                Cookie c = Cookie.parse(value, url);
                if (c != null)
                {
                    setCookies.addCookie(c);
                }
            }
            i++;
        }
        while (key != null || value != null);

        int responseCode;
        String responseMessage;
        String msg;
        if (connection instanceof HttpURLConnection)
        {
            HttpURLConnection httpConnection = (HttpURLConnection)connection;
            try
            {
                responseCode = httpConnection.getResponseCode();
            }
            catch (IOException e)
            {
                // Returns after reporting because responseCode has no value when the call fails.
                fail(
                    "Cannot get response code",
                    res.getString(RESKEY_MSG_CANNOT_GET_RESCODE),
                    e);
                return;
            }
            // Only 200 counts as success; a 204 or a 302, for example, is reported as unexpected
            // too.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                try
                {
                    responseMessage = httpConnection.getResponseMessage();
                }
                catch (IOException e)
                {
                    fail(
                        "Cannot get http response",
                        res.getString(RESKEY_MSG_CANNOT_GET_RESPONSE),
                        e);
                    return;
                }

                msg = res.getString(RESKEY_MSG_UNEXPECTED_HTTP_RESPONSE);
                // The localized pattern gets the code as argument 0 and the server's message as
                // argument 1, for example 404 and Not Found.
                msg = MessageFormat.format(
                    msg,
                    new String[]{String.valueOf(responseCode), responseMessage });
                // add[0] is appended to the English text and add[1] to the localized text; null
                // adds nothing.
                String[] add = getAdditionalErrorMessage(responseCode);
                if (add != null)
                {
                    msg += "\n" + add[1];
                }
                fail(
                    "Unexpected http response code "
                        + String.valueOf(responseCode)
                        + ": "
                        + responseMessage
                        + ((add != null) ? ("\n" + add[0]) : ""),
                    msg);
            }
        }
        else
        {
            // other connections (e.g. https) are queried through HttpsHelper;
            // a negative response code means none is available
            try
            {
                // Throwable is caught as well, so any error from HttpsHelper is reported as a
                // missing response code instead of passing up.
                responseCode = HttpsHelper.getResponseCode(connection);
            }
            catch (IOException e)
            {
                fail(
                    "Cannot get response code",
                    res.getString(RESKEY_MSG_CANNOT_GET_RESCODE),
                    e);
                return;
            }
            catch (Throwable t)
            {
                fail(
                    "Cannot get response code",
                    res.getString(RESKEY_MSG_CANNOT_GET_RESCODE),
                    t);
                return;
            }

            // A negative code skips the status check entirely, so the request is not reported as
            // failed.
            if (responseCode >= 0)
            {
                try
                {
                    // A failing or null message becomes an empty string so the formatted text
                    // never shows null.
                    responseMessage = HttpsHelper.getResponseMessage(connection);
                }
                catch (Throwable t)
                {
                    responseMessage = "";
                }
                if (responseMessage == null)
                {
                    responseMessage = "";
                }

                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    msg = res.getString(RESKEY_MSG_UNEXPECTED_HTTP_RESPONSE);
                    msg = MessageFormat.format(
                        msg,
                        new String[]{String.valueOf(responseCode), responseMessage });
                    String[] add = getAdditionalErrorMessage(responseCode);
                    if (add != null)
                    {
                        msg += "\n" + add[1];
                    }
                    fail(
                        "Unexpected http response code "
                            + String.valueOf(responseCode)
                            + ": "
                            + responseMessage
                            + ((add != null) ? ("\n" + add[0]) : ""),
                        msg);
                }
            }
        }
    }

    /**
     * Returns some additional information about an error. The additional information depends on
     * the response code of a http request.
     * @param responseCode  response code of the http request
     * @return  a String array of two elements (or null). element 0 holds the error message,
     *          element 1 holds the localized error message to show to the user.
     */
    protected String[] getAdditionalErrorMessage(int responseCode)
    {
        String msg;
        // Only 401 and 408 get extra text here; every other code returns null, which callers treat
        // as no extra text. Subclasses override this to add their own cases.
        switch (responseCode)
        {
            case HttpURLConnection.HTTP_UNAUTHORIZED :
                msg = res.getString(RESKEY_MSG_INVALID_LOGIN);
                return new String[]{"The login information is invalid", msg };

            case HttpURLConnection.HTTP_CLIENT_TIMEOUT :
                msg = res.getString(RESKEY_MSG_TIMEOUT);
                return new String[]{"The request timed out", msg };

        }
        return null;
    }

    public void checkResponseContent(InputStream in) throws IOException
    {
    }


    /**
     * Closes HTTP connections; other connection types are left as they are.
     */
    public void finishConnection(URLConnection connection)
    {
        if (connection instanceof HttpURLConnection)
        {
            HttpURLConnection httpConnection = (HttpURLConnection)connection;
            httpConnection.disconnect();
        }
    }


    /**
     * Null means no success text; the localized variant returns the same value, so a subclass that
     * overrides only this one gets it in both.
     */
    public String getSuccessMessage()
    {
        return null;
    }

    public String getLocalizedSuccessMessage()
    {
        return getSuccessMessage();
    }

    public String getRuntimeExceptionMessage()
    {
        // The protocol is compared case-insensitively; for any protocol other than https there is
        // no hint and null is returned.
        if ("https".equalsIgnoreCase(url.getProtocol()))
        {
            return "There are some Java and browser configurations, that do not work properly with https";
        }
        return null;
    }

    public String getLocalizedRuntimeExceptionMessage()
    {
        if ("https".equalsIgnoreCase(url.getProtocol()))
        {
            // Same test as above, with the localized hint from res.
            return res.getString(RESKEY_MSG_HTTPS_PROBLEMS);
        }
        return null;
    }


}
