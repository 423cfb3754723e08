package com.torberel.wcm.protocol.webdav.dompath;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles java.lang.String objects that contain surrogate pairs.
 */
public final class UnicodeString
{
	/**
	 * begin of surrogate pair range
	 */
	private final int MIN_ESCAPE = 0xD800;

	/**
	 * end of surrogate pair range
	 */
	private final int MAX_ESCAPE = 0xDBFF;

	/**
	 * The string to handle
	 */
	private final String m_s;

	/**
	 * The number of java characters
	 */
	private final int m_jlength;

	/**
	 * The number of unicode characters
	 */
	private final int m_ulength;

	/**
	 * Boolean field that indicates the presence of escape sequences (surrogate pairs)
	 */
	private final boolean m_hasEscapes;

	/**
	 * Constructor for receiving the background string to handle.
	 * @param s the string to handle
	 */
	public UnicodeString(String s)
	{
		m_s = s;
		m_jlength = m_s.length();
		// ulength() reads m_s and m_jlength, so both must be set first.
		m_ulength = ulength();
		m_hasEscapes = m_jlength != m_ulength;
	}

	/**
	 * Method length calculates the length of the string regarding the escape sequences.
	 * @return int, the corrected length of the string.
	 */
	public final int length()
	{
		return m_ulength;
	}

	/**
	 * Method substr calculates the substring with the correct escape sequences.
	 * @param from begin of substring
	 * @return String the corrected substring
	 */
	public final String substr(int from)
	{
		if (m_hasEscapes)
		{
			int jfrom = jposition(from);
			return m_s.substring(jfrom);
		}
		else return m_s.substring(from);
	}

	/**
	 * Method substr calculates the substring with the correct escape sequences.
	 * @param from begin of substring
	 * @param to end of substring
	 * @return String the corrected substring
	 */
	public final String substr(int from, int to)
	{
		if (m_hasEscapes)
		{
			int jfrom = jposition(from);
			int jto = jposition(to);
			return m_s.substring(jfrom, jto);
		}
		else return m_s.substring(from, to);
	}

	/**
	 * Method toString representation of the string.
	 * @return String the background string.
	 */
	public final String toString()
	{
		return m_s;
	}

	/**
	 * Method translate translates a character from a character of the "from" string to the character at the same position of the "to" string.
	 * @param from characters to replace
	 * @param to replacement characters
	 * @return the translated string
	 */
	public final String translate(String from, String to)
	{
		Map map = buildTranslationMap(from, to);
		// Sized to the source length, which fits the usual case of one-to-one replacement.
		StringBuffer sb = new StringBuffer(m_jlength);
		char[] composite = new char[2];
		for (int i = 0; i < m_jlength; ++i)
		{
			int c = (int) m_s.charAt(i);
			String trans;
			// A high surrogate with a following char is looked up as a two-char String key; a high
			// surrogate in last place falls through as a single Character.
			if (c >= MIN_ESCAPE && c <= MAX_ESCAPE && i + 1 < m_jlength)
			{
				composite[0] = (char) c;
				composite[1] = m_s.charAt(++i);
				trans = (String) map.get(new String(composite));
				if (trans != null) sb.append(trans);
				else sb.append(composite);
			}
			else
			{
				// Single chars are looked up as Character keys, matching how buildTranslationMap
				// stores them.
				trans = (String) map.get(new Character((char) c));
				if (trans != null) sb.append(trans);
				else sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/**
	 * Method equals compares this object with the reference object.
	 * @param other object to compare with
	 * @return true, if equal, otherwise false
	 */
	public final boolean equals(Object other)
	{
		if (other == null) return false;
		// A plain String with the same content also compares equal.
		if (other instanceof UnicodeString) return m_s.equals(other.toString());
		return m_s.equals(other);
	}

	/**
	 * Method jposition returns the java position of an unicode position.
	 * @param upos unicode position
	 * @return position
	 */
	private final int jposition(int upos)
	{
		for (int i = 0; i < m_jlength; ++i)
		{
			int c = (int) m_s.charAt(i);
			if (c < MIN_ESCAPE || c > MAX_ESCAPE)
			{
				if (--upos < 0) return (i > 0 && m_s.charAt(i - 1) >= MIN_ESCAPE && m_s.charAt(i - 1) <= MAX_ESCAPE) ? i - 1 : i;
			}
		}
		return m_jlength;
	}

	/**
	 * Method ulength returns the number of unicode characters.
	 * @return the number of unicode characters
	 */
	private final int ulength()
	{
		int ulength = 0;
		for (int i = 0; i < m_jlength; ++i)
		{
			int c = (int) m_s.charAt(i);
			// Chars outside D800-DBFF count once each, so a surrogate pair counts as one
			// character: "a", a pair and "b" is 4 chars but length 3.
			if (c < MIN_ESCAPE || c > MAX_ESCAPE) ++ulength;
		}
		return ulength;
	}

	/**
	 * Method buildTranslationMap maps each character of "from" to the character at the same position of "to",
	 * or to the empty string if "to" is shorter.
	 */
	private final Map buildTranslationMap(String from, String to)
	{
		int flen = from.length();
		int tlen = to.length();
		// About 5/3 of the entry count keeps a map at the default 0.75 load factor under its
		// resize threshold; six characters give a capacity of 10.
		Map map = new HashMap(flen * 5 / 3);
		char[] composite = new char[2];
		int tindex = 0;
		StringBuffer sb = new StringBuffer(tlen);
		for (int i = 0; i < flen; ++i)
		{
			int c = (int) from.charAt(i);
			// Once "to" runs out, remaining "from" characters map to "", so translate drops them:
			// "abc" with "ab" to "x" gives "xc".
			String target = "";
			if (tindex < tlen)
			{
				sb.setLength(0);
				int ct = (int) to.charAt(tindex++);
				sb.append((char) ct);
				// A surrogate pair in "to" is consumed as one replacement.
				if (ct >= MIN_ESCAPE && ct <= MAX_ESCAPE && tindex < tlen)
				{
					sb.append(to.charAt(tindex++));
					target = sb.toString();
				}
				else
				{
					target = sb.toString();
				}
			}
			if (c >= MIN_ESCAPE && c <= MAX_ESCAPE && i + 1 < flen)
			{
				composite[0] = (char) c;
				composite[1] = from.charAt(++i);
				// A repeated "from" character is overwritten by its later mapping: "aa" to "xy"
				// maps "a" to "y".
				map.put(new String(composite), target);
			}
			else
			{
				map.put(new Character((char) c), target);
			}
		}
		return map;
	}
}
