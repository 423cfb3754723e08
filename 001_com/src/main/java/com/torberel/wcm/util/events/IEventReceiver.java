package com.torberel.wcm.util.events;

/**
 * The receiver gets informed about events in the <code><b>received</b></code> method.
 */
public interface IEventReceiver {
    /**
     * Called once per delivered event, for events matching a registration.
     */
    public void received(IEvent event);
}
