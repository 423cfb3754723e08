/*
 * Forward-only adapter over a ListIterator that casts each element to IDocClassificationMap, so a
 * foreign element throws ClassCastException in next.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import java.util.ListIterator;

public class DocClassificationMapIterator implements
		IDocClassificationMapIterator {
	
	private ListIterator m_it = null;
	
	public DocClassificationMapIterator(ListIterator it) {
		m_it = it;
	}

    public boolean hasNext() {
		return m_it.hasNext();
	}

	public IDocClassificationMap next() {
		return (IDocClassificationMap) m_it.next();
	}

}
