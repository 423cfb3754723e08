/*
 * Callback that receives this package's own PropertyChangeEvent rather than the java.beans class
 * of that name.
 */
package com.torberel.wcm.app.xfbuilder.client.event;

public interface PropertyChangeListener {
	public void propertyChanged(com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeEvent e);
}
