/*
 * ACL persistence failures. Each constructor passes its argument unchanged to AclException.
 */
package com.torberel.wcm.util.acl;

public class AclPersistenceException extends AclException
{
	public AclPersistenceException()
	{
		super();
	}
	
	public AclPersistenceException(String msg)
	{
		super(msg);
	}
	
	public AclPersistenceException(Exception ex)
	{
		super(ex);
	}
}
