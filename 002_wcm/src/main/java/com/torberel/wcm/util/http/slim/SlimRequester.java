/*
 * Sends HTTP requests over one pooled socket to a single server, directly or through a proxy, and
 * turns the replies into response objects. perform drives doPerform, which repeats checkConnection
 * (reuse, open, tunnel or wrap the socket in TLS), send (request line, headers, body),
 * checkEarlyClose and readResponse until a reply is accepted; createResponse then hands the body
 * to the caller as a stream or document, or discards it. Connection state lives in the socket,
 * stream and flag fields and carries over from one request to the next. A response whose stream
 * the caller still reads is kept as danglingResponse and must be consumed before the socket
 * carries another request, and release waits for responseClosed in that case. Most public methods
 * are synchronized on the instance; credentials, cookies and use tracking are delegated to the
 * context object.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.ConnectException;
import com.torberel.wcm.util.http.ContentType;
import com.torberel.wcm.util.http.Headers;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.HttpStatus;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.UriFactory;
import com.torberel.wcm.util.xml.DomBuilder;
import com.torberel.wcm.util.xml.SimpleSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.SAXException;

/**
 * One requester owns at most one socket, held in the socket and stream fields, and reuses it for
 * consecutive requests to the pool's server until a close is needed. It is obtained from a
 * SlimServerPool and returned through release; the context gets startUse and endUse around its
 * life and is asked for credentials and cookies on each send.
 */
final class SlimRequester implements IRequester {

    // ////////////////////////////////////////////////////////////////////
    // static class implementation
    // ////////////////////////////////////////////////////////////////////

    private static final Location log = Location.getLocation(SlimRequester.class);
    /**
     * Status-line protocol strings, matched case-insensitively by detectProtocolUsed; HTTP10_ID
     * and HTTP11_ID are also written into request lines and the CONNECT line.
     */
    private static final String HTTP11_ID = "HTTP/1.1";
    private static final String HTTP10_ID = "HTTP/1.0";
    /**
     * Prefix match, so any HTTP/0.x status line is treated like HTTP/1.0.
     */
    private static final String HTTP0x_ID = "HTTP/0.";

    /**
     * Codes for serverHTTPVersion; HTTP_UNKOWN holds only until the first status line on this
     * requester has been parsed, since detectProtocolUsed never sets it back.
     */
    private static final int HTTP_UNKOWN = -1;
    private static final int HTTP_10 = 0;
    private static final int HTTP_11 = 1;

    /**
     * Charset for string bodies whose Content-Type names none, and for decoding the header lines
     * read by HeaderReader.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * CR LF, the terminator of the request line, every header line and the blank line ending the
     * header block.
     */
    public static final String NEWLINE = "" + (char) 0x0d + (char) 0x0a;
    private static final byte[] NEWLINE_BYTES = { 0x0d, 0x0a };
    /**
     * Size line of the last chunk; copyChunked writes NEWLINE_BYTES after it to close an empty
     * trailer, giving 0 CR LF CR LF.
     */
    private static final byte[] ZERO_BYTES = { '0', 0x0d, 0x0a };
    /**
     * 64 KiB buffer for copying request bodies; readEmpty and dumpAndSkip use a quarter of it,
     * 16384 bytes.
     */
    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    /**
     * Size of the BufferedOutputStream around the socket output; headers and body reach the
     * network on flush or whenever 4096 bytes are buffered.
     */
    private static final int OUTPUT_BUFFER_SIZE = 4 * 1024;
    /**
     * Milliseconds; bounds both a single failed connect attempt and the back-off sleep in
     * doPerform. setSoTimeout replaces it with any nonzero socket timeout.
     */
    private static final int CONNECT_TIMEOUT_DEFAULT = 10000;
    /**
     * doPerform rethrows the open error on the fourth failed connect within one request.
     */
    private static final int CONNECT_FAILURES_MAX = 4;
    /**
     * Caps sends per doPerform, I/O error retries and CONNECT attempts in upgradeProxyConnection,
     * each counted separately.
     */
    private static final int MAX_TRIES = 4;
    private static final String USER_AGENT = "java:com.torberel.wcm.protocol.webdav.http.slim $Revision: 1.1 $";
    private static final boolean USE_USER_AGENT = false;
    /**
     * Counter behind the ids shown in toString; only advanced while info logging is enabled, under
     * the class monitor because all instances share it.
     */
    private static int instances;

    /**
	 * Get an Id
	 * 
	 * @return the next instance number, or an empty string if info logging is off
	 */
    private static String getNextId() {
        // Stays empty when info logging is off, so toString then shows an empty id and the counter
        // is not touched.
        String id = "";

        if (log.beInfo()) {
            synchronized (SlimRequester.class) {
                ++instances;
                id = String.valueOf(instances);
            }
        }

        return id;
    }

    // allow only methods without side efects to be executed more than once
    private static final Set SAFE_METHODS = new HashSet();

    static {
        // Only these exact upper-case names qualify; doPerform resends a request whose response
        // could not be read only when its method is listed here, because the server may already
        // have acted on it.
        SAFE_METHODS.add("GET");
        SAFE_METHODS.add("HEAD");
        SAFE_METHODS.add("OPTIONS");
        SAFE_METHODS.add("PROPFIND");
        SAFE_METHODS.add("REPORT");
        SAFE_METHODS.add("SEARCH");
    }

    /**
	 * @param method
	 */
    private static boolean isSafeMethod(String method) {
        // Case-sensitive lookup: a method given as get is not matched.
        return SAFE_METHODS.contains(method);
    }

    /**
     * Per-call scratch state created by perform and passed through doPerform and its helpers, so
     * counters and flags survive the retry loop but not the next perform call.
     */
    private static class RequestStatus {

        /**
         * True when send knew the body length (string body, client Content-Length, temporary file,
         * or no body); false for chunked or unframed stream bodies.
         */
        public boolean definedLength;
        /**
         * Whether the connection must close after this exchange: first derived from the request in
         * checkConnection, then replaced from the response headers in readResponse, and possibly
         * forced to true by createResponse when the body end can only be found by the server
         * closing.
         */
        public boolean willClose;
        /**
         * Set when a new socket was opened plainly to a proxy for an https base and must still be
         * tunnelled and wrapped in TLS.
         */
        public boolean needsTLSUpgrade;
        /**
         * While true the request line carries the absolute URL; cleared after a CONNECT tunnel so
         * requests inside TLS use the path form.
         */
        public boolean talkingToProxy;
        /**
         * True only when the caller receives a live stream on the socket, which makes doPerform
         * keep the response as danglingResponse and delay any close.
         */
        public boolean clientWillRead;
        /**
         * Passed to ClientInputStream; set in checkConnection from the scheme actually connected
         * and by upgradeConnection once TLS is in place.
         */
        public boolean isSSL; // property for throttling stream

        /**
         * Failed socket opens in this call; together with the elapsed time it decides the back-off
         * and the point of giving up in doPerform.
         */
        public int connectFailures;
        /**
         * I/O failures while sending or reading; reaching MAX_TRIES stops retrying, and any
         * nonzero value makes cleanUpConnection close the socket instead of draining it.
         */
        public int IOErrors;
        /**
         * Completed sends in this call; the response to the MAX_TRIES-th send is accepted even if
         * credentials could be retried.
         */
        public int tries;

        /**
         * Proxy for this call, initially proxyDefault; perform replaces it with the Location of a
         * 305 response.
         */
        public HttpUrl proxy;

        public RequestStatus(HttpUrl proxy) {
            this.proxy = proxy;
            // checkConnection recomputes talkingToProxy on every attempt, so this is only the
            // starting value.
            this.talkingToProxy = this.proxy != null;
        }

