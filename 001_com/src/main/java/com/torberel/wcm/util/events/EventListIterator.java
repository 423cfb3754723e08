package com.torberel.wcm.util.events;

import java.util.ListIterator;

/**
 * EventListIterator
 * <br>
 *
 */
public final class EventListIterator implements IEventListIterator {

    private ListIterator m_iterator = null;

    /**
     * Constructor.
     *
     * @param iterator   iterator of list of events to iterate
     */
    public EventListIterator(ListIterator iterator) {
        m_iterator = iterator;
    }

    /**
     * See interface documentation.
     *
     * @return see interface documentation
     */
    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    /**
     * See interface documentation.
     *
     * @return see interface documentation
     */
    public IEvent next() {
        return (IEvent)m_iterator.next();
    }
}
