/*
 * Root of the ACL exceptions; each of its four constructors passes its argument straight to the
 * matching WcmException constructor.
 */
package com.torberel.wcm.util.acl;

import com.torberel.wcm.WcmException;

public class AclException extends WcmException
{
	public AclException()
	{
		super();
	}
	
	public AclException(boolean bo)
	{
		super(bo);
	}
	
	public AclException(String msg)
	{
		super(msg);
	}
	
	public AclException(Exception ex)
	{
		super(ex);
	}
}
