/*
 * Declares a List-like container of IResource with indexed get, set, add and remove, iteration
 * through IResourceListIterator, and sorting with a raw Comparator. It adds union, intersection
 * and difference with another IResourceList, each returning an IResourceList.
 */
package com.torberel.wcm.repository;

import java.util.Comparator;

public interface IResourceList {
  public int size();

  public boolean containsResource(IResource res);

  public boolean add(IResource res);

  public boolean addAll(IResourceList resList);

  public boolean remove(IResource res);

  public IResource get(int index);

  public IResource set(int index, IResource res);

  public void add(int index, IResource res);

  public IResource remove(int index);

  public int indexOf(IResource res);

  public int lastIndexOf(IResource res);

  public IResourceListIterator listIterator();

  public IResourceListIterator listIterator(int index);

  public IResourceList subList(int fromIndex, int toIndex);

  public void sort(Comparator comp);

  public IResourceList union(IResourceList resList);

  public IResourceList intersection(IResourceList resList);

  public IResourceList difference(IResourceList resList);
}
