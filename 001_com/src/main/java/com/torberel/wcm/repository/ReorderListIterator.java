/*
 * Wraps a plain ListIterator so callers can walk a reorder list with each element typed as
 * IPositioning.
 */
package com.torberel.wcm.repository;

import java.util.ListIterator;

/**
 * The iterator of a {@link ReorderList}.
 */
public class ReorderListIterator implements IReorderListIterator
{
	private ListIterator m_iterator = null;

	public ReorderListIterator(ListIterator iterator)
	{
		m_iterator = iterator;
	}

	public boolean hasNext()
	{
		return m_iterator.hasNext();
	}

	public IPositioning next()
	{
		// An element that isn't an IPositioning fails here with a ClassCastException.
		return (IPositioning) m_iterator.next();
	}
}
