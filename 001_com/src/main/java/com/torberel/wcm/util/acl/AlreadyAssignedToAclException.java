package com.torberel.wcm.util.acl;

/**
 * AlreadyAssignedToAclException
 * <br>
 *
 */
public class AlreadyAssignedToAclException extends AclException {

    /**
     * Constructor.
     */
    public AlreadyAssignedToAclException() {
    }

    /**
     * Constructor.
     *
     * @param msg      message of this exception
     */
    public AlreadyAssignedToAclException(String msg) {
        // Declared by IAcl.addEntry and IAcl4Tx.set. All constructors only delegate to
        // AclException.
        super( msg );
    }

    /**
     * Constructor.
     *
     * @param exc      wrapped exception
     */
    public AlreadyAssignedToAclException(Exception exc) {
        super( exc );
    }

    /**
     * Constructor.
     *
     * @param msg   message of this exception
     * @param exc   wrapped exception
     */
    public AlreadyAssignedToAclException(String msg, Exception exc) {
        super( msg, exc );
    }
}
