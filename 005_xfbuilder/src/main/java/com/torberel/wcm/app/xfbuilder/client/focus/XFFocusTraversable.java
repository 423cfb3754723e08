/*
 * Contract for components the focus manager can move to; requestXFFocus reports whether focus was
 * taken.
 */
package com.torberel.wcm.app.xfbuilder.client.focus;

public interface XFFocusTraversable {
	public abstract boolean requestXFFocus();
	
}
