package com.torberel.wcm.protocol.webdav.sets;

/**
 * A set of primitive ints.
 */
public interface IntSet {
	public boolean contains(int i);
	public boolean add(int i);
	public boolean remove(int i);
	/**
	 * Adds the numbers n (inclusive) to m (exclusive).
	 */
	public void addInterval(int n, int m);
	public void removeInterval(int n, int m);
	public int size();
	public boolean isEmpty();
	public IntIterator iterator();
	public void clear();
}
