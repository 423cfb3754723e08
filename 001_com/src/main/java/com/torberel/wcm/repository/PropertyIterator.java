/*
 * Adapts a plain Iterator to IPropertyIterator, passing each call through to it.
 */
package com.torberel.wcm.repository;

import java.util.Iterator;

public class PropertyIterator implements IPropertyIterator
{
	private Iterator m_iterator;

	public PropertyIterator(Iterator iterator)
	{
		m_iterator = iterator;
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyIterator#hasNext()
	 */
	public boolean hasNext()
	{
		return m_iterator.hasNext();
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyIterator#next()
	 */
	public IProperty next()
	{
		// The cast assumes every element is an IProperty; any other element throws
		// ClassCastException here.
		return (IProperty) m_iterator.next();
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyIterator#remove()
	 */
	public void remove()
	{
		m_iterator.remove();
	}

}
