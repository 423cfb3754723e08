/*
 * Pairs an event source with a Result; EventObject rejects a null source, while the Result is
 * stored as given, null included.
 */
package com.torberel.wcm.environmenttest.ext.awt;

import java.util.EventObject;

class SelectionChangeEvent extends EventObject
{
	private Result res;
	
	SelectionChangeEvent(Object source, Result res)
	{
		super(source);
		this.res = res;
	}

	public Result getResult()
	{
		return this.res;
	}
}
