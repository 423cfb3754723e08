/*
 * Keeps an ordered list of channels in a LinkedList and offers list operations typed to IChannel,
 * almost all of them forwarding straight to that list. Positional methods accept indexes as
 * LinkedList does and throw IndexOutOfBoundsException outside them. Iterators wrap the list's own
 * ListIterator, so edits made through them change this list.
 */
package com.torberel.wcm.util.channels.wcm;

import com.torberel.wcm.WcmObject;
import com.torberel.wcm.util.channels.IChannel;
import com.torberel.wcm.util.channels.IChannelList;
import com.torberel.wcm.util.channels.IChannelListIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class ChannelList extends WcmObject implements IChannelList
{

    /**
     * Backing list for every method; get, set, remove(int) and the iterator cast its elements to
     * IChannel, so it must hold only channels.
     */
    private LinkedList m_List = null;

    /**
     * Adopts the given list without copying, which lets subList hand over the list it just built.
     */
    private ChannelList(LinkedList list)
    { 
        m_List = list;
    }

    /**
     * Copies the element references into a new LinkedList, so the two lists change independently
     * but share the channel objects.
     */
    public ChannelList(ChannelList list)
    { 
        m_List = new LinkedList(list.m_List);
    }

     public ChannelList()
    { 
        m_List = new LinkedList();
    }

    public String toString()
    { 
        return m_List.toString();
    }

    public Collection asCollection()
    { 
        return m_List;
    }

    public boolean isEmpty()
    {
        return m_List.isEmpty();
    }

    public int size()
    {
        return m_List.size();
    }

    public boolean contains(IChannel channel)
    {
        return m_List.contains(channel);
    }

    public boolean add(IChannel channel)
    {
        return m_List.add(channel);
    }

    public boolean remove(IChannel channel)
    {
        return m_List.remove(channel);
    }

    public IChannel get(int index)
    {
        return (IChannel)m_List.get(index);
    }

    public IChannel set(int index, IChannel channel)
    {
        return (IChannel)m_List.set(index, channel);
    }

    public void add(int index, IChannel channel)
    {
        m_List.add(index, channel);
    }

    public void addLast(IChannel channel)
    { 
        m_List.addLast(channel);
    }

    public IChannel remove(int index)
    {
        return (IChannel)m_List.remove(index);
    }

    public int indexOf(IChannel channel)
    {
        return m_List.indexOf(channel);
    }

    public int lastIndexOf(IChannel channel)
    {
        return m_List.lastIndexOf(channel);
    }

    public IChannelListIterator listIterator()
    {
        return new ChannelListIterator(m_List.listIterator());
    }

    public IChannelListIterator listIterator(int index)
    {
        return new ChannelListIterator(m_List.listIterator(index));
    }

    /**
     * Copies the range from index inclusive to ubound exclusive into a new, independent list; e.g.
     * (1, 3) on five channels gives the second and third.
     */
    public IChannelList subList(int index, int ubound)
    {
        return new ChannelList(new LinkedList(m_List.subList(index, ubound)));
    }
    
    /**
     * Sorts in place; Collections.sort is stable, so channels the comparator ranks equal keep
     * their order.
     */
    public void sort(Comparator comparator)
    {
        Collections.sort(m_List, comparator);
    }

}
