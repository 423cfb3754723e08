/*
 * Signals a failed connection to a host and carries the host, a reason text and a retry delay in
 * seconds, next to a message built from the host and reason.
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;

public class ConnectException extends WcmException {
    private String host, reason;
    private int retryInSec;
    
    public ConnectException(String host, String reason, int retryInSec, Throwable ex) {
        super("unable to connect to " + host + ": " + reason, ex, false);
        this.host = host;
        this.reason = reason;
        this.retryInSec = retryInSec;
    }
    
    public String getHost() {
        return host;
    }

    public String getReason() {
        return reason;
    }
    
    public int getRetryInSec() {
        return retryInSec;
    }
}
