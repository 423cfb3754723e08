package com.torberel.wcm.util.acl;

/** Is thrown if no <code>Authentication</code> can be found.
 */
public class NotAuthenticatedException extends AclException
{
}
