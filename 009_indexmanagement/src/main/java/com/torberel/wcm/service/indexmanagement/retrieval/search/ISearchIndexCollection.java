/*
 * Declares a set of indexes that is also a java.util.Collection. Indexes are added one by one, and
 * queries built from its entry factories run over all of them. A query either returns its hits at
 * once or opens a session that is paged later. It also offers similar-document and similar-term
 * searches.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.service.indexmanagement.IIndex;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The search indexes a query runs on together.
 */
public interface ISearchIndexCollection extends Collection
{
  public void addIndex(IIndex index) throws WcmException;

  public IIndex getIndex(String indexId);

  public IQueryEntry getNewQueryEntry();

  public IQueryEntryList getNewQueryEntryList();

  public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults) throws WcmException;

  public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere) throws WcmException;

  public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere, Set languages) throws WcmException;

  /**
   * The SearchSession shown here runs its query through executeQuery when it is built and keeps
   * the hits for paging.
   */
  public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context) throws WcmException;

  public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults) throws WcmException;

  public ISearchResultList searchSimilarDocuments(IResourceList similarDocsInput, int initMaxRawResults) throws WcmException;

  public Collection searchSimilarTerms(Collection terms, int maxNumberOfTerms) throws WcmException;

  /**
   * Declared to throw ResourceException, unlike the query methods, which throw WcmException.
   */
  public ISearchResultList getSearchResults(List resources, IResourceContext context) throws ResourceException;
}
