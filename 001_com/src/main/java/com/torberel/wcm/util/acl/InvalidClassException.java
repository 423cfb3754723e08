package com.torberel.wcm.util.acl;

/**
thrown if a class is of the wrong type
*/
public class InvalidClassException extends AclException
{
}
