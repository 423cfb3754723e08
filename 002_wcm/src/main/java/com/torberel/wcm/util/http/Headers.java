package com.torberel.wcm.util.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP header fields. Names match case-insensitively and keep the spelling they were first given
 * with; keys() lists them in that order. A name added more than once holds all its values, and
 * get returns them joined by ", " (RFC 2616 section 4.2).
 */
public class Headers
{
	private static final class Field
	{
		final String name;
		final List values = new ArrayList(2);
		boolean added;

		Field(String name)
		{
			this.name = name;
		}
	}

	private final Map fields = new LinkedHashMap();

	public Headers()
	{
	}

	private static String key(String name)
	{
		return name.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Adds a value to the field, after those it already has. The field counts as added (see
	 * wasAdded).
	 */
	public void add(String name, String value)
	{
		String k = key(name);
		Field f = (Field) fields.get(k);
		if (f == null)
		{
			f = new Field(name);
			fields.put(k, f);
		}
		f.values.add(value);
		f.added = true;
	}

	/**
	 * Replaces all values of the field by this one.
	 */
	public void set(String name, String value)
	{
		String k = key(name);
		Field f = (Field) fields.get(k);
		if (f == null)
		{
			f = new Field(name);
			fields.put(k, f);
		}
		f.values.clear();
		f.values.add(value);
		f.added = false;
	}

	/**
	 * The field's values joined by ", ", or null if there is no such field.
	 */
	public String get(String name)
	{
		Field f = (Field) fields.get(key(name));
		if (f == null || f.values.isEmpty())
			return null;
		if (f.values.size() == 1)
			return (String) f.values.get(0);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.values.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(f.values.get(i));
		}
		return sb.toString();
	}

	public void remove(String name)
	{
		fields.remove(key(name));
	}

	public void clear()
	{
		fields.clear();
	}

	/**
	 * The field names, as first given.
	 */
	public Iterator keys()
	{
		List names = new ArrayList(fields.size());
		for (Iterator i = fields.values().iterator(); i.hasNext();)
		{
			names.add(((Field) i.next()).name);
		}
		return names.iterator();
	}

	/**
	 * Whether the field was last given through add (rather than set).
	 */
	public boolean wasAdded(String name)
	{
		Field f = (Field) fields.get(key(name));
		return f != null && f.added;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator i = fields.values().iterator(); i.hasNext();)
		{
			Field f = (Field) i.next();
			sb.append(f.name).append(": ").append(get(f.name)).append('\n');
		}
		return sb.toString();
	}
}
