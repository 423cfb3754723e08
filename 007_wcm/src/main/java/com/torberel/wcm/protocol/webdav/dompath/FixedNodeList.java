/*
 * Presents a Node array as a read-only List, where size, lookups, iteration, equality and hashing
 * all read the array directly and the mutating methods throw UnsupportedOperationException. The
 * inner list iterator walks the same array through a cursor index. The constructor stores the
 * array it is given without copying it, so later changes to that array show through the list.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Node;

/**
 * Wraps an array of <code>Node</code> objects with a <code>List</code>
 * interface.
 */
class FixedNodeList implements List {
    /**
     * Cursor over m_nodes in which m_index is the position of the next element: next returns and
     * then increments, previous decrements and then returns, so next followed by previous yields
     * the same node.
     */
    private class FixedNodeIterator implements ListIterator {
        private int m_index;

        /**
         * Constructor for FixedNodeIterator.
         */
        public FixedNodeIterator() {
            m_index = 0;
        }
        
        /**
         * Constructor for FixedNodeIterator.
         * @param start
         */
        public FixedNodeIterator(int start) {
            // The start index is not checked, so an out-of-range start fails only at the first
            // next or previous.
            m_index = start;
        }
        
        public boolean hasNext() {
            return m_index < m_nodes.length;
        }
        
        public Object next() {
            // There is no bound check here: callers must test hasNext first, since reading past
            // the end fails on the array access.
            return m_nodes[m_index++];
        }
        
        public int previousIndex() {
            return m_index - 1;
        }
        
        public boolean hasPrevious() {
            return m_index > 0;
        }
        
        public Object previous() {
            return m_nodes[--m_index];
        }
        
        public int nextIndex() {
            return m_index;
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        public void set(Object e) {
            throw new UnsupportedOperationException();
        }
        
        public void add(Object o) {
            throw new UnsupportedOperationException();
        }

    }

  /**
   * Backing array, shared with the caller that passed it in.
   */
  private final Node[] m_nodes;

  public FixedNodeList (Node[] nodes)
  {
    m_nodes = nodes;
  }

  /** (non-Javadoc)
   * @see java.util.List#size()
   */
  public int size ()
  {
    return m_nodes.length;
  }

  /** (non-Javadoc)
   * @see java.util.List#isEmpty()
   */
  public boolean isEmpty ()
  {
    return m_nodes.length == 0;
  }

  /** (non-Javadoc)
   * @see java.util.List#toArray(java.lang.Object[])
   */
  public Object[] toArray (Object[] array) 
  {
    // The argument is ignored and the backing array itself is returned, so writes to the result
    // are visible through the list.
    return m_nodes;
  }

  /** (non-Javadoc)
   * @see java.util.List#contains(java.lang.Object)
   */
  public boolean contains(Object o) {
     // equals is called on each element, so o may be null, but the elements themselves must be
     // non-null.
     for (int i = 0; i < m_nodes.length; i++) {
         if (m_nodes[i].equals(o))
             return true;
     }
     return false;
  }

  /** (non-Javadoc)
   * @see java.util.List#iterator()
   */
  public Iterator iterator() {          
      return new FixedNodeIterator();
  }

  /** (non-Javadoc)
   * @see java.util.List#toArray()
   */
  public Object[] toArray() {
      return m_nodes;
  }

  /** (non-Javadoc)
   * @see java.util.List#add(java.lang.Object)
   */
  public boolean add(Object o) {
      throw new UnsupportedOperationException();
  }

  /** (non-Javadoc)
   * @see java.util.List#remove(java.lang.Object)
   */
  public boolean remove(Object o) {
      throw new UnsupportedOperationException();
    }

  /** (non-Javadoc)
   * @see java.util.List#containsAll(java.util.Collection)
   */
  public boolean containsAll(Collection c) {
      // Each element of c is found by a linear scan, so the cost is the size of c times the size
      // of this list.
      Iterator e = c.iterator();
      while (e.hasNext())
          if (!contains(e.next()))
              return false;
      return true;
    }

  /** (non-Javadoc)
   * @see java.util.List#addAll(java.util.Collection)
   */
  public boolean addAll(Collection c) {
      throw new UnsupportedOperationException();
      }

  /** (non-Javadoc)
   * @see java.util.List#addAll(int, java.util.Collection)
   */
  public boolean addAll(int index, Collection c) {
      throw new UnsupportedOperationException();
      }

  /** (non-Javadoc)
   * @see java.util.List#removeAll(java.util.Collection)
   */
  public boolean removeAll(Collection c) {
      throw new UnsupportedOperationException();
      }

  /** (non-Javadoc)
   * @see java.util.List#retainAll(java.util.Collection)
   */
  public boolean retainAll(Collection c) {
      throw new UnsupportedOperationException();
      }

  /** (non-Javadoc)
   * @see java.util.List#clear()
   */
  public void clear() {
      throw new UnsupportedOperationException();
    }

    /** (non-Javadoc)
     * @see java.util.List#set(int, java.lang.Object)
     */
    public Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    /** (non-Javadoc)
     * @see java.util.List#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // Any List with the same size and pairwise equal elements in the same order counts as
        // equal, whatever its class.
        if (o instanceof List) {
            List olist = (List) o;
            if (m_nodes.length != olist.size())
                return false;
            for (int i = 0; i < m_nodes.length; i++) {
                if (!m_nodes[i].equals(olist.get(i)))
                    return false;
            }
            return true;
        } else
            return false;
    }
    
    /** (non-Javadoc)
     * @see java.util.List#hashCode()
     */
    public int hashCode() {
        int hashCode = 1;
        for (int i = 0; i < m_nodes.length; i++) {
            Node obj = m_nodes[i];
            // Same fold as java.util.List.hashCode: starting from 1, elements with hashes 5 and 7
            // give 31 * (31 * 1 + 5) + 7 = 1123.
            hashCode = 31 * hashCode + (obj == null ? 0 : obj.hashCode());
        }
        return hashCode;
    }

    /** (non-Javadoc)
     * @see java.util.List#get(int)
     */
    public Object get(int index) {
        return m_nodes[index];
    }

    /** (non-Javadoc)
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public int lastIndexOf(Object o) {
        // Scans from the end, so a node that appears twice gives its higher index here, while
        // indexOf gives the lower one.
        for (int i = m_nodes.length - 1; i >= 0; i--) {
            if (m_nodes[i].equals(o))
                return i;
        }
        return -1;
    }

    /** (non-Javadoc)
     * @see java.util.List#add(int, java.lang.Object)
     */
    public void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    /** (non-Javadoc)
     * @see java.util.List#remove(int)
     */
    public Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    /** (non-Javadoc)
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public int indexOf(Object o) {
        for (int i = 0; i < m_nodes.length; i++) {
            if (m_nodes[i].equals(o))
                return i;
        }
        return -1;
    }

    /** (non-Javadoc)
     * @see java.util.List#listIterator()
     */
    public ListIterator listIterator() {
        return new FixedNodeIterator();
    }

    /** (non-Javadoc)
     * @see java.util.List#listIterator(int)
     */
    public ListIterator listIterator(int index) {
        // The index is handed to the iterator unchecked.
        return new FixedNodeIterator(index);
    }

    /** (non-Javadoc)
     * @see java.util.List#subList(int, int)
     */
    public List subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Prints each node's toString inside brackets, separated by ", ", so an empty list prints
     * "[]".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        for (int i = 0; i < m_nodes.length; i++) {
            if (i != 0)
                buffer.append(", ");
            buffer.append(m_nodes[i]);
        }
        buffer.append("]");
        return buffer.toString();
    }

}
