package com.torberel.wcm.util.uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a HashSet of RID values, so duplicates collapse by RID equals and hashCode, and iteration
 * order is unspecified. Each copying constructor builds a new HashSet rather than sharing the
 * given collection. Iteration goes through RidIterator, and toArray returns a typed RID array.
 */
public class RidSet implements IRidSet
{
	private final Set set;
	
	public RidSet(Set setOfRids)
	{
		set = new HashSet(setOfRids);	
	}

	public RidSet(RidList ridList)
	{
		set = new HashSet(ridList.getContainedList());	
	}		
		
	public RidSet(int initialCapacity, float loadFactor)
	{
		set = new HashSet(initialCapacity, loadFactor);	
	}
	
	public RidSet(int initialCapacity)
	{
		set = new HashSet(initialCapacity);	
	}		

	public RidSet()
	{
		set = new HashSet();	
	}		

	public RidSet(RidSet ridSet)
	{
		set = new HashSet(ridSet.set);	
	}
	
	public RidSet(IRidList ridList)
	{
		// A RidList is copied straight from its backing list. Any other IRidList is walked with
		// its iterator into a set presized to its size.
		if (ridList instanceof RidList)
		{
			set = new HashSet(((RidList)ridList).getContainedList());
		}
		else
		{
			set = new HashSet(ridList.size());
			
			IRidIterator i = ridList.listIterator();
			
			while (i.hasNext())
			{
				set.add(i.next());	
			}
		}
	}

	public boolean isEmpty()
	{
		return set.isEmpty();
	}
	
	public int size()
	{
		return set.size();
	}
	
	public boolean add(RID rid)
	{
		return set.add(rid);
	}
	
	public boolean contains(RID rid)
	{
		return set.contains(rid);
	}

	public boolean remove(RID rid)
	{
		return set.remove(rid);
	}

	public IRidIterator iterator()
	{
		return new RidIterator(set.iterator());
	}

	public RID[] toArray()
	{
		return (RID[])set.toArray(new RID[set.size()]);
	}

}
