/*
 * Thrown when something is already assigned to an ACL; it has no message.
 */
package com.torberel.wcm.util.acl;

public class AlreadyAssignedToAclException extends AclException
{
    public AlreadyAssignedToAclException()
    {
        super();
    }
}
