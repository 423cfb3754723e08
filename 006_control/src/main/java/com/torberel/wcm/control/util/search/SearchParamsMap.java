package com.torberel.wcm.control.util.search;

import java.util.Hashtable;

/**
 * The search parameters a search control hands to the SearchQueryBuilder (keys: the
 * SearchQueryBuilder.PARAM_* names).
 */
public class SearchParamsMap extends Hashtable
{
  public SearchParamsMap()
  {
  }
}
