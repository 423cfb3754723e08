/*
 * Adapts a java.util.ListIterator to IChannelListIterator, forwarding each call and casting
 * returned elements to IChannel; the wrapped iterator's rules still hold, so remove and set need a
 * preceding next or previous.
 */
package com.torberel.wcm.util.channels.wcm;

import com.torberel.wcm.util.channels.IChannel;
import com.torberel.wcm.util.channels.IChannelListIterator;

import java.util.ListIterator;

public class ChannelListIterator implements IChannelListIterator
{
    /**
     * Iterator over the list that created it; add, remove and set change that list directly.
     */
    private ListIterator m_Iterator;

    public ChannelListIterator(ListIterator iterator)
    {
        m_Iterator = iterator;
    }

    public boolean hasNext()
    {
        return m_Iterator.hasNext();
    }

    public IChannel next()
    {
        return (IChannel)m_Iterator.next();
    }

    public boolean hasPrevious()
    {
        return m_Iterator.hasPrevious();
    }

    public IChannel previous()
    {
        return (IChannel)m_Iterator.previous();
    }

    public int nextIndex()
    {
        return m_Iterator.nextIndex();
    }

    public int previousIndex()
    {
        return m_Iterator.previousIndex();
    }

    public void remove()
    {
        m_Iterator.remove();
    }


    public void set(IChannel channel)
    {
        m_Iterator.set(channel);
    }

    public void add(IChannel channel)
    {
        m_Iterator.add(channel);
    }
}