        public RequestStatus forProxy() {
            // Fresh status with the same proxy and zeroed counters and flags.
            return new RequestStatus(this.proxy);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // member implementation
    // ///////////////////////////////////////////////////////////////////////

    private final String id;
    /**
     * Supplies the server URL, sockets, TLS wrapping and idle timeout, and takes the requester
     * back in release.
     */
    private final SlimServerPool pool;
    /**
     * Origin server; its authority fills the Host header and the CONNECT target even when a proxy
     * carries the request.
     */
    private final HttpUrl base;
    /**
     * Proxy used when perform starts; changing it through setProxy drops the current socket.
     */
    private HttpUrl proxyDefault;
    private IContext context;
    /**
     * Reused for every status line and header block; first must be called before hasNext so it
     * reads from the current input stream.
     */
    private final HeaderReader headerReader;

    // socket connection state
    private int /* for next use */serverHTTPVersion = HTTP_UNKOWN;
    /**
     * The one socket of this requester; null while no connection is open, and replaced by the TLS
     * socket after an upgrade.
     */
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Kept so closeConnection can close the raw stream as well as the buffered wrapper held in
     * output.
     */
    private OutputStream socketOutput; // if not same as output
    /**
     * Set by checkConnection when it opens a socket and by closeConnection; perform reads it
     * before checkConnection runs, so there it tells whether the previous exchange left a socket
     * open.
     */
    private boolean isFreshConnection = true; // has not been used yet

    /**
     * 0 means no timeout has been set; checkConnection applies it to new sockets only when
     * positive, while setSoTimeout applies it to the current socket directly.
     */
    private int soTimeoutMS;

    /**
     * Budget in milliseconds for connect retries in doPerform.
     */
    private int connectTimeoutMS;

    /**
     * Asks for the socket to be closed before it carries the next request; honored in
     * checkConnection, responseClosed and release, and cleared by closeConnection.
     */
    private boolean closeOnNextUse;

    /**
     * Set when release is called while a streamed response is still open; responseClosed then
     * completes the release.
     */
    private boolean releasePending;

    /**
     * Response whose body the caller is still reading from the socket; it must be consumed before
     * the socket carries another request.
     */
    private IResponse danglingResponse;

    /**
     * Set by discard so finalize does not report the requester to the pool as destroyed.
     */
    private boolean discarded;

    /**
     * Time of the last successful checkConnection; 0 until then, which disables the idle check on
     * first use.
     */
    private long lastCheck; // timestamp of last connection check

    /**
     * Registers with the context at once; the matching endUse happens in setContext or finalize.
     */
    protected SlimRequester(SlimServerPool pool, IContext context) {
        this.id = getNextId();
        this.pool = pool;
        this.context = context;
        // base is fixed for the requester's life; only the proxy and the context can change.
        this.base = this.pool.getServer();
        this.proxyDefault = null;
        this.headerReader = new HeaderReader();
        this.connectTimeoutMS = CONNECT_TIMEOUT_DEFAULT;
        this.context.startUse(this); // action from outside
    }

    /**
     * The reference test skips the same object; the equals test drops the socket when the old
     * proxy was null or differs by value, so an open connection is not kept through a proxy that
     * is no longer configured. Example: null to proxy X closes the socket, while X to an equal
     * copy of X keeps it and just stores the copy.
     */
    protected synchronized void setProxy(HttpUrl proxy) {
        if (this.proxyDefault != proxy) {
            if (this.proxyDefault == null || !this.proxyDefault.equals(proxy)) {
                // proxy has changed, close existing connections
                try {
                    closeConnection();
                } catch (WcmException e) {
                    // A close failure is only logged; closeConnection has already cleared the
                    // fields, so the next request opens a new socket.
                    log.infoT("setProxy(218)", "closing connection - " + LoggingFormatter.extractCallstack(e));
                }
            }
            this.proxyDefault = proxy;
        }
    }

    public synchronized IResponse perform(IRequest request) throws WcmException {
        // Fresh per call, so retry counters from an earlier request do not carry over.
        RequestStatus rstat = new RequestStatus(this.proxyDefault);

        // A string body can be encoded again for a resend, but a stream body is used up by the
        // first send, so only requests without a body or with a string body may be repeated.
        boolean repeatable = !request.hasBody() || (request.getBody() != null);

        // if request is not repeatable: check we are authenticated, yes -trigger
        // an OPTION request
        if (!repeatable && isFreshConnection) {
            // Before streaming a body that cannot be resent, an OPTIONS request to the same URI
            // gives the context the chance to negotiate authentication, so the real request is
            // less likely to be rejected after its stream is used up; this happens only when the
            // previous exchange left no open socket.
            if (this.context.canTriggerAuthentication(this)) {
                HttpRequest dummy = new HttpRequest(request.getURI());
                dummy.setMethod("OPTIONS");
                // Sent as repeatable so a 401 or 407 on the OPTIONS can be retried with
                // credentials; its response is dropped.
                doPerform(dummy, rstat, true); // dummy response discarded
            }
        }

        // The loop repeats only after a 305 has installed a proxy; every other status returns on
        // the first pass.
        do {
            IResponse response = doPerform(request, rstat, repeatable);

            switch (response.getStatus()) {
                // /////////////////////////
                // repeat on USE_PROXY
                // /////////////////////////
                case 305:
                    if ((rstat.proxy == null) && repeatable) {
                        IUri location = getLocation(response, request);
                        if (location instanceof HttpUrl) {
                            rstat.proxy = (HttpUrl) location;
                            closeConnection();
                            break; // repeat request using proxy
                        }
                        // A Location that is missing, malformed or not an HTTP URL falls through
                        // to default, and the 305 itself is returned.
                        log.infoT("perform(278)", "location header not a HTTP URI: " + location);
                    }
                default:
                    // the socket of a retry through the 305 proxy must not carry later requests
                    if (rstat.proxy != this.proxyDefault) {
                        this.closeOnNextUse = true;
                    }
                    return response;
            }
        } while (true);
    }

    /**
	 * @return Returns the context.
	 */
    public synchronized IContext getContext() {
        return this.context;
    }

    protected synchronized void setContext(IContext context) {
        // The old context is told the requester leaves before the new one is told it starts,
        // keeping each startUse paired with an endUse.
        this.context.endUse(this);
        this.context = context;
        this.context.startUse(this);
    }

    public synchronized void release() {
        // While the caller still reads a streamed body the requester must not go back to the pool;
        // releasePending makes responseClosed call release again once the stream is done.
        if (this.danglingResponse == null) {
            if (this.closeOnNextUse) {
                // close goes through closeConnection, which also clears closeOnNextUse.
                close();
            }
            this.releasePending = false;
            if (log.beInfo()) {
                log.infoT("release(320)", "" + this + " releasing requester to pool");
            }
            // Handed back to the pool with any open socket kept for reuse.
            this.pool.reuse(this);
        } else {
            if (log.beInfo()) {
                log.infoT("release(327)", "" + this + " pending release, waiting for response close, pool is " + this.pool);
            }
            this.releasePending = true;
        }
    }

    public synchronized void responseClosed() {
        // Ignored when nothing is dangling, so repeated calls have no effect.
        if (this.danglingResponse != null) {
            this.danglingResponse = null;
            if (this.closeOnNextUse) {
                try {
                    if (log.beDebug()) {
                        log.debugT("responseClosed(341)", "" + this + " closing connection before next use");
                    }
                    // A delayed close recorded by doPerform, after the server asked to close or a
                    // read failed, takes effect now that the body is consumed.
                    closeConnection();
                } catch (WcmException ex) {
                    log.warningT("responseClosed(346)", "" + this + " closing connection" + " - " + LoggingFormatter.extractCallstack(ex));
                }
                this.closeOnNextUse = false;
            }

            if (this.releasePending) {
                if (log.beDebug()) {
                    log.debugT("responseClosed(353)", "" + this + " response closed, releasing requester");
                }
                // Reentrant call on the same monitor; with danglingResponse now null, release
                // returns the requester to the pool.
                release();
            } else {
                if (log.beDebug()) {
                    log.debugT("responseClosed(359)", "" + this + " response closed, no release pending");
                }
            }
        }
    }

    /**
     * Only drops the socket; the requester stays usable and checkConnection opens a new connection
     * on the next request.
     */
    public synchronized void close() {
        if (log.beInfo()) {
            log.infoT("close(367)", "" + this + " shutting down requester to " + this.base);
        }
        try {
            closeConnection();
        } catch (WcmException ex) {
            log.infoT("close(374)", "while closing connection - " + LoggingFormatter.extractCallstack(ex));
        }
    }

    public synchronized int getSoTimeout() {
        return this.soTimeoutMS;
    }

    /**
     * A nonzero timeout also becomes the connect retry budget in doPerform, while 0, which a
     * Socket treats as no read timeout, leaves that budget unchanged. Example: 5000 sets both to
     * 5000 ms; a later 0 keeps connectTimeoutMS at 5000.
     */
    public synchronized void setSoTimeout(int ms) {
        if (ms != 0) {
            if (ms < 0) {
                throw new IllegalArgumentException("timeout cannot be < 0");
            }
            this.connectTimeoutMS = ms;
        }

        this.soTimeoutMS = ms;

        // Applied at once to an open socket; new sockets get it in checkConnection.
        if (this.socket != null) {
            try {
                this.socket.setSoTimeout(soTimeoutMS);
            } catch (SocketException e) {
                if (log.beDebug()) {
                    log.debugT(e.getMessage());
                }
            }
        }

        if (log.beDebug()) {
            log.debugT("setSoTimeout(402)", "timeout for socket operations set to: " + this.soTimeoutMS);
        }

    }

    /**
     * Not synchronized itself; close takes the monitor.
     */
    public void discard() {
        if (log.beInfo()) {
            log.infoT("discard(408)", "discarding requester " + this);
        }
        close();
        this.discarded = true;
    }

    /**
	 * ends the use of the context and notifies the pool if not discarded
	 */
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            log.debugT(e.getMessage());
        }
        // Balances the constructor's startUse and, unless discard was called, calls
        // requesterDestroyed on the pool.
        this.context.endUse(this);
        if (!this.discarded) {
            this.pool.requesterDestroyed();
        }
    }

    public String toString() {
        return "SlimRequester[" + this.id + ", " + this.base + "]";
    }

    /**
     * Thrown from send when a request with Expect: 100-continue gets a final status before its
     * body is sent; doPerform takes the carried status and headers as the response without sending
     * the body.
     */
    private static class ExpectationFailedException extends WcmException {

        public final HttpUrl url;

        public final HttpStatus status;

        public final Headers headers;

        public ExpectationFailedException(HttpUrl url, HttpStatus status, Headers headers) {

            this.url = url;
            this.status = status;
            this.headers = headers;
        }

    }

