package com.torberel.wcm.service.indexmanagement;

import java.util.ListIterator;

/**
 * IIndexFolder iterator class.
 */
public class IndexFolderIterator implements IIndexFolderIterator {

  /**
   * Wraps the given ListIterator without copying, so changes show in the underlying list.
   */
  private ListIterator m_it = null;

  /**
   * Create a new index folder iterator.
   * 
   * @param it ListIterator used for iteration. 
   */
  public IndexFolderIterator (ListIterator it) {
    m_it = it;
  }

  /**
   * Returns a boolean indicating whether the iterator currently has more elements 
   * to traverse, that is, whether a subsequent call to next() will succeed
   * 
   * @return true if one ore more folders can be traversed, false otherwise.
   */
  public boolean hasNext() {
    return m_it.hasNext();
  }
  
  /**
   * The next() method of the IndexFolderIterator will always return an IIndexFolder object.
   * 
   * @return Returns the next element 
   */
  public IIndexFolder next() {
    // The cast requires the list to hold only IIndexFolder objects; any other element throws
    // ClassCastException.
    return (IIndexFolder)m_it.next();

  }
  
  /**
   * The remove() method of the IndexFolderIterator will remove the index folder object
   * from the list of index folders  
   */
  public void remove() {
    // Follows ListIterator.remove: it is allowed only after next() and fails if the list does not
    // support removal.
    m_it.remove();
    return;
  }
}
