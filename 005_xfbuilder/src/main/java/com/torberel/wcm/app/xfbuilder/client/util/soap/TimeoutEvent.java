package com.torberel.wcm.app.xfbuilder.client.util.soap;

import java.util.EventObject;

/**
 * An event of this type is fired each time a <code>Timeout</code>
 * Thread timed out.
 * @see com.torberel.wcm.app.xfbuilder.client.util.soap.Timeout
 */
public class TimeoutEvent extends EventObject {
	/**
	 * Creates a new TimeoutEvent
	 * @param source	The reference to the Object that fired this event.
	 */
	public TimeoutEvent (Object source) {
		super(source);
	}
}
