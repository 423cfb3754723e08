/*
 * Wraps an IntSet and, after each add or remove, may swap its representation. An ArrayIntSet whose
 * values fill over 60% of their span becomes an IntervalIntSet. An IntervalIntSet whose range is
 * less than 40% present becomes an ArrayIntSet. Both checks apply only past 256 members or gaps,
 * and all other calls delegate unchanged.
 */
package com.torberel.wcm.protocol.webdav.sets;

/**
 * Implementation of a set of integers that is optimized for adding many consecutive numbers.
 */
public class SparseIntSet implements IntSet {
	/**
	 * This field is replaced by optimize, so an iterator taken earlier keeps walking the old set
	 * after a switch.
	 */
	private IntSet set  = ArrayIntSet.getInstance();
	
	
	public static SparseIntSet getInstance() {
		return new SparseIntSet();
	}


	private SparseIntSet() {
		
	}
	
	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#add(int)
	 */
	public boolean add(int i) {
		boolean retval = set.add(i);
		optimize();
		return retval;
	}
	

	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#addInterval(int, int)
	 */
	public void addInterval(int n, int m) {
		for(int i=n; i<m; i++) {
			add(i);
		}
	}
	

	public void clear() {
		set.clear();
	}
	

	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#contains(int)
	 */
	public boolean contains(int i) {
		return set.contains(i);
	}
	

	public boolean isEmpty() {
		return set.isEmpty();
	}
	

	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#iterator()
	 */
	public IntIterator iterator() {
		return set.iterator();
	}


	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#remove(int)
	 */
	public boolean remove(int i) {
		boolean retval = set.remove(i);
		optimize();
		return retval;
	}


	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#removeInterval(int, int)
	 */
	public void removeInterval(int n, int m) {
		for(int i=n; i<m; i++) {
			remove(i);
		}
	}

	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#size()
	 */
	public int size() {
		return set.size();
	}
	
	
	public String toString() {
		return "SparseIntSet["+set+"]";
	}


	/**
	 * Each conversion copies every element through the source iterator, so it costs time
	 * proportional to the set size at that call.
	 */
	private void optimize() {
		if (set instanceof ArrayIntSet) {
			if (((ArrayIntSet)set).getStorageEfficiency()<0.4f) {
				set = IntervalIntSet.getInstance(set);
			}
		}
		else if (set instanceof IntervalIntSet) {
			if (((IntervalIntSet)set).getStorageEfficiency()<0.4f) {
				set = ArrayIntSet.getInstance(set);
			}
		}
	}
}
