/*
 * Adapts a java.util.ListIterator to IRecipientListIterator, forwarding every call and casting
 * returned elements to IRecipient; the wrapped iterator's rules still apply, so remove and set
 * need a preceding next or previous.
 */
package com.torberel.wcm.util.channels.wcm;

import com.torberel.wcm.util.channels.IRecipient;
import com.torberel.wcm.util.channels.IRecipientListIterator;

import java.util.ListIterator;

public class RecipientListIterator implements IRecipientListIterator
{
    /**
     * Iterator over the list that created it; add, remove and set change that list directly.
     */
    private ListIterator m_Iterator;

    public RecipientListIterator(ListIterator iterator)
    {
        m_Iterator = iterator;
    }

    public boolean hasNext()
    {
        return m_Iterator.hasNext();
    }

    public IRecipient next()
    {
        return (IRecipient)m_Iterator.next();
    }

    public boolean hasPrevious()
    {
        return m_Iterator.hasPrevious();
    }

    public IRecipient previous()
    {
        return (IRecipient)m_Iterator.previous();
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

    public void set(IRecipient recipient)
    {
        m_Iterator.set(recipient);
    }

    public void add(IRecipient recipient)
    {
        m_Iterator.add(recipient);
    }
}