    /**
     * Runs the attempt loop for one request: open or reuse the socket, send, read the status and
     * headers, and decide whether to accept them or retry with credentials. state records the
     * phase reached, 0 opening, 1 sending, 2 reading, 3 deciding, so an IOException is handled
     * according to where it happened; once a reply is accepted createResponse builds the result,
     * and the socket is closed now or marked to close after the caller's stream is done.
     */
    private IResponse doPerform(IRequest request, RequestStatus rstat, boolean repeatable) throws WcmException {

        try {
            // A new request cancels any pending release left from before.
            this.releasePending = false;

            boolean acceptResponse = false;

            // Filled by readResponse and reused across attempts; an ExpectationFailedException
            // replaces both.
            HttpStatus status = new HttpStatus();
            Headers headers = new Headers();

            long duration = 0;
            // duration holds the start time first and the elapsed time after the loop; it is only
            // measured when info logging is on.
            if (log.beInfo()) {
                duration = System.currentTimeMillis();
            }

            while (!acceptResponse) {
                int state = 0;
                // Start time of this attempt, used to judge how long a failed connect took.
                long start = System.currentTimeMillis();

                try {
                    checkConnection(request, rstat); // opens connection

                    // on failure
                    // retry

                    state = 1;
                    HttpUrl url = send(request, rstat); // url is request uri
                    // Counted only after send returns, so a send that throws does not use up a
                    // try.
                    rstat.tries++;

                    // on failure: closeConnection();
                    // retry

                    state = 2;
                    // Half-closes the socket when the body length is unknown and the connection
                    // will close, which marks the end of the body for the server.
                    checkEarlyClose(rstat);

                    // on failure
                    // if read response fails, client may not have received it
                    readResponse(url, status, headers, rstat, true);
                    // headers are set, status may have been read

                    state = 3;
                    // Example: a 401 on a repeatable request with credentials available is not
                    // accepted, so the body is drained and the loop resends with the credentials
                    // the context set up; once tries reaches MAX_TRIES the last response is
                    // accepted whatever its status.
                    acceptResponse = (rstat.tries >= MAX_TRIES) || !shouldRetryRequest(status, headers, repeatable);

                    if (!acceptResponse) {
                        // consume stream and close connection if needed
                        try {
                            // Drains the rejected response so the next send starts on a clean
                            // stream; if that fails the socket is dropped and the next attempt
                            // reconnects.
                            cleanUpConnection(request, status, headers, rstat);
                        } catch (Exception e) {
                            closeConnection();
                        }
                        // force reopen with authentication
                    }
                } catch (ExpectationFailedException ex) {
                    // The final status received instead of 100 Continue becomes the response.
                    status = ex.status;
                    headers = ex.headers;
                    acceptResponse = true;
                } catch (InterruptedIOException ex) {
                    if (log.beInfo()) {
                        log.infoT("doPerform(471)", "" + this + " operation timed out" + " - " + LoggingFormatter.extractCallstack(ex));
                    }

                    // Timeouts are not retried; the outer catch wraps this exception.
                    throw ex;
                } catch (IOException ex) {
                    switch (state) {
                        case 0: // while opening
                            if (log.beInfo()) {
                                log.infoT("doPerform(481)", "" + this + " while opening connection" + " - " + LoggingFormatter.extractCallstack(ex));
                            }
                            // A half-opened socket is discarded before trying again.
                            closeConnection();
                            // this throws an exception, if to qucikly, or too often failed
                            rstat.connectFailures++;

                            long timeSpent = System.currentTimeMillis() - start;
                            // Gives up on the fourth failure, or at once when a single attempt
                            // alone outlasted connectTimeoutMS. Example: with the default 10000
                            // ms, a connect that fails after 12 s is rethrown immediately.
                            if (+rstat.connectFailures >= CONNECT_FAILURES_MAX || timeSpent > this.connectTimeoutMS) {
                                throw ex;
                            }

                            // Back-off from the second failure on: the time the failed attempt
                            // took times the failure count, capped at connectTimeoutMS. Example:
                            // attempts that fail after 300 ms wait 600 ms after the second failure
                            // and 900 ms after the third.
                            if (rstat.connectFailures > 1) {
                                long waiting = timeSpent * rstat.connectFailures;
                                if (waiting > this.connectTimeoutMS) {
                                    waiting = this.connectTimeoutMS;
                                }
                                if (log.beInfo()) {
                                    log.infoT("doPerform(500)", "" + this + " retrying connect in " + waiting + " ms");
                                }
                                // An interrupt only ends the wait early; the retry still follows.
                                try {
                                    Thread.sleep(waiting);
                                } catch (InterruptedException e) {
                                }
                            }
                            break;

                        case 1: // in send
                            if (log.beInfo()) {
                                log.infoT("doPerform(517)", "" + this + "while sending request" + " - " + LoggingFormatter.extractCallstack(ex));
                            }
                            // Part of the request may already have been written, so the socket
                            // cannot be reused.
                            closeConnection();

                            rstat.IOErrors++;

                            // A stream body was consumed by the failed send and cannot be sent
                            // again.
                            if ((rstat.IOErrors >= MAX_TRIES) || !repeatable) {
                                throw ex;
                            }
                            break;

                        case 2: // reading response
                            log.infoT("doPerform(528)", "" + this + "while reading response" + " - " + LoggingFormatter.extractCallstack(ex));
                            acceptResponse = false; // retry again
                            rstat.IOErrors++;

                            // The server may have processed the request, so it is resent only when
                            // it is repeatable and its method is listed in SAFE_METHODS; otherwise
                            // the socket is marked for a delayed close and the error propagates.
                            if ((rstat.IOErrors >= MAX_TRIES) || !repeatable || !isSafeMethod(request.getMethod())) {
                                this.closeOnNextUse = true; // delayed close
                                throw ex;
                            }
                            // consume stream and close connection if needed
                            try {
                                // Since IOErrors is now nonzero, cleanUpConnection closes the
                                // connection instead of draining it.
                                cleanUpConnection(request, status, headers, rstat);
                            } catch (Exception e) {
                                closeConnection();
                            }
                            break;

                        default:
                            // Failures after the response was judged are not retried.
                            throw ex;
                    } // switch
                }
            } // while !accept

            // acceptResponse
            // ***************

            IResponse response = createResponse(request, status, headers, rstat, false);

            // Passes the accepted response to the context before the caller gets it;
            // createResponse above has already set clientWillRead and possibly willClose.
            this.context.responseCredentials(this, response);
            // Kept only when the caller reads the body from the socket; checkConnection drains it
            // before the socket is used again.
            this.danglingResponse = (rstat.clientWillRead) ? response : null;

            // close if
            // if server asks for it
            // and client will not read response
            if (rstat.willClose) {
                // Closing now would cut off the body the caller is about to read, so the close
                // waits for responseClosed or the next checkConnection.
                if (rstat.clientWillRead) {
                    if (log.beInfo()) {
                        log.infoT("doPerform(569)", "" + this + " remembering to close connection on next use");
                    }
                    this.closeOnNextUse = true;
                } else {
                    closeConnection();
                }
            }
            if (log.beInfo()) {
                duration = System.currentTimeMillis() - duration;
                log.infoT("doPerform(580)", "" + this + " request took " + duration + " ms");
            }
            return response;
        } catch (Exception ex) {
            log.infoT("doPerform(585)", "" + this + " sending request" + " - " + LoggingFormatter.extractCallstack(ex));
            throw new WcmException("sending request to: " + this.base + " request uri: " + request.getURI() + " " + ex.getMessage(), ex, false);
        }
    }

    /**
	 * Returns the version to use for the request line
	 */
    private int getClientHTTPVersion(RequestStatus rstat) {
        // serverHTTPVersion is learned from the last parsed status line and kept across
        // reconnects, since closeConnection does not reset it. Behind a proxy an unknown version
        // yields HTTP/1.0 in the request line, directly it yields HTTP/1.1, and once known the
        // server's version is used.
        switch (this.serverHTTPVersion) {
            case HTTP_UNKOWN:
                return (rstat.talkingToProxy) ? HTTP_10 : HTTP_11; // HTTP 1.0 Proxies only understand Proxy-Connection
            case HTTP_10:
                return HTTP_10; // server is known to be HTTP/1.0
            case HTTP_11:
                return HTTP_11; // server is known to be HTTP/1.1
            default:
                return HTTP_11;
        }
    }

    /**
	 * Sets the version detected in connection
	 * 
	 * @param status
	 *            the status line read from the server
	 */
    private void detectProtocolUsed(HttpStatus status) {

        // Example: HTTP/1.0 and HTTP/0.9 map to HTTP_10, HTTP/1.1 to HTTP_11, and any other
        // protocol string is also treated as HTTP_11.
        String protocol = status.getProtocol();

        if (HTTP11_ID.equalsIgnoreCase(protocol)) {
            this.serverHTTPVersion = HTTP_11;
        } else if (HTTP10_ID.equalsIgnoreCase(protocol) || protocol.startsWith(HTTP0x_ID)) {
            this.serverHTTPVersion = HTTP_10;
        } else {
            this.serverHTTPVersion = HTTP_11;
        }
    }

    /**
	 * @param sb
	 * @param rstat
	 */
    private void appendConnectionHeaders(StringBuffer sb, RequestStatus rstat, Set seenHeaders) {
        // Writes connection-management headers for the server version and records their names in
        // seenHeaders so applyHeaders skips the client's copies. Unknown version: Connection:
        // close when willClose, otherwise keep-alive (as Proxy-Connection towards a proxy) plus
        // Keep-Alive: 30. HTTP/1.0: nothing when closing, since closing is the default there.
        // HTTP/1.1: Connection: close only when closing, and always TE: gzip, deflate, the codings
        // createResponse can decode.
        switch (this.serverHTTPVersion) {
            case HTTP_UNKOWN:
                // version of server is not yet known!
                if (rstat.willClose) {
                    sb.append("Connection: close").append(NEWLINE);
                    seenHeaders.add("connection");
                } else {
                    if (rstat.talkingToProxy) {
                        sb.append("Proxy-Connection: keep-alive").append(NEWLINE);
                        seenHeaders.add("proxy-connection");
                    } else {
                        sb.append("Connection: keep-alive").append(NEWLINE);
                        seenHeaders.add("connection");
                    }
                    sb.append("Keep-Alive: 30").append(NEWLINE);
                }
                break;
            case HTTP_10:
                // connection is known to be HTTP/1.0.
                if (!rstat.willClose) {
                    if (rstat.talkingToProxy) {
                        sb.append("Proxy-Connection: keep-alive").append(NEWLINE);
                        seenHeaders.add("proxy-connection");
                    } else {
                        sb.append("Connection: keep-alive").append(NEWLINE);
                        seenHeaders.add("connection");
                    }
                    sb.append("Keep-Alive: 30").append(NEWLINE);
                }
                break;
            case HTTP_11:
                // Connection: keep-alive is default!
                if (rstat.willClose) {
                    sb.append("Connection: close").append(NEWLINE);
                    seenHeaders.add("connection");
                }
                sb.append("TE: gzip, deflate").append(NEWLINE);
                break;
        }
    }

