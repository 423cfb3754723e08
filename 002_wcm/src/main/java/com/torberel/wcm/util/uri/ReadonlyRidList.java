package com.torberel.wcm.util.uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * A read-only view of RIDs. All mutators and the iterator's remove throw
 * UnsupportedOperationException.
 */
public class ReadonlyRidList implements IRidList {

	private List list;

	/**
	 * construct a ReadonlyRidList which contains the entries of list
	 * @param l it is up to the caller to guarantee that l does not change after calling the constructor
	 */
	public ReadonlyRidList(List l) {
		// The list is shared, not copied, so later changes to it show through this view until it is sorted.
		this.list = l;
	}

	public ReadonlyRidList(IRidList l) {
		if (l == null) {
			this.list = new ArrayList();
		} else if (l instanceof ReadonlyRidList) {
			this.list = ((ReadonlyRidList) l).list;
		} else if (l instanceof RidList) {
			this.list = ((RidList) l).getContainedList();
		} else {
			this.list = new ArrayList(l.size());
			for (int i = 0, s = l.size(); i < s; ++i) {
				list.add(l.get(i));
			}
		}
	}

	public ReadonlyRidList() {
		this.list = new ArrayList();
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public boolean add(RID rid) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public boolean addAll(IRidList list) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public boolean addAll(String rids) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public RID get(int index) {
		return (RID) list.get(index);
	}

	public RID set(int index, RID rid) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public void add(int index, RID rid) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public void addLast(RID rid) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public void addFirst(RID rid) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	public RID remove(int index) {
		throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
	}

	private class ReadonlyRidIterator implements IRidIterator {
		private final ListIterator it;

		public ReadonlyRidIterator(ListIterator it) {
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public RID next() {
			return (RID) it.next();
		}

		public void remove() {
			throw new UnsupportedOperationException("Method not supported by ReadonlyRidList");
		}
	}

	public IRidIterator listIterator() {
		return new ReadonlyRidIterator(list.listIterator());
	}

	public IRidIterator listIterator(int index) {
		return new ReadonlyRidIterator(list.listIterator(index));
	}

	public boolean contains(RID rid) {
		return list.contains(rid);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return super.toString();
	}

	protected List getContainedList() {
		return list;
	}

	/**
	 * The entries are copied into a private list which is then sorted, so other holders of the
	 * original list keep their order.
	 */
	public void sort(Comparator comp) {
		list = new ArrayList(list);
		Collections.sort(list, comp);
	}

}
