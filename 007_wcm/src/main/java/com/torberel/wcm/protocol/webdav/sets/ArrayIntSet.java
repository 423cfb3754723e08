/*
 * Stores an int set as a sorted array plus a separate element count, and finds values by binary
 * search. Adds and removes shift the tail with System.arraycopy, growing capacity by 256 slots
 * when needed and shrinking when it is far oversized. getStorageEfficiency reports how sparse the
 * values are across their span, which SparseIntSet uses to choose a representation.
 */
package com.torberel.wcm.protocol.webdav.sets;

import java.util.NoSuchElementException;

public final class ArrayIntSet implements IntSet {
	private static final int DEFAULT_SIZE = 256;
	private int members[];
	private int size;
	
	
	
	public static ArrayIntSet getInstance() {
		return new ArrayIntSet(DEFAULT_SIZE);
	}
	
	
	public static ArrayIntSet getInstance(int capacity) {
		return new ArrayIntSet(capacity);
	}
	
	
	public static ArrayIntSet getInstance(IntSet set) {
		ArrayIntSet s = new ArrayIntSet(set.size());
		IntIterator i = set.iterator();
		while(i.hasNext()) {
			s.add(i.next());	
		}
		return s;
	}
	
	
	private ArrayIntSet() {
		this(DEFAULT_SIZE);
	}
	
	
	private ArrayIntSet(int capacity) {
		this.members = new int[capacity];
		size = 0;
	}
	
	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#contains(int)
	 */
	public boolean contains(int i) {
		return getIndex(i, 0, size)>=0;
	}
	

	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#add(int)
	 */
	public boolean add(int i) {
		int index = getIndex(i, 0, size);
		if (index<0) {
			// Decodes the negative result back to the insertion point, which keeps members sorted
			// and free of duplicates.
			addAt(-(index+1), i);
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public boolean remove(int i) {
		int index = getIndex(i, 0, size);
		if (index>=0) {
			removeAt(index);
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#addInterval(int, int)
	 */
	public void addInterval(int n, int m) {
		for(int i=n; i<m; i++) {
			add(i);
		}
	}

	
	public void removeInterval(int n, int m) {
		for(int i=n; i<m; i++) {
			remove(i);
		}
	}

	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#size()
	 */
	public int size() {
		return size;
	}
	

	public boolean isEmpty() {
		return size==0;
	}
	
	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#iterator()
	 */
	public IntIterator iterator() {
		return new MyIterator();		
	}
	

	public void clear() {
		size = 0;
		shrink();
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("IntSet[");
		for(int i=0; i<size; i++) {
			if (i!=0)	sb.append(", ");
			sb.append(members[i]);
		}
		sb.append("]");
		return sb.toString();
	}
	
	
	/**
	 * Applies only above 256 members and returns the share of the span first..last that is not
	 * filled. For example, 300 values spread over 0..999 give 1-300/999≈0.70, while consecutive
	 * values give a span below size and return 0. Smaller sets return 1.
	 */
	public float getStorageEfficiency() {
		if (size>DEFAULT_SIZE) {
			int len = members[size-1]-members[0];
			if (len>=size) {
				return 1-((float)size)/len;
			}
			else {
				return 0f;
			}
		}
		else {
			return 1f;
		}
	}
	
	
	/**
	 * Binary search for i in members[min..max).
	 * @return the index of i, or -(insertion point)-1 if i is not contained
	 */
	private int getIndex(int i, int min, int max) {
		if (min>=max) {
			return -min-1;
		}
		else {
			int medium = min+(max-min)/2;
			int diff = members[medium]-i;
			if (diff==0) {
				return medium;
			}
			else if (diff>0) {
				return getIndex(i, min, medium);
			}
			else {
				// elem < i
				return getIndex(i, medium+1, max);
			}
		}
	}
	
	
	private void removeAt(int index) {
		int moveLen = size-index-1;
		if (moveLen>0) {
			System.arraycopy(members, index+1, members, index, moveLen);
		}
		size--;
		shrink();
	}
	
	
	private void addAt(int index, int i) {
		int newSize = size+1;
		// Grows while one slot would still be free, so length stays above size; for example,
		// length 256 with size 255 becomes 512 before inserting.
		if (newSize>=members.length) {
			grow();
		}
		int moveLen = size-index;
		if (moveLen>0) {
			System.arraycopy(members, index, members, index+1, moveLen);
		}
		members[index] = i;
		size = newSize;
	}
	
	
	private void grow() {
		int[] nm = new int[members.length+DEFAULT_SIZE];
		System.arraycopy(members, 0, nm, 0, size);
		members = nm;
	}

	
	private void shrink() {
		// Shrinks only when size is below half the capacity minus 256, to size+256; for example,
		// length 1024 with size 100 becomes 356, while the default 256 array never shrinks.
		if (members.length/2 - DEFAULT_SIZE>size) {
			int[] nm = new int[size+DEFAULT_SIZE];
			System.arraycopy(members, 0, nm, 0, size);
			members = nm;
		}
	}

	

	/**
	 * Reads members and size live, so changes made during iteration show up in the results rather
	 * than raising an error.
	 */
	private final class MyIterator implements IntIterator {
		private int offset;
	
		
		public boolean hasNext() {
			return offset<size;
		}
		

		public int next() {
			if (offset<0 || offset>=size) {
				throw new NoSuchElementException();
			}
			else {
				return members[offset++];
			}
		}
	}
}
