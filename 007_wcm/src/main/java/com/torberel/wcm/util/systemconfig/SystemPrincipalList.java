/*
 * Holds system principals in a fixed array built from a list and hands out iterators over it;
 * SystemConfig also reads the package-level array directly.
 */
package com.torberel.wcm.util.systemconfig;

import java.util.List;

public class SystemPrincipalList implements ISystemPrincipalList {
	private static final ISystemPrincipal[] EMPTY = new ISystemPrincipal[0];
	final ISystemPrincipal[] principals;

	public SystemPrincipalList(List list) {
		this.principals = (ISystemPrincipal[])list.toArray(EMPTY);
	}

	public ISystemPrincipalListIterator iterator() {
		return new SystemPrincipalListIterator(this.principals);
	}
}
