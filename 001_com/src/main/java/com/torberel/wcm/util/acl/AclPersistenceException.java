package com.torberel.wcm.util.acl;

/**
 * AclPersistenceException
 * <br>
 *
 */
public class AclPersistenceException extends AclException {

    /**
     * Constructor.
     */
    public AclPersistenceException() {
    }

    /**
     * Constructor.
     *
     * @param msg      message of this exception
     */
    public AclPersistenceException(String msg) {
        // Also the base of AclReadOnlyModeException, so catching this type also catches read-only
        // failures.
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param exc      wrapped exception
     */
    public AclPersistenceException(Exception exc) {
        super(exc);
    }

    /**
     * Constructor.
     *
     * @param msg   message of this exception
     * @param exc   wrapped exception
     */
    public AclPersistenceException(String msg, Exception exc) {
        super(msg, exc);
    }
}
