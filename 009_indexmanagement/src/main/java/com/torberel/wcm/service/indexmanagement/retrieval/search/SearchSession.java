/*
 * Runs the search once, in the constructor, and keeps all hits in memory. Later calls only count
 * or slice that list. Query sessions keep a hit only if one of the given folders is an ancestor of
 * it or the resource itself; similar-document sessions keep every hit. An optional sort property
 * then reorders the hits, otherwise they keep the order the search returned.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A search whose hits are fetched in pages (built by AbstractSearchIndexCollection through
 * CrtClassLoaderRegistry). The search runs when the session is made; the hits are kept below the
 * search-from-here folders (all if none) and, with a sort property, ordered by its value.
 */
public class SearchSession implements ISearchSession
{
  private final List results = new ArrayList();

  public SearchSession(IQueryEntryList queryEntries, IRidList searchFromHereList, ISearchIndexCollection sic, IResourceContext context, int initMaxRawResults, ISortPropertyName sortProperty) throws WcmException
  {
    ISearchResultList hits = sic.executeQuery(queryEntries, context, initMaxRawResults);
    for (ISearchResultListIterator it = hits.listIterator(); it.hasNext();)
    {
      ISearchResult hit = it.next();
      // A null or empty folder list keeps every hit.
      if (searchFromHereList == null || searchFromHereList.size() == 0 || below(hit.getResource().getRID(), searchFromHereList))
      {
        results.add(hit);
      }
    }
    sort(sortProperty);
  }

  public SearchSession(IResourceList similarDocsInput, ISearchIndexCollection sic, IResourceContext context, int initMaxRawResults, ISortPropertyName sortProperty) throws WcmException
  {
    ISearchResultList hits = sic.searchSimilarDocuments(similarDocsInput, initMaxRawResults);
    for (ISearchResultListIterator it = hits.listIterator(); it.hasNext();)
    {
      results.add(it.next());
    }
    sort(sortProperty);
  }

  private static boolean below(RID rid, IRidList folders)
  {
    for (int i = 0; i < folders.size(); i++)
    {
      if (folders.get(i).isAncestorOfOrSelf(rid))
        return true;
    }
    return false;
  }

  private void sort(final ISortPropertyName sortProperty)
  {
    if (sortProperty == null)
      return;
    // Collections.sort is stable, so hits with equal values keep their search order.
    Collections.sort(results, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        String va = value((ISearchResult) a);
        String vb = value((ISearchResult) b);
        // Ascending order puts missing values first and compares the rest as strings, so "10"
        // sorts before "9". Descending negates the whole result, which also moves missing values
        // last.
        int c = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
        return sortProperty.isAscending() ? c : -c;
      }

      private String value(ISearchResult result)
      {
        try
        {
          // The property is read again on every comparison.
          IProperty p = result.getResource().getProperty(sortProperty.getPropertyName());
          return p == null ? null : p.getValueAsString();
        }
        catch (Exception x)
        {
          // Any read failure is treated as a missing value instead of aborting the sort.
          return null;
        }
      }
    });
  }

  public int getTotalNumberResultKeys()
  {
    return results.size();
  }

  /**
   * Positions are 1-based and inclusive. For 25 hits, (21, 30) returns hits 21 to 25, a start
   * below 1 counts as 1, and a start past end gives an empty page.
   */
  public ISearchResultList getSearchResults(int start, int end) throws WcmException
  {
    ISearchResultList page = new SearchResultList();
    for (int i = Math.max(1, start); i <= end && i <= results.size(); i++)
    {
      page.add((ISearchResult) results.get(i - 1));
    }
    return page;
  }
}
