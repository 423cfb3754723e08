/*
 * Holds events in a raw LinkedList and forwards each list operation to it, casting results back to
 * IEvent. Copying and addAll read another EventList's backing list directly, and iterators wrap
 * the backing ListIterator in an EventListIterator.
 */
package com.torberel.wcm.util.events;

import java.util.LinkedList;

/**
 * This list implements the interface <code>IEventList</code> and works as a simple proxy for <code>LinkedList</code>
 */
public class EventList implements IEventList {
    private LinkedList list = null;

    /**
     * Default constructor.
     */
    public EventList() {
        list = new LinkedList();
    }

    /**
     * Copyconstructor.
     */
    public EventList(EventList list) {
        // Shallow copy: the new LinkedList shares the same event objects, but adding or removing
        // in one list leaves the other unchanged.
        this.list = new LinkedList(list.list);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean add(IEvent event) {
        return list.add(event);
    }

    public boolean addAll(IEventList list) {
        // The argument must be an EventList, or the cast throws ClassCastException; the result is
        // true only if at least one event was appended.
        return this.list.addAll(((EventList) list).list);
    }

    public IEvent get(int index) {
        // An index outside 0 to size()-1 throws IndexOutOfBoundsException from LinkedList.
        return (IEvent) list.get(index);
    }

    public IEvent set(int index, IEvent event) {
        return (IEvent) list.set(index, event);
    }

    public void add(int index, IEvent event) {
        list.add(index, event);
    }

    public void addLast(IEvent event) {
        list.addLast(event);
    }

    public void addFirst(IEvent event) {
        list.addFirst(event);
    }

    public IEvent remove(int index) {
        return (IEvent) list.remove(index);
    }

    public void clear() {
        list.clear();
    }

    public IEventListIterator listIterator() {
        return new EventListIterator(list.listIterator());
    }

    public IEventListIterator listIterator(int index) {
        return new EventListIterator(list.listIterator(index));
    }

    public String toString() {
        return list.toString();
    }
}
