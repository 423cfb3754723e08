/*
 * Declares an ordered, index-based list of RID values with insertion at either end or any
 * position, bulk adds from another list or a string, iteration from an index and sorting by a
 * Comparator.
 */
package com.torberel.wcm.util.uri;

import java.util.Comparator;

public interface IRidList
{
	public final static String SEPARATOR = ";";

	int size();

	boolean isEmpty();

	boolean add(RID rid);
	RID get(int index);
	RID set(int index, RID newValue);
	void add(int index, RID rid);
	boolean addAll(IRidList list);
	boolean addAll(String list);
	void addLast(RID rid);
	void addFirst(RID rid);

	RID remove(int index);

	IRidIterator listIterator();
	IRidIterator listIterator(int fromIndex);

	boolean contains(RID rid);

	String toString();

	void sort(Comparator comparator);
}
