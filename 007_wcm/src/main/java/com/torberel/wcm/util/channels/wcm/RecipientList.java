/*
 * Keeps an ordered list of recipients in a LinkedList with list operations typed to IRecipient,
 * forwarding to that list. Beyond plain list use it compares itself with other recipient lists and
 * expands groups: expand walks the entries, replaces each group by its members and builds a new
 * duplicate-free list through RecipientFactory. Iterators wrap the backing list's ListIterator, so
 * edits through them change this list.
 */
package com.torberel.wcm.util.channels.wcm;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.WcmObject;
import com.torberel.wcm.util.channels.IRecipient;
import com.torberel.wcm.util.channels.IRecipientList;
import com.torberel.wcm.util.channels.IRecipientListIterator;
import com.torberel.wcm.util.channels.RecipientFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;

public class RecipientList extends WcmObject implements IRecipientList
{

    /**
     * Backing list; typed accessors, equals and expand cast its elements to IRecipient, so it must
     * hold only recipients.
     */
    private LinkedList m_List = null;

    /**
     * Adopts the given list without copying, which subList uses after building a fresh list.
     */
    private RecipientList(LinkedList list)
    {
        m_List = list;
    }

    /**
     * Copies element references into a new LinkedList; the lists then change independently but
     * share the recipient objects.
     */
    public RecipientList(RecipientList list)
    {
        m_List = new LinkedList(list.m_List);
    }

     public RecipientList()
    {
        m_List = new LinkedList();
    }

    public String toString()
    {
        return m_List.toString();
    }

    /**
     * Against another RecipientList this compares element by element in order; against any other
     * IRecipientList it checks only equal size and that each of this list's entries is contained
     * there, so order does not matter.
     */
    public boolean equals(Object obj)
    {
        if(obj==null)
        {
            return false;
        }
        else if(obj instanceof RecipientList)
        {
            RecipientList rl = (RecipientList)obj;
            return m_List.equals(rl.m_List);
        }
        else if(obj instanceof IRecipientList)
        {
            IRecipientList irl = (IRecipientList)obj;
            if(irl.size()==m_List.size())
            {
                for(ListIterator iter = m_List.listIterator(); iter.hasNext(); )
                {
                    IRecipient rec = (IRecipient)iter.next();
                    if(!irl.contains(rec))
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the live backing list, not a copy, so changes through it show here.
     */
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

    public boolean contains(IRecipient recipient)
    {
        return m_List.contains(recipient);
    }

    public boolean add(IRecipient recipient)
    {
        return m_List.add(recipient);
    }

    public boolean remove(IRecipient recipient)
    {
        return m_List.remove(recipient);
    }

    public IRecipient get(int index)
    {
        return (IRecipient)m_List.get(index);
    }

    public IRecipient set(int index, IRecipient recipient)
    {
        return (IRecipient)m_List.set(index, recipient);
    }

    public void add(int index, IRecipient recipient)
    {
        m_List.add(index, recipient);
    }

    public void addLast(IRecipient recipient)
    {
        m_List.addLast(recipient);
    }

    public IRecipient remove(int index)
    {
        return (IRecipient)m_List.remove(index);
    }

    public int indexOf(IRecipient recipient)
    {
        return m_List.indexOf(recipient);
    }

    public int lastIndexOf(IRecipient recipient)
    {
        return m_List.lastIndexOf(recipient);
    }

    public IRecipientListIterator listIterator()
    {
        return new RecipientListIterator(m_List.listIterator());
    }

    public IRecipientListIterator listIterator(int index)
    {
        return new RecipientListIterator(m_List.listIterator(index));
    }

    /**
     * Copies elements from index inclusive to ubound exclusive into a new, independent list; e.g.
     * (0, 2) on [a, b, c] gives [a, b].
     */
    public IRecipientList subList(int index, int ubound)
    {
        return new RecipientList(new LinkedList(m_List.subList(index, ubound)));
    }

    /**
     * Stable in-place sort; recipients the comparator ranks equal keep their relative order.
     */
    public void sort(Comparator comparator)
    {
        Collections.sort(m_List, comparator);
    }

    /**
     * Flattens one level of groups: a group's members are added in place of the group, but a
     * member that is itself a group is added as it is. Null entries are skipped and contains keeps
     * only the first occurrence; e.g. [g{a, b}, a, c] yields [a, b, c]. This list is left
     * unchanged.
     */
    public IRecipientList expand() throws WcmException
    {
        IRecipientList subscribedExpanded = RecipientFactory.getInstance().createRecipientList();
        for(ListIterator ri = m_List.listIterator(); ri.hasNext(); )
        {
            IRecipient subscribedtemp = (IRecipient)ri.next();
            if(subscribedtemp!=null)
            {
                if(subscribedtemp.isGroup())
                {
                    IRecipientList subscribedexp = subscribedtemp.getGroupMembers();
                    for(IRecipientListIterator it2 = subscribedexp.listIterator();it2.hasNext();)
                    {
                        IRecipient recipient = it2.next();
                        if(recipient!=null)
                        {
                            if(!subscribedExpanded.contains(recipient))
                            {
                                subscribedExpanded.add(recipient);
                            }
                        }
                    }
                }
                else if(!subscribedExpanded.contains(subscribedtemp))
                {
                    subscribedExpanded.add(subscribedtemp);
                }
            }
        }
        return subscribedExpanded;
    }

}
