/*
 * AclException subtype whose only constructor passes false to the superclass constructor.
 */
package com.torberel.wcm.util.acl;

public class NotAuthorizedException
  extends AclException
{
	public NotAuthorizedException()
	{
		super(false);
	}
}
