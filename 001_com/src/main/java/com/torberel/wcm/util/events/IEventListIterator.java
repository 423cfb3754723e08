package com.torberel.wcm.util.events;

/**
 * iterator for an IEventList
 */
public interface IEventListIterator {
    /**
     * Forward-only iteration; the interface offers no removal or backward step.
     */
    public boolean hasNext();

    public IEvent next();
}
