/*
 * Keeps an ordered list of IEvent objects backed by a LinkedList. Each call is passed straight
 * through, and results are cast back to IEvent. Index-based calls follow LinkedList rules, so an
 * index outside the range throws IndexOutOfBoundsException.
 */
package com.torberel.wcm.util.events;

import java.util.LinkedList;

public class EventList implements IEventList
{
    private LinkedList list = null;

    public EventList()
    {
        list = new LinkedList();
    }

    public EventList(EventList el)
    {
        // Copies the other list's element references into a new LinkedList. Later adds or removes
        // on either list leave the other unchanged, while the events themselves stay shared.
        list = new LinkedList(el.list);
    }   

    public int size()
    {
        return list.size();
    }

    public boolean isEmpty()
    {
        return list.isEmpty();
    }         

    public boolean add(IEvent event)
    {
        return list.add(event);
    }
    
    public boolean addAll(IEventList collection)
    {
        // The argument must be an EventList because its internal list is read directly; any other
        // IEventList implementation fails the cast with ClassCastException.
        return list.addAll(((EventList)collection).list);    
    }

    public IEvent get(int index)
    {
        return (IEvent)list.get(index);
    }

    public IEvent set(int index, IEvent event)
    {
        return (IEvent)list.set(index, event);
    }

    public void add(int location, IEvent event)
    {
        list.add(location, event);
    }
         
    public void addLast(IEvent event)
    {
        list.addLast(event);
    }
        
    public void addFirst(IEvent event)
    {
        list.addFirst(event);
    }                    

    public IEvent remove(int location)
    {
        return (IEvent)list.remove(location);
    }

    public void clear()
    {
        list.clear();
    }

    public IEventListIterator listIterator()
    {
         return new EventListIterator(list.listIterator());
    }

    public IEventListIterator listIterator(int index)
    {
         return new EventListIterator(list.listIterator(index));
    }
        
    public String toString()
    {
         return list.toString();
    }    
}
