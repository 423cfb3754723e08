/*
 * Declares an unordered collection of RID values with membership tests, removal, iteration and
 * array export.
 */
package com.torberel.wcm.util.uri;

public interface IRidSet
{
	boolean isEmpty();

	int size();
    boolean add(RID rid);

	boolean contains(RID rid);

	boolean remove(RID rid);

	IRidIterator iterator();
	RID[] toArray();
}
