/*
 * Signals that an ACL class could not be loaded or instantiated.
 */
package com.torberel.wcm.util.acl;

/**
 * AclLoadClassException
 * <br>
 *
 */
public class AclLoadClassException extends AclException {

    /**
     * Builds the message from the class name alone.
     */
    public AclLoadClassException(String dclass) {
        super("failed to load class "+dclass);
    }

    public AclLoadClassException(String msg, Exception exc) {
        super(msg,exc);
    }

}
