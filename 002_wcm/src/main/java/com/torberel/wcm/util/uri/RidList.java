/*
 * Keeps an ordered list of RID values that allows duplicates, backed by an untyped ArrayList. The
 * String constructor and addAll(String) split the input on ';' and build each RID with RID.getRID.
 * toString joins the elements' string forms with ';' between them, the reverse of that parsing.
 * Iteration goes through RidIterator wrapping the list's ListIterator. getContainedList hands the
 * backing list itself, not a copy, to subclasses and to package classes such as RidSet.
 */
package com.torberel.wcm.util.uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class RidList implements IRidList
{
	private final List list;
	
	public RidList()
	{
		list = new ArrayList();
	}

	public RidList(String rids)
	{
		this();
		addAll(rids);
	}

	public RidList(RID[] rids)
	{
		list = new ArrayList(rids.length);
		for (int i = 0; i < rids.length; i++)
		{
			list.add(rids[i]);
		}
	}

	public RidList(RidList list)
	{
		this.list = new ArrayList(list.list);
	}

	public int size()
	{
		return list.size();
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	public boolean add(RID rid)
	{
		return list.add(rid);
	}

	public boolean addAll(IRidList list)
	{
		// Casts the argument to RidList to reach its backing list, so any other IRidList
		// implementation throws ClassCastException.
		return this.list.addAll(((RidList)list).list);
	}

	public boolean addAll(String rids)
	{
		// Empty tokens are skipped, so "a;;b" yields two RIDs. They are collected in a temporary
		// list first, so if RID.getRID throws, nothing has been added yet.
		StringTokenizer tokenizer = new StringTokenizer(rids, ";",false);
		RidList ridList = new RidList();
		
		while (tokenizer.hasMoreElements())
		{
			ridList.add(RID.getRID(tokenizer.nextToken()));	
		}
		
		return addAll(ridList);
	}

	public RID get(int index)
	{
		return (RID)list.get(index);
	}

	public RID set(int index, RID rid)
	{
		return (RID)list.set(index, rid);
	}

	public void add(int index, RID rid)
	{
		list.add(index, rid);
	}
	
	public void addLast(RID rid)
	{
		list.add(rid);
	}
	
	public void addFirst(RID rid)
	{
		list.add(0, rid);
	}
	
	public RID remove(int index)
	{
		return (RID)list.remove(index);
	}
	
	public IRidIterator listIterator()
	{
		return new RidIterator(list.listIterator());
	}
	public IRidIterator listIterator(int index)
	{
		return new RidIterator(list.listIterator(index));
	}


	public boolean contains(RID rid)
	{
		return list.contains(rid);
	}
	
	public String toString()
	{
		RID rid = null;
		String result = "";
		
		IRidIterator i = listIterator();
		while (i.hasNext())
		{
			rid = i.next();
			result += rid.toString();
			
			if (i.hasNext())
			{
				result += ";";
			}
		}
		
		return result;
	}
	
	protected List getContainedList()
	{
		return list;
	}
	/**
	 * sorts the list in place via the specified comparator
	 * @param comp
	 */
	public void sort(Comparator comp)
	{
		Collections.sort(list,comp);
	}
	

}
