/*
 * Declares a two-way cursor over an IResourceList, shaped like java.util.ListIterator, including
 * remove, set and add.
 */
package com.torberel.wcm.repository;

public interface IResourceListIterator {
  public boolean hasNext();

  public IResource next();
  
  public boolean hasPrevious();
  
  public IResource previous();
  
  public int nextIndex();
  
  public int previousIndex();
  
  public void remove();
  
  public void set(IResource res);
  
  public void add(IResource res);
}
