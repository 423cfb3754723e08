/*
 * Declares forward iteration over RID values, with removal, as returned by the RID list and set
 * types.
 */
package com.torberel.wcm.util.uri;

public interface IRidIterator
{
	boolean hasNext();

	RID next();

	void remove();
}