    /**
	 * @param request
	 * @return
	 */
    private boolean needToCloseConnectionFor(IRequest request) {
        // For an unknown or HTTP/1.0 server a stream body without Content-Length cannot be
        // chunked, so the connection must close and checkEarlyClose marks the end of the body by
        // shutting down output. Example: a PUT with a stream body and no Content-Length returns
        // true for an unknown server, and false for an HTTP/1.1 server, where send chunks the
        // body.
        switch (this.serverHTTPVersion) {
            case HTTP_UNKOWN:
                // body streams dangerous in this case
                return request.hasBody() && request.getBody() == null && request.getHeader("Content-Length") == null;

            case HTTP_10:
                // body streams dangerous in this case
                return request.hasBody() && request.getBody() == null && request.getHeader("Content-Length") == null;

            case HTTP_11:
                // HTTP/1.1. does chunked transfer, no problem
                return false;
        }
        return false;
    }

    /**
     * Decides from the response headers whether the connection closes; an earlier willClose is
     * kept. Both callers run detectProtocolUsed first, so the version is known here. HTTP/1.0
     * keeps the connection only if Connection, or Proxy-Connection when talking to a proxy,
     * contains keep-alive; HTTP/1.1 closes only when Connection contains close. Example: HTTP/1.1
     * without a Connection header returns false, HTTP/1.0 without one returns true.
     */
    private boolean needToCloseConnectionFor(Headers headers, RequestStatus rstat) {

        if (rstat.willClose) {
            return true;
        }
        String tmp = headers.get("Connection");

        switch (this.serverHTTPVersion) {
            case HTTP_10:
                if (rstat.talkingToProxy) {
                    tmp = headers.get("Proxy-Connection");
                }
                // Substring test, so a value such as Keep-Alive, Upgrade also keeps the
                // connection.
                return tmp == null || tmp.toLowerCase(Locale.ENGLISH).indexOf("keep-alive") < 0;

            case HTTP_11:
                if ((tmp != null) && (tmp.toLowerCase(Locale.ENGLISH).indexOf("close") >= 0)) {

                    if (log.beInfo()) {
                        log.infoT("needToCloseConnectionFor(752)", "" + this + " remote server asks for closing connection");
                    }
                    return true;
                }
                break;

            default:
                // should not happen
                log.debugT("needToCloseConnectionFor(766)", "unknown http protocol versionm, should not happen");
                return true;
        }
        return false;
    }

    /**
	 * @param request
	 * @param status
	 * @throws IOException
	 * @throws WcmException
	 */
    private void cleanUpConnection(IRequest request, HttpStatus status, Headers headers, RequestStatus rstat) throws IOException, WcmException {
        // Disposes of a response that will not be returned, so the next request can reuse the
        // socket.
        IResponse intermediate = null;
        // Only a connection expected to stay open and free of I/O errors is worth draining;
        // createResponse with ignoreClient set skips or closes the body itself.
        if (!rstat.willClose && rstat.IOErrors == 0) {
            intermediate = createResponse(request, status, headers, rstat, true);
        }
        // Evaluated after createResponse, which may have set willClose when the body end is
        // unknown; then the socket is closed instead.
        if (!rstat.willClose && rstat.IOErrors <= 0) {
            InputStream is;
            if (intermediate != null && (is = intermediate.getStream()) != null) {
                readEmpty(is);
                is.close();
            }
        } else {
            closeConnection();
        }
    }

    /**
	 * @return the uri of the location header, or null
	 */
    private IUri getLocation(IResponse response, IRequest request) {
        // An absolute Location is returned as parsed, a relative one is resolved against the URL
        // the request went to. Parse or resolve failures are logged and yield null, as does a
        // missing header.
        String location = response.getHeader("Location");
        IUriReference ref;
        if (location != null) {
            try {
                ref = UriFactory.parseUriReference(location);
                if (ref.isAbsolute()) {
                    return ref.getUri();
                }
                HttpUrl base = getRequestUrl(request);
                return base.resolve(ref);
            } catch (Exception ex) {
                log.infoT("getLocation(817)", "malformed uri in location header: " + location + " - " + LoggingFormatter.extractCallstack(ex));
            }
        }
        return null; // there is none
    }

    /**
	 * @param request
	 * @return
	 */
    private HttpUrl getRequestUrl(IRequest request) {
        // create uri
        HttpUrl url;
        // A parsed reference on the request takes precedence; otherwise the raw URI string is
        // appended to the base path as it stands, so it must already be escaped.
        IUriReference ref = request.getReference();
        if (ref != null) {
            // relative Uri
            url = (HttpUrl) this.base.resolve(ref);
        } else {
            // string, may be escaped encoding!
            url = (HttpUrl) this.base.appendPath(request.getURI());
        }
        return url;
    }

    /**
	 * @param request
	 * @param rstat
	 * @return
	 */
    private HttpUrl appendRequestLine(StringBuffer sb, IRequest request, RequestStatus rstat) {
        sb.setLength(0);
        HttpUrl url = getRequestUrl(request);

        if (rstat.talkingToProxy) {
            sb.append(url);
        } else {
            String entity = url.getPath();
            sb.append(entity);
            if (url.getQuery() != null) {
                sb.append('?').append(url.getQuery());
            }
        }
        String requestUri = sb.toString();
        sb.setLength(0);
        sb.append(request.getMethod()).append(' ');
        sb.append(requestUri).append(' ');

        switch (getClientHTTPVersion(rstat)) {
            case HTTP_10:
                sb.append(HTTP10_ID);
                break;
            case HTTP_11:
                sb.append(HTTP11_ID);
                break;
            default:
                sb.append(HTTP11_ID);
        }
        sb.append(NEWLINE);
        return url;
    }

