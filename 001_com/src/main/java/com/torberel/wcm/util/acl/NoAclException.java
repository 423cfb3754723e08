package com.torberel.wcm.util.acl;

/** This exception is thrown if no ACL can be found.
 */
public class NoAclException extends AclException
{
}
