package com.torberel.wcm.util.events;

/**
 * The Interface defines an EventSender
 */
public interface IEventSender {
    /**
     * <p>Returns that list of events with which the sender was registered
     */
    public IEventList getEvents();
}