    /**
	 * Sends request line, headers and body.
	 * 
	 * @return the request url
	 */
    private HttpUrl send(IRequest request, RequestStatus rstat) throws IOException, WcmException {
        // preps
        // ******

        StringBuffer sb = new StringBuffer();
        // Header order is request line, Host, connection headers, Cookie, client headers, body
        // length header, blank line, then the body; applyCredentials is called with the request
        // path before the client headers are copied.
        HttpUrl requestURI = appendRequestLine(sb, request, rstat);

        long contentLength = -1;
        Set seenHeaders = new HashSet();

        // request line
        // ************

        // send HOST
        String host = base.getAuthority(); // includes port
        // The authority of base is used even when a proxy carries the request; recording host in
        // seenHeaders drops any client Host header.
        sb.append("Host").append(": ").append(host).append(NEWLINE);
        seenHeaders.add("host");

        // cookies and authentication 
        // ****************************

        if (this.context.applyCredentials(this, requestURI.getPath(), request) && log.beInfo()) {
            // The log text is built only when credentials were applied and info logging is on; the
            // applyCredentials call happens in any case.
            StringBuffer sb2 = new StringBuffer(128);
            sb2.append(this).append(" using authentication: ");

            UserInfo ui = this.context.getUserInfo();
            if (!UserInfo.ANONYMOUS.equals(ui)) {
                sb2.append(" server(").append(ui).append(")");
            }
            if (rstat.talkingToProxy) {
                ui = this.context.getProxyUserInfo();
                if (!UserInfo.ANONYMOUS.equals(ui)) {
                    sb2.append(" proxy(").append(ui).append(")");
                }
            }
            log.infoT("send(911)", sb2.toString());
        }

        // version dependent connection
        // ****************************

        appendConnectionHeaders(sb, rstat, seenHeaders);

        String name = "Cookie";
        String cookies = context.getCookieHeaderValue(requestURI);

        if (cookies != null) {
            sb.append(name).append(": ").append(cookies).append(NEWLINE);
        }

        // body 
        // ******

        contentLength = applyHeaders(request, seenHeaders, sb);
        // applyHeaders returned the client's Content-Length without writing it; below, exactly one
        // Content-Length is written for string bodies, known-length streams, file-buffered streams
        // and non-GET requests without a body.
        byte[] body = null; // use byte[] to minimize conversions
        boolean chunked = false;
        File tmpFile = null;
        InputStream bodyStream = request.getBodyStream();

        try {
            // body with content
            if (request.hasBody()) {
                // A string body is encoded with the charset from the request's Content-Type, else
                // UTF-8, and its byte count overrides any client Content-Length. Example: a
                // three-character body whose last character lies outside ASCII becomes 4 UTF-8
                // bytes and Content-Length: 4.
                String tmp = request.getBody();

                if (tmp != null) {
                    String encoding = getEncoding(request);

                    // body from string
                    if (encoding != null) {
                        body = tmp.getBytes(encoding);
                    } else {
                        try {
                            // Only this UTF-8 path falls back to the platform charset; an
                            // unsupported charset named in Content-Type makes getBytes throw out
                            // of send.
                            body = tmp.getBytes(DEFAULT_ENCODING);
                        } catch (UnsupportedEncodingException e) // fallback
                        {
                            log.warningT("send(961)", "encoding not supported by runtime, continuing with default encoding - " + LoggingFormatter.extractCallstack(e));
                            body = tmp.getBytes();
                        }
                    }
                    contentLength = body.length;
                    sb.append("Content-Length").append(": ").append(contentLength).append(NEWLINE);
                } else {
                    // body from stream
                    if (contentLength >= 0) {
                        sb.append("Content-Length").append(": ").append(contentLength).append(NEWLINE);
                    } else {
                        // A stream of unknown length is chunked for an HTTP/1.1 server; for an
                        // unknown or HTTP/1.0 server it is buffered to a temporary file over TLS
                        // or through a proxy so a Content-Length can be sent, and otherwise sent
                        // unframed, its end marked by checkEarlyClose shutting down output.
                        switch (this.serverHTTPVersion) {
                            case HTTP_11:
                                sb.append("Transfer-Encoding").append(": ").append("chunked").append(NEWLINE);
                                chunked = true;
                                break;

                            default:

                                if (rstat.isSSL || rstat.talkingToProxy) {
                                    // buffer the body in a temporary file to learn its length
                                    tmpFile = File.createTempFile("slim", "data");
                                    FileOutputStream out = new FileOutputStream(tmpFile);
                                    try {
                                        byte[] buffer = new byte[COPY_BUFFER_SIZE];
                                        copy(out, bodyStream, buffer);
                                    } finally {
                                        out.close();
                                    }
                                    // The original stream has been read to its end; the file
                                    // stream replaces it and is closed, and the file deleted, in
                                    // the finally block.
                                    bodyStream = new FileInputStream(tmpFile);
                                    contentLength = tmpFile.length();
                                    sb.append("Content-Length").append(": ").append(contentLength).append(NEWLINE);
                                } else if (log.beInfo()) {
                                    log.infoT("send(1000)", "" + this + "send body to HTTP/1.0 without content-length");
                                }
                        } // switch
                    } // length < 0
                } // in stream
            } // hasBody
            else {
                // body is empty
                contentLength = 0;
                // Other methods get an explicit zero length so the server does not wait for a
                // body; GET goes without the header.
                if (!"GET".equals(request.getMethod())) {
                    sb.append("Content-Length").append(": 0").append(NEWLINE);
                }
            }

            // we now know if response has definedLength
            rstat.definedLength = (contentLength >= 0);

            // send HEADER
            // ******
            sb.append(NEWLINE);

            // we got everything together
            String header = sb.toString();
            // Headers are written as ISO-8859-1 bytes; characters that charset cannot represent
            // are replaced by getBytes.
            this.output.write(header.getBytes("ISO-8859-1"));

            // log
            if (log.beInfo()) {
                if (log.beDebug()) {
                    log.debugT("send(1031)", "" + this + " Request: \n" + header);
                } else {
                    log.infoT("send(1034)", "" + this + " Request: " + request.getMethod() + " " + requestURI);
                }
            }

            // body
            // ****
            if (request.hasBody()) {
                // check expect: continue
                if (seenHeaders.contains("expect")) {
                    // seenHeaders holds expect only when the client supplied an Expect header.
                    // With 100-continue the headers are flushed and one status is read without
                    // skipping 1xx: a 100 lets the body follow, while a final status of 200 or
                    // more ends the send and becomes the response through
                    // ExpectationFailedException. The read blocks until the server answers or the
                    // socket timeout fires.
                    String value = request.getHeader("Expect");
                    if (value != null && value.indexOf("100-continue") >= 0) {
                        // has expect continue
                        // flush and see if there is something to read

                        this.output.flush();
                        HttpStatus status = new HttpStatus();
                        Headers headers = new Headers();
                        readResponse(requestURI, status, headers, rstat, false);
                        if (status.getCode() >= 200) {
                            throw new ExpectationFailedException(requestURI, status, headers);
                        }
                    }
                }

                // Stream bodies, chunked or not, are copied from bodyStream; a string body is
                // already encoded in body.
                if (chunked || (body == null)) {
                    long written = 0;
                    try {
                        byte[] buffer = new byte[COPY_BUFFER_SIZE];
                        if (!chunked) {
                            // copy stops early once the connection fields are cleared, and the
                            // returned count is what the length check below compares.
                            written = copy(this.output, bodyStream, buffer);
                        } else {
                            written = copyChunked(this.output, bodyStream, buffer);
                        }
                    } catch (IOException ex) {
                        // A partly written body leaves the connection unusable, so it is dropped
                        // before the error reaches doPerform's send handling.
                        try {
                            closeConnection();
                        } catch (WcmException ex2) {
                            if (log.beDebug()) {
                                log.debugT(ex2.getMessage());
                            }
                        }
                        throw ex;
                    }
                    // Example: a client Content-Length of 100 with a stream yielding 90 bytes
                    // closes the socket and fails, since the server would wait for the missing 10
                    // bytes. For chunked bodies contentLength is -1 and the check is skipped.
                    if ((contentLength >= 0) && (contentLength != written)) {
                        closeConnection();
                        throw new IOException("set ContentLength and stream length differ. Expected " + contentLength + ", but got " + written + " bytes from stream");
                    }
                } else {
                    if (log.beDebug()) {
                        log.debugT("send(1043)", "" + this + "request body: " + request.getBody());
                    }
                    this.output.write(body);
                }
            }
            // Pushes the buffered headers and body to the socket.
            if (this.output != null) {
                this.output.flush();
            }
        } finally {
            // The temporary file exists only for buffered bodies; it is removed even when sending
            // failed.
            if (tmpFile != null) {
                try {
                    bodyStream.close();
                } catch (IOException e) {
                    if (log.beDebug()) {
                        log.debugT(e.getMessage());
                    }
                }
                tmpFile.delete();
            }
        }
        return requestURI;
    }

    /**
	 * Copies all data from input to output while the connection output is open.
	 * 
	 * @param output
	 *            the OutputStream to copy data to.
	 * @param input
	 *            the InputStream to copy data from.
	 */
    private long copy(OutputStream output, InputStream input, byte[] buffer) throws IOException {
        // The loop checks the connection field this.output rather than the target stream, so
        // copying ends once the connection has been closed; the return value is the number of
        // bytes actually written.
        long written = 0;
        int len;
        while ((len = input.read(buffer)) != -1 && this.output != null) {
            output.write(buffer, 0, len);
            written += len;
        }
        return written;
    }

    /**
	 * Copies all data from input to output encoded as chunks.
	 * 
	 * @param output
	 *            the OutputStream to copy data to.
	 * @param input
	 *            the InputStream to copy data from.
	 */
    private long copyChunked(OutputStream output, InputStream input, byte[] buffer) throws IOException {
        // Each read becomes one chunk: size in hex, CRLF, the data, CRLF. Example: a 4096-byte
        // read is sent as 1000 CRLF, the bytes, CRLF. After EOF the last chunk 0 CRLF and an empty
        // trailer CRLF follow. The returned count excludes the framing.
        long written = 0;
        int len;
        while ((len = input.read(buffer)) != -1) {
            if (log.beDebug()) {
                log.debugT("copyChunked(1140)", "" + this + "writing chunk length: " + len);
            }
            output.write(Integer.toHexString(len).getBytes());
            output.write(NEWLINE_BYTES);
            output.write(buffer, 0, len);
            output.write(NEWLINE_BYTES);
            written += len;
        }
        if (log.beDebug()) {
            log.debugT("copyChunked(1150)", "" + this + "writing end chunk");
        }
        output.write(ZERO_BYTES);
        output.write(NEWLINE_BYTES);
        return written;
    }

    /**
	 * Reads the http headers from the server into the Headers object. Continuation lines are appended to the previous header.
	 * 
	 * @throws IOException
	 *             if an I/0 error occurs
	 * @param headers
	 *            the Headers object to fill.
	 * @param sb
	 *            an optional StringBuffer for logging. Will be augmented with the header contents.
	 */
    private void readHeaders(Headers headers, StringBuffer sb) throws IOException {
        // One header is held back in name and value until the next header line or the end shows it
        // has no continuation, then added. HeaderReader returns null at the blank line and never
        // an empty string, so charAt(0) always has a character to test. Example: X-A: one followed
        // by the line " two" yields X-A with value onetwo, since the trimmed continuation is
        // appended without a separator. Lines with no colon that do not continue a header are
        // dropped.
        String name = null;
        String value = null;
        int index;
        String line;

        headers.clear();

        while (headerReader.hasNext()) {
            line = headerReader.next();
            // see section 3 of RFC 2616
            if ((index = line.indexOf(':')) >= 0) {
                // Adds the previous header before starting the new one, keeping the server's
                // order.
                if (name != null) {
                    headers.add(name, value);
                }
                name = line.substring(0, index).trim();
                value = line.substring(index + 1).trim(); // keep order!!!
                if (sb != null) {
                    sb.append(line).append('\n');
                }
            } else if (name != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // header field continues, append to previous
                value = value + line.trim();
            } else {
                if (sb != null) {
                    sb.append("illegal header: ").append(line).append('\n');
                }
                // if ignored continue
            }
        }
        if (name != null) {
            headers.add(name, value);
        }
    }

