/*
 * Adapts a raw Iterator or ListIterator over RID elements to IRidIterator, casting each element to
 * RID in next and delegating hasNext and remove.
 */
package com.torberel.wcm.util.uri;

import java.util.Iterator;
import java.util.ListIterator;

public class RidIterator implements IRidIterator
{
	private Iterator it = null;

	public RidIterator(ListIterator it)
	{
		this.it = it;
	}

	public RidIterator(Iterator it)
	{
		this.it = it;
	}
	public boolean hasNext()
	{
		return it.hasNext();
	}
	public RID next()
	{
		return (RID)it.next();
	}
	public void remove()
	{
		it.remove();
	}
}
