package com.torberel.wcm.util.acl;

/**
 * AclExistsException
 * <br>
 *
 */
public class AclExistsException extends AclException {

    /**
     * Constructor.
     */
    public AclExistsException() {
    }

    /**
     * Constructor.
     *
     * @param msg      message of this exception
     */
    public AclExistsException(String msg) {
        // All constructors only delegate to AclException. This type adds no state and offers no
        // doLog variant.
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param exc      wrapped exception
     */
    public AclExistsException(Exception exc) {
        super(exc);
    }

    /**
     * Constructor.
     *
     * @param msg   message of this exception
     * @param exc   wrapped exception
     */
    public AclExistsException(String msg, Exception exc) {
        super(msg, exc);
    }
}
