/*
 * Declares the index-based list operations for events; in EventList each maps directly to the
 * LinkedList method of the same name, so set and remove return the event previously stored.
 */
package com.torberel.wcm.util.events;

/**
 * Interface for a simple list of events
 */
public interface IEventList {

    public int size();

    public boolean isEmpty();

    public boolean add(IEvent event);

    public IEvent get(int index);

    public IEvent set(int index, IEvent event);

    public void add(int index, IEvent event);

    public boolean addAll(IEventList list);

    public void addLast(IEvent event);

    public void addFirst(IEvent event);

    public IEvent remove(int index);

    public void clear();

    public IEventListIterator listIterator();

    /**
     * Returns a IEventListIterator
     */
    public IEventListIterator listIterator(int index);
}
