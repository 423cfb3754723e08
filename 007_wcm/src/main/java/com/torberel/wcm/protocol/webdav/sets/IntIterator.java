/*
 * Iterator over primitive int values, used by the IntSet implementations.
 */
package com.torberel.wcm.protocol.webdav.sets;

public interface IntIterator {
	public boolean hasNext();
	public int next();
}
