/*
 * Carries the name of a violated ACL precondition along with a resource error, so a caller can
 * read back which condition failed through getCondition.
 */
package com.torberel.wcm.protocol.webdav.repository.acl;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.name.IName;

public class AclPreconditionException extends ResourceException
{
	private IName condition;
	
	public AclPreconditionException(IName condition)
	{
		super(condition.toString(), false);
		this.condition = condition;
	}

	public AclPreconditionException(String message, IName condition)
	{
		super(message, false);
		this.condition = condition;
	}
	
	public IName getCondition()
	{
		return condition;
	}
	
}
