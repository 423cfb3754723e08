package com.torberel.wcm.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The implementation of {@link IResourceList}: an ordered list of resources. Resource handles are
 * created per access, so two handles count as the same resource when their RIDs are equal.
 */
public class ResourceList implements IResourceList
{
  protected List m_list = null;

  public ResourceList()
  {
    m_list = new ArrayList();
  }

  /**
   * copy constructor; the resources themselves are shared
   */
  public ResourceList(ResourceList resourceList)
  {
    m_list = new ArrayList(resourceList.m_list);
  }

  private ResourceList(List list)
  {
    m_list = list;
  }

  /**
   * A resource whose RID can't be read counts as different from every other handle.
   */
  private static boolean same(IResource a, IResource b)
  {
    if (a == b) return true;
    if (a == null || b == null) return false;
    try
    {
      return a.getRID() != null && a.getRID().equals(b.getRID());
    }
    catch (ResourceException ex)
    {
      return false;
    }
  }

  public int size()
  {
    return m_list.size();
  }

  public boolean containsResource(IResource res)
  {
    return indexOf(res) >= 0;
  }

  public boolean add(IResource res)
  {
    return m_list.add(res);
  }

  public boolean addAll(IResourceList resList)
  {
    boolean changed = false;
    for (int i = 0; i < resList.size(); i++)
      changed |= m_list.add(resList.get(i));
    return changed;
  }

  public boolean remove(IResource res)
  {
    int i = indexOf(res);
    if (i < 0) return false;
    m_list.remove(i);
    return true;
  }

  public IResource get(int index)
  {
    return (IResource) m_list.get(index);
  }

  public IResource set(int index, IResource res)
  {
    return (IResource) m_list.set(index, res);
  }

  public void add(int index, IResource res)
  {
    m_list.add(index, res);
  }

  public IResource remove(int index)
  {
    return (IResource) m_list.remove(index);
  }

  public int indexOf(IResource res)
  {
    for (int i = 0; i < m_list.size(); i++)
      if (same(res, (IResource) m_list.get(i))) return i;
    return -1;
  }

  public int lastIndexOf(IResource res)
  {
    for (int i = m_list.size() - 1; i >= 0; i--)
      if (same(res, (IResource) m_list.get(i))) return i;
    return -1;
  }

  public IResourceListIterator listIterator()
  {
    return new ResourceListIterator(m_list.listIterator());
  }

  public IResourceListIterator listIterator(int index)
  {
    return new ResourceListIterator(m_list.listIterator(index));
  }

  /**
   * A new list holding the resources between fromIndex (inclusive) and toIndex (exclusive).
   */
  public IResourceList subList(int fromIndex, int toIndex)
  {
    return new ResourceList(new ArrayList(m_list.subList(fromIndex, toIndex)));
  }

  public void sort(Comparator comp)
  {
    Collections.sort(m_list, comp);
  }

  /**
   * A new list: the resources of this list, then those of resList not in this list.
   */
  public IResourceList union(IResourceList resList)
  {
    ResourceList result = new ResourceList(this);
    for (int i = 0; i < resList.size(); i++)
      if (!containsResource(resList.get(i))) result.add(resList.get(i));
    return result;
  }

  /**
   * A new list: the resources of this list that are in resList too.
   */
  public IResourceList intersection(IResourceList resList)
  {
    ResourceList result = new ResourceList();
    for (int i = 0; i < m_list.size(); i++)
      if (resList.containsResource(get(i))) result.add(get(i));
    return result;
  }

  /**
   * A new list: the resources of this list that are not in resList.
   */
  public IResourceList difference(IResourceList resList)
  {
    ResourceList result = new ResourceList();
    for (int i = 0; i < m_list.size(); i++)
      if (!resList.containsResource(get(i))) result.add(get(i));
    return result;
  }

  public String toString()
  {
    return m_list.toString();
  }
}
