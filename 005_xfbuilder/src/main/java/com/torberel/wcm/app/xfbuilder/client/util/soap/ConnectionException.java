/*
 * Checked base type for communication failures, extended by CouldNotConnectException.
 */
package com.torberel.wcm.app.xfbuilder.client.util.soap;

public class ConnectionException extends Exception {
    public ConnectionException() {}
    public ConnectionException( String pDescription ) {
        super( pDescription );
    }
}