    /**
	 * Reads responses from the server incl. headers and stores their values into the HttpStatus and the Headers object.
	 * 
	 * @throws IOException
	 *             if an I/0 error occurs
	 * @param url
	 *            the HttpUrl the response is expected from.
	 * @param status
	 *            the HttpStatus to place the data into
	 * @param responseHeaders
	 *            the Headers object to place field value pairs from response to.
	 * @param skip100s
	 *            whether informational (1xx) responses are skipped.
	 */
    private void readResponse(HttpUrl url, HttpStatus status, Headers responseHeaders, RequestStatus rstat, boolean skip100s) throws IOException {
        // Reads a status line and headers, looping past informational responses when skip100s is
        // set. Example: HTTP/1.1 100 Continue with its header block, then HTTP/1.1 200 OK: the
        // first pass parses the 100 and reads its blank header block, the second ends with status
        // 200. willClose and cookies are taken from the final header block only.
        StringBuffer sb = null;

        do {
            // first blocks until a non-empty line arrives, skipping blank lines left over from a
            // previous message.
            String line = headerReader.first(this.input);
            try {
                // A malformed status line becomes an IOException, so doPerform handles it like any
                // other read failure.
                status.parse(line);
            } catch (WcmException e) {
                throw new IOException(e.getMessage());
            }

            if (log.beDebug()) {
                sb = new StringBuffer();
                sb.append(this).append(" response: \n");
                sb.append(line).append('\n');
            } else if (log.beInfo()) {
                log.infoT("readResponse(1216)", "" + this + " Response: " + line);
            }

            // Every status line updates the server version, so the first response already decides
            // framing for later requests.
            detectProtocolUsed(status);

            // get the headers
            readHeaders(responseHeaders, sb);
        } while (skip100s && status.getCode() >= 100 && status.getCode() < 200);

        // sb is recreated on each pass while debug logging is on, so only the last response's text
        // is logged.
        if (log.beDebug()) {
            log.debugT("readResponse(1227)", sb.toString());
        }

        rstat.willClose = this.needToCloseConnectionFor(responseHeaders, rstat);
        extractCookies(url, responseHeaders, rstat);
    }

    /**
	 * 
	 * @throws WcmException
	 * @throws IOException
	 */
    private IResponse createResponse(IRequest request, HttpStatus status, Headers headers, RequestStatus rstat, boolean ignoreClient) throws WcmException,
        IOException {
        // setup response and stream
        SlimResponse response = new SlimResponse(status, headers);

        // determine content-type
        String type = response.getContentType();
        // createResponse chooses the body framing per RFC 2616 section 4.4, then hands the body to
        // the caller as a stream, parses it as an XML document, or discards it so the socket can
        // carry the next message. With ignoreClient set, neither the stream nor the document
        // branch is taken. It may set rstat.willClose when the body end is only known from the
        // connection closing, and sets rstat.clientWillRead when the caller receives the socket
        // stream.
        String tencoding = headers.get("Transfer-Encoding");

        // based on HTTP/1.1 RFC 2616 section 4.4
        // (depending on length header or message length info)
        long resultLen = response.getContentLength();

        boolean isHEADRequest = request.getMethod().equalsIgnoreCase("HEAD");
        int statusCode = status.getCode();

        // HEAD responses and 204 and 304 carry no body whatever their headers say.
        if (!isHEADRequest && (statusCode != 204) && (statusCode != 304)) {
            // based on HTTP/1.1 RFC 2616 section 4.4
            // 2. If a Transfer-Encoding header is present
            if (resultLen == -1) {
                // No length given: a chunked body without type gets a default type, text/xml for
                // 207, so it is still processed; with neither type nor chunking the response is
                // taken to have no body.
                if (type == null) {
                    if (tencoding != null && tencoding.indexOf("chunked") >= 0) {
                        type = (status.getCode() == 207) ? "text/xml" : "application/octet-stream";
                    } else {
                        // http response without body
                        resultLen = 0;
                    }
                } else if (tencoding == null) {
                    // there is no transfer encoding and no content length
                    String connection = headers.get("Connection");

                    // Typed body with no length and no transfer coding on HTTP/1.1: no Connection
                    // header means the body runs until the server closes, so willClose is set; a
                    // Connection header without close means no body. With close, or on HTTP/1.0,
                    // resultLen stays -1 and the body ends at EOF.
                    switch (this.serverHTTPVersion) {
                        case HTTP_11:
                            if (connection == null) {
                                rstat.willClose = true;
                            } else if (connection.toLowerCase(Locale.ENGLISH).indexOf("close") < 0) {
                                resultLen = 0;
                            }
                            break;
                    }
                }
            }
        } else {
            resultLen = 0;
            // A HEAD response received directly with a status other than 200 or 401 makes the
            // connection close after it.
            if (isHEADRequest && !rstat.talkingToProxy) {
                switch (status.getCode()) {
                    case 200:
                    case 401:
                        break;
                    default:
                        rstat.willClose = true;
                        break;
                }
            }
        }

        // A body with a length but no type is read as application/octet-stream (RFC 2616 7.2.1).
        if (type == null && resultLen > 0) type = "application/octet-stream";
        rstat.clientWillRead = false;
        // Nothing to read: a caller that wants a stream gets an empty ClientInputStream with no
        // link to the requester, so no dangling response arises.
        if (resultLen == 0 && tencoding == null) {
            if (!isHEADRequest && status.getCode() != 204 && !ignoreClient && request.expectsResponseStream()) {
                // client gets an empty stream
                response.setStream(new ClientInputStream());
            }
        } else if (type != null) {

            // transfer encoding decoding
            // ***************************
            InputStream input = this.input;
            // input starts as the raw socket stream and is wrapped once per recognized transfer
            // coding.
            if (tencoding != null) {
                List encodings = new ArrayList(5);
                // Tokens are split on commas and spaces, and parameters after a semicolon are
                // dropped. Example: gzip, chunked gives [gzip, chunked]; decoding runs from the
                // last entry, so the stream becomes GZIPInputStream over ChunkedInputStream over
                // the socket.
                StringTokenizer tokens = new StringTokenizer(tencoding, ", ");
                while (tokens.hasMoreTokens()) {
                    String tenc = tokens.nextToken();
                    if (tenc.indexOf(';') > 0) {
                        tenc = tenc.substring(0, tenc.indexOf(';'));
                    }
                    encodings.add(tenc);
                }
                int i = encodings.size() - 1;

                // the last applied encoding is decoded first
                for (; i >= 0; i--) {
                    String tenc = (String) encodings.get(i);
                    // Once a coding is decoded the length no longer describes the decoded bytes,
                    // so resultLen becomes -1 and the decoding stream finds the end.
                    if ("chunked".equals(tenc)) {
                        input = new ChunkedInputStream(input);
                        resultLen = -1;
                    } else if ("gzip".equals(tenc)) {
                        input = new GZIPInputStream(input);
                        resultLen = -1;
                    } else if ("deflate".equals(tenc)) {
                        input = new InflaterInputStream(input);
                        resultLen = -1;
                    } else {
                        // An unknown coding is left in place and only logged.
                        log.warningT("createResponse(1370)", "unsupported transfer-encoding used by server: " + tenc);
                    }
                }
            }

            // transfer response to IResponse
            // *******************************

            if (!ignoreClient && request.expectsResponseStream()) {
                // the client reads the stream
                rstat.clientWillRead = true;
                // The caller reads the body directly from the socket; passing this links the
                // stream to the requester, and doPerform records the response as danglingResponse.
                response.setStream(new ClientInputStream(input, resultLen, this, rstat.isSSL));
            } else if (!ignoreClient && (request.expectsResponseDocument() || response.getStatus() == 207 || response.getStatus() >= 300)
                && (type.indexOf("text/xml") != -1 || type.indexOf("application/xml") != -1)) {
                // parse the xml response document

                InputStream is = null;

                is = new ClientInputStream(input, resultLen, null, rstat.isSSL);
                // An XML body is parsed when the caller asked for a document, for a 207, or for
                // any status of 300 or more, provided the type names text/xml or application/xml;
                // this stream has no requester link and is closed in finally after the parse.
                try {
                    response.setDocument(DomBuilder.parse(is, false));

                    if (log.beDebug()) {
                        log.debugT("createResponse(1393)",
                            "" + this + " response document: " + SimpleSerializer.toString(response.getDocument(), true));
                    }
                } catch (SAXException ex) {
                    log.debugT("createResponse(1397)", "" + this + " error building document" + " - " + LoggingFormatter.extractCallstack(ex));
                    throw new WcmException("cannot parse response document", ex, false);
                } finally {
                    is.close();
                }
            } else if (input != null) {
                // Discard branch: a known positive length is skipped on the raw socket, a decoded
                // stream is read out only in debug mode and then closed, and a raw stream of
                // unknown length cannot be skipped, so the connection is marked to close.
                if (resultLen > 0) {
                    // skip response
                    // **************

                    if (log.beInfo()) {
                        log.infoT("createResponse(1411)", "" + this + " skipping " + resultLen + " bytes on input");
                    }
                    if (!log.beDebug()) {
                        // Debug mode reads and logs the bytes instead of skipping them.
                        input.skip(resultLen);
                    } else {
                        // copy into dev-null
                        dumpAndSkip(input, resultLen);
                    }
                } else if (this.input != input) {
                    // close unknown size input streams
                    // ********************************
                    if (log.beDebug()) {
                        dumpAndSkip(input, -1);
                    }
                    input.close();
                } else {
                    // connection is closed later
                    if (log.beInfo()) {
                        log.infoT("createResponse(1435)", "" + this + " input pending, don't know how much, closing connection");
                    }
                    rstat.willClose = true;
                }
            }
        }
        return response;
    }

