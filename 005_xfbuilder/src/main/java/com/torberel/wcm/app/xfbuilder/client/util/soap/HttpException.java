package com.torberel.wcm.app.xfbuilder.client.util.soap;

/**
 * The server answered with an HTTP status other than OK; the message is the status text.
 */
public class HttpException extends ConnectionException {

    private int code;

    public HttpException( int pCode, String pMessage ) {
        super( pMessage );
        code = pCode;
    }

    public int getCode() {
        return code;
    }
}
