package com.torberel.wcm.util.controlstatus;

import com.torberel.wcm.WcmException;

//This class represents an exception thrown in the
//context of controlling the status of a controller.
public class ControlStatusException extends WcmException {
    /**
     * Wraps a message and a cause.
     */
    public ControlStatusException(String msg, Exception ex) {
        super(msg, ex);
    }

    public ControlStatusException(String msg) {
        super(msg);
    }

    /**
     * The service's public methods wrap every exception they catch through this constructor.
     */
    public ControlStatusException(Exception ex) {
        super(ex);
    }
}
