/*
 * A connection failure that records the host it could not reach. The one-argument constructor
 * leaves the exception message null.
 */
package com.torberel.wcm.app.xfbuilder.client.util.soap;

public class CouldNotConnectException extends ConnectionException {

    private String host;

    public CouldNotConnectException( String pHost ) {
        host = pHost;
    }

    public CouldNotConnectException( String pHost, String pMessage ) {
        super( pMessage );
        host = pHost;
    }

    public String getHost() {
        return host;
    }
}
