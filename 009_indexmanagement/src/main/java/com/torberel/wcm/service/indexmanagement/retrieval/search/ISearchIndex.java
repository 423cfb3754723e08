/*
 * Index type from which a collection for running searches is obtained.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.indexmanagement.IIndex;

/**
 * An index that can be searched.
 */
public interface ISearchIndex extends IIndex
{
  public ISearchIndexCollection getNewSearchIndexCollection() throws WcmException;
}
