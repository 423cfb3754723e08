/*
 * Default security check tied to an optional index; checkRids currently passes every RID list
 * through without filtering anything.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.IRidList;

public class DefaultIMSecurityManager 
{
	private AbstractIndex index = null;
  /**
   * With this constructor the index stays null, so getIndex returns null.
   */
  public DefaultIMSecurityManager()
  {
		
  }
  public DefaultIMSecurityManager(AbstractIndex index)
  {
		this.index = index;
  }

	/**
	 * Returns the very list it was given and ignores the context.
	 */
	public IRidList checkRids(IRidList ridList, IResourceContext context) throws ResourceException
  {
  	return ridList;
  }
	public AbstractIndex getIndex()
	{
		return this.index;
	}
}