    /**
	 * @param request
	 * @param rstat
	 * @throws IOException
	 * @throws WcmException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
    private void checkConnection(IRequest request, RequestStatus rstat) throws IOException, WcmException, IllegalAccessException, InvocationTargetException {

        // Prepares the socket for the next request. It first settles what the last exchange left:
        // a requested close, an unread streamed body that is drained so the next status line is
        // read from the right place, or an idle period longer than the pool timeout. It then picks
        // the endpoint, the proxy when one is set, opens a socket if none is open, and tunnels or
        // wraps it in TLS when needed. Example: with a pool timeout of 30000 and a last check
        // 45000 ms ago the socket is closed and reopened.
        long now = System.currentTimeMillis();

        if (this.closeOnNextUse) {
            closeConnection();
        } else if (this.danglingResponse != null) {
            InputStream is = this.danglingResponse.getStream();
            if (is != null) {
                try {
                    // A draining failure leaves the stream position unknown, so the socket is
                    // dropped.
                    readEmpty(is);
                } catch (IOException ex) {
                    closeConnection();
                }
            }
            this.danglingResponse = null;
        } else if (this.lastCheck != 0 && now - this.lastCheck > this.pool.getTimeout()) {
            closeConnection();
        }

        String protocol = this.base.getScheme();
        String host = this.base.getHost();
        int port = this.base.getPort();
        boolean mayNeedUpgrade = false;

        rstat.needsTLSUpgrade = false;
        rstat.talkingToProxy = rstat.proxy != null;
        // The request alone decides the first willClose; readResponse later replaces it from the
        // response headers.
        rstat.willClose = needToCloseConnectionFor(request);
        if (rstat.proxy != null) {
            host = rstat.proxy.getHost();
            port = rstat.proxy.getPort();
            if (log.beDebug()) {
                log.debugT("checkConnection(1496)", "" + this + " using proxy " + host + ":" + port);
            }
            // An https server reached through a proxy starts as a plain connection to the proxy;
            // the TLS part follows after CONNECT.
            if (protocol.equals("https")) {
                mayNeedUpgrade = true;
                protocol = "http";
            }
        }

        try {
            // isSSL reflects the socket as opened; upgradeConnection sets it once TLS is in place.
            rstat.isSSL = "https".equals(protocol);
            
            if (this.socket == null) {
                if (log.beInfo()) {
                    log.infoT("checkConnection(1509)", "" + this + " new " + protocol + " connection to " + host + ":" + port);
                }
                this.socket = this.pool.createSocket(protocol, host, port, this.soTimeoutMS);
                
                if (this.soTimeoutMS > 0) {
                    this.socket.setSoTimeout(this.soTimeoutMS);
                }
                // Only a new socket needs the CONNECT and TLS steps; a reused one went through
                // them when it was opened.
                rstat.needsTLSUpgrade = mayNeedUpgrade;
                try {
                    // If streams cannot be taken from the fresh socket, one more socket is opened;
                    // a second failure propagates to doPerform as an open failure.
                    initInputOutputStreams();
                } catch (IOException ex) {
                    // socket has been closed, try one more time 
                    if (log.beInfo()) {
                        log.infoT("checkConnection(1528)",
                            "" + this + " reopening the socket and streams" + " - " + LoggingFormatter.extractCallstack(ex));
                    }
                    if (this.socket != null) {
                        this.socket.close();
                    }
                    this.socket = this.pool.createSocket(protocol, host, port, this.soTimeoutMS);
                    
                    if (this.soTimeoutMS > 0) {
                        this.socket.setSoTimeout(this.soTimeoutMS);
                    }
                    initInputOutputStreams();

                    rstat.needsTLSUpgrade = mayNeedUpgrade;
                }

                // The context is told of every new socket; a reused one clears isFreshConnection.
                this.isFreshConnection = true;
                this.context.openedConnection(this);
            } else {
                this.isFreshConnection = false;
            }
        } catch (UnknownHostException ex) {
            String msg = "" + this + " unknown host " + host;
            log.debugT("checkConnection(1553)", msg + " - " + LoggingFormatter.extractCallstack(ex));
            // Unknown host and no route are converted to the package's ConnectException with the
            // host attached; java.net.ConnectException is rethrown unchanged after logging.
            throw new ConnectException(host, "unknown host: " + ex.getMessage(), 30, ex);
        } catch (final java.net.ConnectException ex)
        {
            String msg = "" + this + " could not connect to " + host;
            log.debugT("checkConnection(1553)", msg + " - " + LoggingFormatter.extractCallstack(ex));
            throw ex;
        } catch (NoRouteToHostException ex) {
            String msg = "" + this + " no route to host " + host;
            log.debugT("checkConnection(1558)", msg + " - " + LoggingFormatter.extractCallstack(ex));
            throw new ConnectException(host, "no route to host: " + ex.getMessage(), 60, ex);
        }

        // if SSL needed and not connected, tunnel
        if (rstat.needsTLSUpgrade) {
            // Through a proxy the tunnel must be opened with CONNECT before TLS; directly the TLS
            // handshake happens on the socket itself.
            if (rstat.talkingToProxy) {
                upgradeProxyConnection(rstat); // CONNECT through proxy, then SSL
            } else {
                upgradeConnection(rstat); // starts SSL handshake
            }
        }
        // Only reached when the socket is ready; a failure above leaves lastCheck at its previous
        // value.
        this.lastCheck = now;
    }

    /**
	 * @throws IOException
	 *  
	 */
    private void initInputOutputStreams() throws IOException {
        // Takes the streams of the current socket, rejecting one already closed or with input shut
        // down so checkConnection can try another socket. The buffered output wraps the raw
        // stream, and both are kept so closeConnection can close each.
        if (this.socket.isClosed() || this.socket.isInputShutdown()) {
            throw new IOException("socket closed by remote server");
        }
        this.input = socket.getInputStream();
        this.socketOutput = this.socket.getOutputStream();
        this.output = new BufferedOutputStream(this.socketOutput, OUTPUT_BUFFER_SIZE);
    }

