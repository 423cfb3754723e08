package com.torberel.wcm.app.xfbuilder.client.util.split;

import java.util.EventListener;

/**
 * This defines a listener which can listen at
 * a <code>ExpandableSplitPane</code> and which will be notified
 * if the state of the <code>ExpandableSplitPane</code>is changed.
 */
public interface ExpandListener extends EventListener {
	/**
	 * This method will be called each time a state change occurs.
	 * @param event	This event contains information about what exactly happened.
	 */
	public void expandStateChanged(ExpandEvent event);
}
