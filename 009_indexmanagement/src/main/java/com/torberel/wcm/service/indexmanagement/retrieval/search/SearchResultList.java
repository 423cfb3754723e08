/*
 * Hit list backed by an ArrayList. Its iterator reads the live list by position, so hits added
 * during iteration are also visited. Calling next past the end throws IndexOutOfBoundsException.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a search in the order added.
 */
public class SearchResultList implements ISearchResultList
{
  private final List results = new ArrayList();

  public int size()
  {
    return results.size();
  }

  public ISearchResult get(int index)
  {
    return (ISearchResult) results.get(index);
  }

  public void add(ISearchResult result)
  {
    results.add(result);
  }

  public ISearchResultListIterator listIterator()
  {
    return new ISearchResultListIterator()
    {
      private int next = 0;

      public boolean hasNext()
      {
        return next < results.size();
      }

      public ISearchResult next()
      {
        return (ISearchResult) results.get(next++);
      }
    };
  }
}
