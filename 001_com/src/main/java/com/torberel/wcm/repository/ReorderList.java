package com.torberel.wcm.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Please don't store any WcmObject in this class which also implements IMutable (Please prevent the user
 * from changing any parameters of the storage afterwards) e.g. by use of alreadyMutable-Flag
 */
public class ReorderList implements IReorderList
{
	private List m_list = null;

	public ReorderList()
	{
		m_list = new ArrayList();
	}
	/**
	 * @see com.torberel.wcm.repository.IReorderList#size()
	 */
	public int size()
	{
		return m_list.size();
	}

	/**
	 * @see com.torberel.wcm.repository.IReorderList#add(com.torberel.wcm.repository.IPositioning)
	 */
	public boolean add(IPositioning positioning)
	{
		return m_list.add(positioning);
	}

	/**
	 * @see com.torberel.wcm.repository.IReorderList#get(int)
	 */
	public IPositioning get(int index)
	{
		return (IPositioning) m_list.get(index);
	}

	/**
	 * @see com.torberel.wcm.repository.IReorderList#add(int, com.torberel.wcm.repository.IPositioning)
	 */
	public void add(int index, IPositioning positioning)
	{
		// Inserts at index and shifts later entries right; an index outside 0..size() throws
		// IndexOutOfBoundsException.
		m_list.add(index, positioning);
	}

	/**
	 * @see com.torberel.wcm.repository.IReorderList#listIterator()
	 */
	public IReorderListIterator listIterator()
	{
		// Iterates over the live backing list.
		return new ReorderListIterator(m_list.listIterator());
	}

	/**
	 * Package-private access to the backing list; changes made through it affect this object
	 * directly.
	 */
	List toList()
	{
		return m_list;
	}
}
