/*
 * Thrown when an ACL already exists; it carries no message or cause.
 */
package com.torberel.wcm.util.acl;

public class AclExistsException extends AclException
{
    public AclExistsException()
    {
        super();
    }
}
