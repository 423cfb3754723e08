package com.torberel.wcm.environmenttest.base.test.event;

import java.util.EventListener;

/**
 * Listener for {@link RuntimeQueryEvent RuntimeQueryEvent} objects.
 * It is required that this listener fills in the runtime queries within the event object.
 */
public interface RuntimeQueryListener extends EventListener {

	/**
     * Fires that a test computation needs to enquire values from the user.
     * In this event the UserQuery objects have to be filled in with the values
     * entered by the user.
     */
    void runtimeQuery( RuntimeQueryEvent evt );

}
