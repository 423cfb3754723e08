/*
 * Failure to load a class, with the class name in the message.
 */
package com.torberel.wcm.util.acl;

public class AclLoadClassException extends AclException
{
    public AclLoadClassException(String className)
    {
        super("failed to load class " + className);
    }
}
