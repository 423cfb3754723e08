/*
 * Forward-only view over a ListIterator that returns elements as IPropertyName and exposes only
 * hasNext and next.
 */
package com.torberel.wcm.repository;

import java.util.ListIterator;

public class PropertyNameListIterator implements IPropertyNameListIterator
{
	private ListIterator m_it = null;

	public PropertyNameListIterator(ListIterator it)
	{
		m_it = it;
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameListIterator#hasNext()
	 */
	public boolean hasNext()
	{
		return m_it.hasNext();
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameListIterator#next()
	 */
	public IPropertyName next()
	{
		// Elements that are not IPropertyName throw ClassCastException.
		return (IPropertyName) m_it.next();
	}
	
	

}
