/*
 * Describes a search UI component. It holds a search parameter map and a persistence Properties
 * map, exposes a message list and a control ID, takes a DynPage, and renders an htmlb Component or
 * throws SearchException.
 */
package com.torberel.wcm.control.util.search;

import com.torberel.wcm.rfadapter.ResultList;

import java.util.Properties;

public interface ISearchComponent {
  public abstract SearchParamsMap getSearchParamsMap();
  public abstract void setSearchParamsMap (SearchParamsMap aSearchParamsMap);
  public abstract void setPersistenceMap (Properties aPersistenceMap);
  public abstract Properties getPersistenceMap ();
  public ResultList getMessageList ();
  public String getControlID ();
  public void setDynPage(com.torberel.htmlb.page.DynPage aDynPage);
  public abstract com.torberel.htmlb.Component renderComponent () throws SearchException;
}
