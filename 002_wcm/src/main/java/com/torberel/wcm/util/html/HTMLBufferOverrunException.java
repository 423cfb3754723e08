/*
 * Package-private HTMLException subtype whose three constructors pass a message, a cause, or both
 * straight to HTMLException.
 */
package com.torberel.wcm.util.html;

class HTMLBufferOverrunException extends HTMLException {

    public HTMLBufferOverrunException(String message) {
        super(message);
    }

    public HTMLBufferOverrunException(Throwable ex) {
        super(ex);
    }

    public HTMLBufferOverrunException(String message, Throwable ex) {
        super(message, ex);
    }
}
