package com.torberel.wcm.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Please don't store any WcmObject in this class which also implements IMutable (Please prevent the user
 * from changing any parameters of the storage afterwards) e.g. by use of alreadyMutable-Flag
 */
public class PropertyNameList implements IPropertyNameList
{
	private List m_list;
	
	/**
	 * Holds the list set by setListWithoutSystemPropertyNames; it stays null until that is called.
	 */
	IPropertyNameList l;

	public PropertyNameList()
	{
		m_list = new ArrayList();
	}
	
	public PropertyNameList (IPropertyNameList list)
	{
		// The backing list is created before the null check, and the names are then copied one by
		// one in index order.
		this();
		
		if (list == null)
		{
			throw new NullPointerException("The parameter list must not be <null>");
		}

		int size = list.size();
		
		for (int i=0; i<size; i++)
		{
			add(list.get(i));	
		}
	}
	
	/**
	 * Uses the given list as is, so later changes to either side show up in both.
	 */
	PropertyNameList (List l)
	{
		m_list = l;
	}
	
	/**
	 * @see com.torberel.wcm.repository.IPropertyNameList#get(int)
	 */
	public IPropertyName get(int index)
	{
		return (IPropertyName) m_list.get(index);
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameList#size()
	 */
	public int size()
	{
		return m_list.size();
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameList#add(com.torberel.wcm.repository.IPropertyName)
	 */
	public boolean add(IPropertyName p)
	{
		return m_list.add(p);
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameList#add(int, com.torberel.wcm.repository.IPropertyName)
	 */
	public void add(int index, IPropertyName p)
	{
		m_list.add(index, p);
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameList#contains(com.torberel.wcm.repository.IPropertyName)
	 */
	public boolean contains(IPropertyName propertyName)
	{
		return m_list.contains(propertyName);
	}

	/**
	 * @see com.torberel.wcm.repository.IPropertyNameList#listIterator()
	 */
	public IPropertyNameListIterator listIterator()
	{
		return new PropertyNameListIterator(m_list.listIterator());
	}
	
	/**
	 * Returns the backing list itself; changes to it change this object.
	 */
	public List toList()
	{
		return m_list;
	}
	
	/**
	 * Sorts in place, so the order returned by get and listIterator changes too.
	 */
	public void sort (Comparator c)
	{	
		Collections.sort (m_list, c);
	}

	public String toString()
	{
		return m_list.toString();
	}
	
	/**
	 * Returns the list without any "system" property names, as set before.
	 * 
	 * @return A list without any system property names, or <code>null</code> if none was set. 
	 */	
	public IPropertyNameList getListWithoutSystemPropertyNames()
	{
		return l;
	}
	
	
	void setListWithoutSystemPropertyNames(IPropertyNameList l)
	{
		this.l = l;
	}
	

}
