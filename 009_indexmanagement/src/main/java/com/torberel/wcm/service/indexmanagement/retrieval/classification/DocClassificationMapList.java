/*
 * LinkedList-backed list of per-document classification maps that mirrors the list operations and
 * iterates through DocClassificationMapIterator. get(RID) scans that iterator for the first map
 * whose document RID path equals the given path.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.RID;

import java.util.LinkedList;

public class DocClassificationMapList implements IDocClassificationMapList {

	private LinkedList m_list = null;
	
	public DocClassificationMapList() {
		m_list = new LinkedList();
	}
	
	public int size() {
		return m_list.size();
	}
	
	public boolean isEmpty() {
		return m_list.isEmpty();
	}

	public boolean add(IDocClassificationMap docClassificationMap) {
		return m_list.add(docClassificationMap);
	}

	public IDocClassificationMap get(int index) {
		return (IDocClassificationMap) m_list.get(index);
	}

	public void add(int index, IDocClassificationMap docClassificationMap) {
		m_list.add(index, docClassificationMap);
	}

	public boolean addAll(IDocClassificationMapList docClassificationMapList) {
		// The argument must be a DocClassificationMapList, because its backing list is read
		// directly; the maps are appended by reference.
		return m_list.addAll(((DocClassificationMapList) docClassificationMapList).m_list);
	}

	public void addLast(IDocClassificationMap docClassificationMap) {
		m_list.addLast(docClassificationMap);
	}
	
	public void addFirst(IDocClassificationMap docClassificationMap) {
		m_list.addFirst(docClassificationMap);
	}
	
	public IDocClassificationMap remove(int index) {
		return (IDocClassificationMap) m_list.remove(index);
	}
	
	/**
	 * LinkedList remove and contains match through equals(Object), which DocClassificationMap does
	 * not override, so they find the same instance rather than a map for the same document.
	 */
	public void remove(IDocClassificationMap docClassificationMap) {
		m_list.remove(docClassificationMap);
	}
	
	public IDocClassificationMapIterator listIterator() {
		return new DocClassificationMapIterator(m_list.listIterator());
	}

	public IDocClassificationMapIterator listIterator(int index) {
		return new DocClassificationMapIterator(m_list.listIterator(index));
	}
	
	public boolean contains(IDocClassificationMap docClassificationMap) {
		return m_list.contains(docClassificationMap);
	}
	
	public IDocClassificationMap get(RID documentRid) throws WcmException {
		IDocClassificationMap map = null;
		IDocClassificationMap currMap = null;
		IDocClassificationMapIterator mapIterator = this.listIterator();
		boolean found = false;
		
		// The loop stops at the first path match, so two maps for one path return the earlier one;
		// with no match the result stays null.
		while (mapIterator.hasNext() && !found) {
			currMap = mapIterator.next();
			
			// An exception from getDocument().getRID() propagates to the caller and ends the
			// search.
			if (currMap.getDocument().getRID().getPath().equals(documentRid.getPath())) {
				found = true;
				map = currMap;
			}
		}
		
		return map;
	}

	public void clear() {
		m_list.clear();
	}




}
