package com.torberel.wcm.util.events;

import java.util.Locale;

/**
 * Maps a received event onto a list of events.
 */
public interface IEventMapper {
    public String getID();

    public String getDescription();

    public String getDescription(Locale locale);

    /**
     * Maps one event to exactly one event; getEvents lists the set.
     */
    public IEvent map(IEvent mappedEvent);

    public IEventList getEvents(IEventBroker eventBroker);
}
