/*
 * Declares the URI counterpart of the RID list: index-based storage with positional edits and bulk
 * adds, but without contains or sort.
 */
package com.torberel.wcm.util.uri;

public interface IUriList
{
	public final static String SEPARATOR = ";";

	int size();

	boolean isEmpty();

	boolean add(URI uri);
	URI get(int index);
	URI set(int index, URI newValue);
	void add(int index, URI uri);
	boolean addAll(IUriList list);
	boolean addAll(String list);
	void addLast(URI uri);
	void addFirst(URI uri);

	URI remove(int index);

	IUriIterator listIterator();
	IUriIterator listIterator(int fromIndex);

	String toString();
}
