/*
 * Represents an int set as the half-open range lower..upper minus the values held in an
 * ArrayIntSet of gaps. Adding outside the range stretches it and records the skipped values as
 * missing. Removing an end value shrinks the range and drops any gaps it exposes. lower==upper
 * means empty. getStorageEfficiency reports how much of the range is actually present, which
 * SparseIntSet uses to switch back to an array.
 */
package com.torberel.wcm.protocol.webdav.sets;

import java.util.NoSuchElementException;

public class IntervalIntSet implements IntSet {
	private int lower;
	private int upper;
	private IntSet missing;

	
	public static IntervalIntSet getInstance() {
		return new IntervalIntSet();
	}
	

	public static IntervalIntSet getInstance(int n, int m) {
		return new IntervalIntSet(n, m);
	}
	
	
	public static IntervalIntSet getInstance(IntSet set) {
		IntervalIntSet s = new IntervalIntSet();
		IntIterator i = set.iterator();
		while(i.hasNext()) {
			s.add(i.next());	
		}
		return s;
	}
	
	
	private IntervalIntSet() {
		this(0, 0);
	}
	
	
	/**
	 * Creates an empty IntSet if n==m
	 * @param n inclusive
	 * @param m exclusive
	 */
	private IntervalIntSet(int n, int m) {
		this.lower = n;
		this.upper = m;
		missing = ArrayIntSet.getInstance();
	}
	

	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#contains(int)
	 */
	public boolean contains(int i) {
		if (i<lower) {
			return false;
		}
		else if (i>=upper) {
			return false;
		}
		else {
			return !missing.contains(i);
		}
	}
	

	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#add(int)
	 */
	public boolean add(int i) {
		// For example, range 5..8 plus 2 adds 3 and 4 to missing and sets lower to 2, giving
		// {2,5,6,7}.
		if (i<lower) {
			if (lower!=upper) {
				// put missing numbers
				for(int j=i+1; j<lower; j++) {
					missing.add(j);
				}
				lower = i;
				return true;
			}
			else {
				lower = i;
				upper = i+1;
				return true;
			}
		}
		else if (i>=upper) {
			if (lower!=upper) {
				// put missing numbers
				for(int j=upper; j<i; j++) {
					missing.add(j);
				}
				upper = i+1;
				return true;
			}
			else {
				lower = i;
				upper = i+1;
				return true;
			}
		}
		else {
			// Inside the range, adding succeeds only if i was a gap.
			return missing.remove(i);
		}
	}
	
	
	public boolean remove(int i) {
		if (i<lower) {
			return false;
		}
		else if (i>=upper) {
			return false;
		}
		else if (i+1==upper) {
			upper--;
			boolean retval = !missing.remove(upper);
			while(missing.contains(upper-1)) {
				upper--;
				missing.remove(upper);
			}
			return retval;
		}
		else if (i==lower) {
			// For example, with {2,5,6,7} and gaps 3,4, removing 2 moves lower past 3 and 4 to 5
			// and empties missing.
			lower++;
			boolean retval = !missing.remove(i);
			while(missing.contains(lower)) {
				missing.remove(lower);
				lower++;
			}
			return retval;
		}
		else {
			return missing.add(i);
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
		if (m<=lower || n>=upper) {
			return;
		}
		else {
			if (n<lower)	n = lower;
			if (m>upper)	m = upper;
			for(int i=n; i<m; i++) {
				remove(i);
			}
		}
	}
	
	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#size()
	 */
	public int size() {
		// For example, range 2..8 with gaps {3,4} gives 6-2=4.
		return upper-lower-missing.size();
	}
	

	public boolean isEmpty() {
		return size()==0;
	}
	
	
	/**
	 * @see com.torberel.wcm.protocol.webdav.sets.IntSet#iterator()
	 */
	public IntIterator iterator() {
		return new MyIntIterator();		
	}
	

	public void clear() {
		missing.clear();
		upper = 0;
		lower = 0;
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("IntervalIntSet[");
		if (!isEmpty()) {
			sb.append(lower).append(", ").append(upper-1);
			if (missing.size()>0) {
				sb.append(" - except ");
				sb.append(missing);
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	
	public float getStorageEfficiency() {
		// Applies only above 256 gaps and returns the share of the range that is present; for
		// example, 700 gaps in a span of 1000 give 0.3. Gaps filling the span give 0.
		if (missing.size()>256) {
			int len = (upper-lower);
			if (len>missing.size()) {
				return 1-((float)missing.size())/len;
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
	 * Scans lazily from the lower bound captured at creation, testing each value with contains up
	 * to the live upper bound.
	 */
	private final class MyIntIterator implements IntIterator {
		private boolean needNext = true;
		private boolean finished;
		private int nextValue;


		public MyIntIterator() {
			nextValue = lower-1;	
		}
			
	
		public boolean hasNext() {
			calcValue();	
			return !finished;
		}
		

		public int next() {
			calcValue();
			if (finished) {
				throw new NoSuchElementException();
			}
			else {
				needNext = true;
				return nextValue;
			}
		}
	
	
		private void calcValue() {
			while(!finished && needNext) {
				nextValue++;
				if (nextValue>=upper) {
					finished = true;
				}
				else {
					needNext = !contains(nextValue);
				}
			}
		}
	}

}
