package com.torberel.wcm.repository;

import java.util.LinkedList;
import java.util.List;

/**
 * Container for collecting PropertyChangeResult.
 */
public class PropertyChangeResultCollection {
  private List list = null;

  public PropertyChangeResultCollection() {
    this.list = new LinkedList();
  }

  public PropertyChangeResultCollection(PropertyChangeResultCollection collection) {
    // Copies the list, so later adds to either collection do not affect the other; the result
    // objects themselves are shared.
    this.list = new LinkedList(collection.list);
  }

  public int size() {
    return (list.size());
  }

  public boolean isEmpty() {
    return (list.isEmpty());
  }

  public boolean add(PropertyChangeResult result) {
    return (list.add(result));
  }

  /**
   * @return An iterator over the collected results, in the order they were added.
   */
  public PropertyChangeResultIterator iterator() {
    // The iterator reads the live list, so adding while iterating makes the next call fail.
    return new PropertyChangeResultIterator(list.iterator());
  }
}
