package com.torberel.wcm.repository;

import java.util.Iterator;

/**
 * A PropertyChangeResultIterator is an Iterator over the elements contained in
 * a PropertyChangeResultCollection.
 *
 * @see PropertyChangeResultCollection#iterator() 
 */
public class PropertyChangeResultIterator {

  private Iterator it = null;

  /**
   * Returns a PropertyChangeResultIterator which uses
   * the specified java.util.Iterator for iteration.
   * @param it The java.util.Iterator to use for iteration.
   */
  public PropertyChangeResultIterator(Iterator it) {
    this.it = it;
  }

  public boolean hasNext() {
    return it.hasNext();
  }

  public PropertyChangeResult next() {
    // Casts every element; anything else in the backing iterator raises ClassCastException.
    return (PropertyChangeResult) it.next();
  }
}
