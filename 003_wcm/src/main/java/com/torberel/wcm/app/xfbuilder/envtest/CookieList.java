package com.torberel.wcm.app.xfbuilder.envtest;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A list of Cookie objects. There is at most one cookie with the same
 * name, domain and path in this list.
 */
class CookieList extends Hashtable {
	
	/**
	 * The table is used as a set, where keys are cookies and every value is this marker.
	 */
	private static final Object CONTAINS = new Object();
	
	public void addCookie(Cookie c) {
		// The old entry is removed first because Hashtable.put keeps the existing equal key.
		// Without the removal, the new value and expiry would be lost.
		if (this.containsKey(c))
			this.remove(c);
		this.put(c, CONTAINS);
	}
	
	public void addAllCookies(CookieList l) {
		Enumeration en = l.keys();
		while (en.hasMoreElements()) {
			this.addCookie((Cookie) en.nextElement());
		}
	}

	/**
	 * Gets the cookie string, as it is sent in the http header for a given request.
	 * Cookies with the same name are ordered by descending path length.
	 */
	public String getCookieString(URL req) {
		// Only consecutive matches with the same name are ordered, starting at nameIdx, that
		// name's first position. Each one is inserted before the first entry whose path is no
		// longer than its own, so "/a/b" lands before "/".
		Vector v = new Vector();
		Enumeration en = this.keys();
		String lastName = null;
		int nameIdx = 0;
		while (en.hasMoreElements()) {
			Cookie c = (Cookie) en.nextElement();
			if (c.matches(req)) {
				if (lastName == null) {
					v.addElement(c);
					lastName = c.getName();
				} else if (lastName.equals(c.getName())) {
					int idx = nameIdx;
					for (; idx<v.size(); idx++) {
						Cookie c2 = (Cookie) v.elementAt(idx);
						if (c2.getPath().length() <= c.getPath().length())
							break;
					}
					if (idx == v.size())
						v.addElement(c);
					else
						v.insertElementAt(c, idx);
				} else {
					v.addElement(c);
					lastName = c.getName();
					nameIdx = v.size() - 1;
				}
			}
		}
		StringBuffer ret = new StringBuffer();
		en = v.elements();
		while (en.hasMoreElements()) {
			Cookie c = (Cookie) en.nextElement();
			// Entries are joined as "a=1; b=2".
			if (ret.length() > 0)
				ret.append("; ");
			ret.append(c.toString());
		}
		return ret.toString();
	}
	
}
