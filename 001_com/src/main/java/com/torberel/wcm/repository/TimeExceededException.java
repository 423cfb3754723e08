package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * This exception is thrown if an operation took too much time.
 */
public class TimeExceededException extends ResourceException {

    /**
     * Needs a RID; no constructor takes a URI or a root cause.
     */
    public TimeExceededException(String msg, RID resourceID) {
        super(msg, resourceID, false);
    }

}