    /**
	 * @throws WcmException
	 */
    private void closeConnection() throws WcmException {
        // Closes input, buffered output, raw output and socket in that order, each even if an
        // earlier close failed, and clears all four fields. Only the last failure is reported, as
        // one WcmException after everything is cleared. It also resets closeOnNextUse and
        // isFreshConnection, but keeps serverHTTPVersion and lastCheck.
        Exception iex = null;
        this.closeOnNextUse = false;

        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ex) {
                iex = ex;
            }
            this.input = null;
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException ex) {
                iex = ex;
            }
            this.output = null;
        }

        if (this.socketOutput != null) {
            try {
                this.socketOutput.close();
            } catch (IOException ex) {
                iex = ex;
            }
            this.socketOutput = null;
        }

        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ex) {
                iex = ex;
            }
            this.socket = null;

            if (log.beInfo()) {
                log.infoT("closeConnection(1620)", "" + this + " closed connection to " + this.base);
            }
        }
        this.isFreshConnection = true;

        if (iex != null) {
            log.warningT("closeConnection(1626)", "" + this + " error closing connection" + " - " + LoggingFormatter.extractCallstack(iex));
            throw new WcmException(iex, false);
        }
    }

    /**
	 * @throws IOException
	 *  
	 */
    private void checkEarlyClose(RequestStatus rstat) throws IOException {
        // When the body has no length and the connection will close, shutting down socket output
        // is what tells the server the body has ended. The output fields are cleared first so
        // nothing writes to or flushes the shut stream; input stays open for the response.
        if (rstat.willClose && !rstat.definedLength) {
            if (log.beInfo()) {
                log.infoT("checkEarlyClose(1640)", "" + this + " shutting down output to remote server (non HTTP/1.1)");
            }
            this.socketOutput = null;
            this.output = null;
            this.socket.shutdownOutput();
        }
    }

    /**
	 * @param status
	 * @param headers
	 * @param repeatable
	 * @throws WcmException
	 */
    private boolean shouldRetryRequest(HttpStatus status, Headers headers, boolean repeatable) throws WcmException {
        // Retry is only considered for repeatable requests: a 401 asks the context for server
        // credentials, a 407 for proxy credentials, and the result is true only when the context
        // supplied some. Any other status returns false.
        boolean gotCredentials = false;

        if (repeatable) {
            switch (status.getCode()) {
                case 401:
                    gotCredentials = this.context.setupCredentials(this, headers);

                    if (log.beInfo()) {
                        log.infoT("shouldRetryRequest(1656)", "" + this +
                            (gotCredentials
                                ? (" retrying request with credentials for " + this.context.getUserInfo())
                                : " no credentials, accepting unauthorized response"));
                    }
                    break;

                case 407:
                    gotCredentials = this.context.setupProxyCredentials(this, headers);

                    if (log.beInfo()) {
                        log.infoT("shouldRetryRequest(1664)", "" + this +
                            (gotCredentials ? (" retrying request with proxy credentials for " + this.context.getProxyUserInfo()) :
                                " no proxy credentials, accepting unauthorized response"));
                    }
                    break;
            }
        }

        return repeatable && gotCredentials;
    }

    /**
	 * @throws IOException
	 * @throws WcmException
	 */
    private void upgradeProxyConnection(RequestStatus rstat) throws IOException, WcmException, IllegalAccessException, InvocationTargetException {
        // Opens a tunnel to base through the proxy with CONNECT, up to MAX_TRIES times, then
        // switches to TLS. Each attempt writes CONNECT host:port HTTP/1.1 with Host and, when the
        // context applies credentials, the request's headers, then reads the reply and disposes of
        // its body. A 2xx ends the loop; otherwise another attempt follows only when the context
        // supplied credentials and the proxy keeps the connection open. Example: a 407 with
        // credentials available on a kept-alive connection leads to a second CONNECT after the
        // context has set them up.
        HttpStatus status = new HttpStatus();
        boolean done = false;
        // loop proxy authorization retry
        for (int i = 0; i < MAX_TRIES && !done; i++) {
            // This request object only collects credential headers and drives createResponse; its
            // path is not sent.
            HttpRequest request = new HttpRequest("/");

            request.setMethod("CONNECT");

            // write the CONNECT request
            StringBuffer sb = new StringBuffer();
            sb.append("CONNECT ");
            sb.append(this.base.getHost()).append(":").append(this.base.getPort()).append(' ').append(HTTP11_ID).append(NEWLINE);
            sb.append("Host").append(": ").append(this.base.getAuthority()).append(NEWLINE);

            if (this.context.applyCredentials(this, "/", request)) {
                // seenHeaders is null here, so every header name the request holds is written.
                applyHeaders(request, null, sb);
            }

            sb.append(NEWLINE);

            if (log.beDebug()) {
                log.debugT("upgradeProxyConnection(1709)", "" + this + " upgradeProxyConnection to SSL:\n" + sb.toString());
            }
            this.output.write(sb.toString().getBytes("UTF-8"));
            this.output.flush();

            // read the response status line
            String line = headerReader.first(this.input);
            if (log.beInfo()) {
                log.infoT("upgradeProxyConnection(1717)", "" + this + " connect response: " + line);
            }
            status.parse(line);

            int code = status.getCode();
            // get headers
            Headers headers = new Headers();

            StringBuffer sb2 = null;
            if (log.beDebug()) {
                sb2 = new StringBuffer(128);
                sb2.append(line).append('\n');
            }
            detectProtocolUsed(status);
            readHeaders(headers, sb2);

            rstat.willClose = needToCloseConnectionFor(headers, rstat);
            // Reads and drops any body the proxy sent, so the tunnel starts at the right byte.
            createResponse(request, status, headers, rstat, false); // dispose response

            if (log.beDebug()) {
                log.debugT("upgradeProxyConnection(1738)", "" + this + " CONNECT response: " + sb2.toString());
            }
            if (code >= 200 && code < 300) {
                done = true;
            } else {
                boolean gotCredentials = shouldRetryRequest(status, headers, true);

                if (!gotCredentials) {
                    throw new WcmException("cannot establish SSL through proxy: " + code, false);
                }
                if (rstat.willClose) {
                    // Thrown as IOException so doPerform treats it as an open failure, closes the
                    // socket and reconnects, repeating CONNECT on the new socket.
                    throw new IOException("CONNECT must retry on new connection");
                }
            }
        }

        // Reached when all MAX_TRIES answers were non-2xx while credentials were offered each
        // time.
        if (!done) {
            closeConnection();
            throw new WcmException("cannot establish SSL through proxy: " + status.getCode(), false);
        }

        // socket is open to tunnel
        // apply SSL and continue with original command
        rstat.talkingToProxy = false;
        // Inside the tunnel the origin is addressed directly, so talkingToProxy is cleared first
        // and request lines use the path form again.
        upgradeConnection(rstat);
    }

    /**
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
    private void upgradeConnection(RequestStatus rstat) throws IOException, IllegalAccessException, InvocationTargetException {
        // The pool wraps the current socket in TLS for base; the streams are taken again from the
        // new socket because the old ones carry plain bytes.
        this.socket = this.pool.upgradeTLS(this.socket, this.base);
        initInputOutputStreams();
        rstat.needsTLSUpgrade = false;

        rstat.isSSL = true;
    }

    /**
	 * @param request
	 * @param seenHeaders
	 * @param sb
	 * @return the client supplied content length, or -1
	 */
    private long applyHeaders(IRequest request, Set seenHeaders, StringBuffer sb) {
        // Copies the request's headers into sb, skipping names already in seenHeaders (compared in
        // lower case) and adding the rest to it, so the first occurrence of a name wins.
        // Content-Length is parsed and returned instead of written; an unparseable value is logged
        // and -1 stays.
        long contentLength = -1;
        String key;

        for (Iterator iter = request.getHeaderNames(); iter.hasNext();) {

            key = (String) iter.next();
            String lower = key.toLowerCase(Locale.ENGLISH);
            if (seenHeaders != null) {
                if (seenHeaders.contains(lower)) {
                    continue;
                }
                seenHeaders.add(lower);
            }

            String value = request.getHeader(key);
            if (lower.equals("content-length")) {
                try {
                    contentLength = Long.parseLong(value);
                } catch (NumberFormatException ex) {
                    log.warningT("applyHeaders(1793)", "could not parse client supplied content-length: " + value);
                }
            } else {
                if (value != null) {
                    value = value.trim();
                    // Long values of headers the request marks as added are split at ", " into
                    // several lines with the same name while more than 80 characters remain.
                    // Example: a 100-character list whose first element ends at index 30 emits
                    // those 30 characters as one line, and the remaining 68 are written by the
                    // final append.
                    if (value.length() > 80 && request.wasAddedHeader(key)) {
                        // split long added header values into several header lines
                        int index = value.indexOf(", ");
                        // Splitting stops when no separator remains, when it would leave an empty
                        // piece at either end, or once the rest fits in 80 characters.
                        while (index > 0 && (index < (value.length() - 2)) && (value.length() > 80)) {
                            String value1 = value.substring(0, index);
                            value = value.substring(index + 2);
                            sb.append(key).append(": ").append(value1).append(NEWLINE);
                            index = value.indexOf(", ");
                        }
                    }
                }
                sb.append(key).append(": ").append(value).append(NEWLINE);
            }
        }
        return contentLength;
    }

    /**
	 * @param url
	 * @param responseHeaders
	 */
    private void extractCookies(HttpUrl url, Headers responseHeaders, RequestStatus rstat) {
        // Set-Cookie2 takes precedence; Set-Cookie is used only when no Set-Cookie2 header is
        // present, and SlimCookie.set stores the value in the context for the request URL.
        String headerName = "Set-Cookie2";
        String cookies = responseHeaders.get(headerName);

        if (cookies == null) {
            headerName = "Set-Cookie";
            cookies = responseHeaders.get(headerName);

            if (cookies == null) {
                return;
            }
        }

        SlimCookie.set(url, this.context, headerName, cookies);
    }

    // *********************************************************************
    // HTTP - level streams
    // *********************************************************************

    private void readEmpty(InputStream is) throws IOException {
        // Reads to the end and drops the bytes in 16384-byte pieces; used to empty a response
        // stream so the socket can carry the next message.
        byte[] buffer = new byte[COPY_BUFFER_SIZE / 4];
        while (is.read(buffer, 0, buffer.length) != -1) {
        }
    }

    /**
     * A negative offset reads to EOF; otherwise exactly offset bytes are read, or fewer if EOF
     * comes first, logging each piece as text in the platform charset. Example: 40000 bytes are
     * read as 16384, 16384 and 7232.
     */
    private void dumpAndSkip(InputStream is, long offset) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE / 4];

        if (offset < 0) {
            int read = 0;
            while ((read = is.read(buffer)) >= 0) {
                log.debugT("dumpAndSkip(1854)", "body: " + new String(buffer, 0, read));
            }
        } else {
            long toread = offset;
            do {
                int bytes = (toread > buffer.length) ? buffer.length : (int) toread;
                int r = is.read(buffer, 0, bytes);
                // EOF ends the loop by forcing toread to 0.
                toread = (r < 0) ? 0 : toread - r;
                if (r > 0) {
                    log.debugT("dumpAndSkip(1863)", "body: " + new String(buffer, 0, r));
                }
            } while (toread > 0);
        }
    }

    /**
     * Returns the charset parameter of the request's Content-Type, or null without a Content-Type;
     * send falls back to UTF-8 when this is null.
     */
    private String getEncoding(IRequest request) {
        String tmp = request.getHeader("content-type");

        if (tmp != null) {
            ContentType ct = ContentType.valueOf(tmp);

            return ct.getEncoding();
        }
        return null;
    }

    // http header read helper class

    private static class HeaderReader {

        /**
         * HeaderReader reads CR LF or LF terminated lines byte by byte from the bound stream, so
         * it never consumes bytes past the header block that the body streams read next; first
         * binds the stream and returns the status line, then hasNext and next walk the header
         * lines up to the blank line. bos collects the bytes of the current line and is reset by
         * each readLine.
         */
        private final ByteArrayOutputStream bos;
        private InputStream is;
        /**
         * Line read by the last first or hasNext call, returned by next.
         */
        private String last;

        public HeaderReader() {
            this.bos = new ByteArrayOutputStream(256);
        }

        public String first(InputStream is) throws IOException {
            this.is = is;
            // Empty lines before the status line are skipped; EOF before any data throws.
            while ((last = readLine(true)) == null) {
            }
            return last;
        }

        public boolean hasNext() throws IOException {
            // A blank line, or EOF with nothing read, ends the header block.
            last = readLine(false);
            return last != null;
        }

        public String next() {
            return last;
        }

        /**
         * CR bytes are dropped wherever they occur and LF ends the line, which is decoded as
         * UTF-8; an empty line yields null. At EOF collected bytes are returned as a last line,
         * otherwise null or, when required, an IOException. Example: the bytes HTTP/1.1 200 OK CR
         * LF give HTTP/1.1 200 OK.
         */
        private String readLine(boolean required) throws IOException {
            int n;
            this.bos.reset();

            try {
                do {
                    n = this.is.read();
                    switch (n) {
                        case -1:
                            if (this.bos.size() > 0) {
                                return bos.toString(DEFAULT_ENCODING); // respone on EOF
                            } else if (!required) {
                                return null;
                            }
                            throw new IOException("unexpected EOF on reading line");
                        case '\n':
                            if (this.bos.size() > 0) {
                                return bos.toString(DEFAULT_ENCODING);
                            }
                            return null;
                        case '\r':
                            break;
                        default:
                            this.bos.write(n);
                    }
                } while (true);
            } catch (IOException ex) {
                // Logs the partial line before rethrowing.
                if (log.beDebug()) {
                    log.debugT("readLine(1970)", "reading response, read \"" + this.bos.toString(DEFAULT_ENCODING) + "\"" + " - " +
                        LoggingFormatter.extractCallstack(ex));
                }
                throw ex;
            }
        }
    }
}
