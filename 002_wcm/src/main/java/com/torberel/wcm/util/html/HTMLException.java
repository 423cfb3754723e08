/*
 * Reports HTML handling failures; each constructor forwards its message or cause to WcmException,
 * always passing false as its flag.
 */
package com.torberel.wcm.util.html;

import com.torberel.wcm.WcmException;

public class HTMLException extends WcmException {

    public HTMLException(String message) {
        super(message,false);
    }

    public HTMLException(Throwable ex) {
        super(ex,false);
    }

    public HTMLException(String message, Throwable ex) {
        super(message,ex,false);
    }
}
