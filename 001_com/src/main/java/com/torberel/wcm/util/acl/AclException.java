package com.torberel.wcm.util.acl;

import com.torberel.wcm.WcmException;

/**
 * AclException
 * <br>
 *
 */
public class AclException extends WcmException {

    /**
     * Constructor.
     */
    public AclException() {
    }

    /**
     * Constructor with optional logging.
     *
     * @param doLog  log this exception if true
     */
    public AclException(boolean doLog) {
        // Whether the exception is logged is decided by WcmException according to doLog.
        // AclNotFoundException passes false.
        super(doLog);
    }

    /**
     * Constructor.
     *
     * @param msg      message of this exception
     */
    public AclException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param exc      wrapped exception
     */
    public AclException(Exception exc) {
        super(exc);
    }

    /**
     * Constructor.
     *
     * @param msg   message of this exception
     * @param exc   wrapped exception
     */
    public AclException(String msg, Exception exc) {
        super(msg, exc);
    }
}
