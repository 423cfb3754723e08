/*
 * Signals a missing ACL and passes false as the doLog flag, so it is not logged.
 */
package com.torberel.wcm.util.acl;

/**
 * AclNotFoundException
 * <br>
 *
 */
public class AclNotFoundException extends AclException {

    public AclNotFoundException() {
        super( false );
    }

}
