package com.torberel.wcm.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the filterobjekt for Properies
 * 
 */
public final class PropertySelectorItemList
{

	/**
	 * Holds only PropertySelectorItem instances; every constructor and add enforces this.
	 */
	private List list = new ArrayList();

	public PropertySelectorItemList() {
    }

	/**
	 * @param psilist a List that consists only of PropertySelectorItem if it's another object 
     * then PropertySelectorItem the constructor throws an IllegalArgumentException
	 */

	public PropertySelectorItemList(List psilist)
	{
		if (psilist == null)
		{
			throw new NullPointerException("The parameter psilist must not be <null>");
		}

		for (int i=0; i<psilist.size(); i++)
		{
			// A null element also fails this instanceof test and throws IllegalArgumentException.
			if (!(psilist.get(i) instanceof PropertySelectorItem))
			{
				throw new IllegalArgumentException("The parameter psilist <" + psilist + "> must not contain elements of type <" + psilist.get(i) + ">");
			}
			
			this.list.add(psilist.get(i));
		}
	}
	
	public PropertySelectorItemList(PropertySelectorItemList psilist)
	{
		if (psilist == null)
		{
			throw new NullPointerException("The parameter psilist must not be <null>");
		}
		
		// A shallow copy: both lists share the same item instances.
		for (int i=0; i<psilist.size(); i++)
		{
			this.list.add(psilist.get(i));
		}
	}

	/**
	 * @see java.util.List#size()
	 */
	public int size()
	{
		return list.size();
	}

	/**
	 * @param index 
	 * @return the Object with the index
	 */
	public PropertySelectorItem get(int index)
	{
		return (PropertySelectorItem) list.get(index);
	}

	/**
	 * Adds the object PropertySelectorItem to the list at the end of the list
	 * 
	 * @param item an PropertySelectorItem that should be added to the list
	 * @return true if the add was successfull
	 */
	public boolean add(PropertySelectorItem item)
	{
		// Nulls are rejected here, so get never returns null.
		if (item == null)
		{
			throw new NullPointerException("The parameter item must not be <null>");
		}
		
		return list.add(item);
	}
	
	/**
	 * Removes the PropertySelectorItem item from the list
	 * 
	 * @param item an Object that should be removed from the list
	 * @return true if remove was successfull
	 */
	public boolean remove(PropertySelectorItem item)
	{
		if (item == null)
		{
			throw new NullPointerException("The parameter item must not be <null>");
		}

		// PropertySelectorItem does not override equals, so only the same instance is found and
		// removed.
		return list.remove(item);
	}

	/**
	 * @param o Object 
	 * @return true if the list contains the parameter o
	 */
	public boolean contains(Object o)
	{
		// Compares by equals, which for PropertySelectorItem means identity.
		return list.contains(o);
	}

}
