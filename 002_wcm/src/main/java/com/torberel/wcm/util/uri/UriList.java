/*
 * Keeps URI entries in insertion order and lets them be read and changed by index, by iterator or
 * as a single separated string. Every change goes straight to the one backing list, and bad
 * indexes raise the list's own IndexOutOfBoundsException.
 */
package com.torberel.wcm.util.uri;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Ordered URI list backed by an ArrayList; duplicates are allowed.
 */
public class UriList implements IUriList
{
	private final List list;

	public UriList()
	{
		list = new ArrayList();
	}

	public int size()
	{
		return list.size();
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	public boolean add(URI uri)
	{
		return list.add(uri);
	}

	public URI get(int index)
	{
		return (URI) list.get(index);
	}

	public URI set(int index, URI newValue)
	{
		return (URI) list.set(index, newValue);
	}

	public void add(int index, URI uri)
	{
		list.add(index, uri);
	}

	public boolean addAll(IUriList other)
	{
		boolean changed = false;
		// ArrayList.add always returns true, so the result is true exactly when other had at least
		// one entry.
		for (IUriIterator i = other.listIterator(); i.hasNext();)
		{
			changed |= list.add(i.next());
		}
		return changed;
	}

	/**
	 * Entries are separated by ';' and empty tokens are skipped.
	 */
	public boolean addAll(String uris)
	{
		boolean changed = false;
		// A string made only of separators adds nothing and returns false; each other token
		// becomes one new URI.
		StringTokenizer tokenizer = new StringTokenizer(uris, SEPARATOR, false);
		while (tokenizer.hasMoreTokens())
		{
			changed |= list.add(new URI(tokenizer.nextToken()));
		}
		return changed;
	}

	public void addLast(URI uri)
	{
		list.add(uri);
	}

	public void addFirst(URI uri)
	{
		// Inserting at 0 shifts every existing entry up one index.
		list.add(0, uri);
	}

	public URI remove(int index)
	{
		return (URI) list.remove(index);
	}

	public IUriIterator listIterator()
	{
		return new UriIterator(list.listIterator());
	}

	public IUriIterator listIterator(int fromIndex)
	{
		return new UriIterator(list.listIterator(fromIndex));
	}

	/**
	 * Joins entries with ';'. An empty list gives "".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
		{
			if (i > 0)
				sb.append(SEPARATOR);
			// Each entry is written through its toString, so addAll(String) on this output builds
			// the same number of entries only if no entry's text holds the separator.
			sb.append(list.get(i));
		}
		return sb.toString();
	}
}
