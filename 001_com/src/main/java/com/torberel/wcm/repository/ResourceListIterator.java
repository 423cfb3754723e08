/*
 * Wraps a ListIterator over a resource list, so callers can move both ways and edit through it
 * with IResource types. Each call passes straight to the wrapped iterator, so that iterator's
 * rules on order and concurrent change apply unchanged.
 */
package com.torberel.wcm.repository;

import java.util.ListIterator;

/**
 * The iterator of a {@link ResourceList}.
 */
public class ResourceListIterator implements IResourceListIterator
{
	private ListIterator m_it = null;

	public ResourceListIterator(ListIterator it)
	{
		m_it = it;
	}

	public boolean hasNext()
	{
		return m_it.hasNext();
	}

	public IResource next()
	{
		return (IResource) m_it.next();
	}

	public boolean hasPrevious()
	{
		return m_it.hasPrevious();
	}

	public IResource previous()
	{
		return (IResource) m_it.previous();
	}

	public int nextIndex()
	{
		return m_it.nextIndex();
	}

	public int previousIndex()
	{
		return m_it.previousIndex();
	}

	public void remove()
	{
		m_it.remove();
	}

	public void set(IResource res)
	{
		// As with ListIterator, set and remove need a preceding next or previous, or they throw
		// IllegalStateException.
		m_it.set(res);
	}

	public void add(IResource res)
	{
		m_it.add(res);
	}
}
