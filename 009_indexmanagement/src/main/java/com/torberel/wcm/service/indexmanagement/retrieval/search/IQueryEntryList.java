package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IPropertyName;

import java.util.Iterator;

/**
 * A search query: its rows in order. Rows not joined by an operator are joined by AND.
 */
public interface IQueryEntryList
{
  public int size();

  public IQueryEntry get(int index);

  public void add(IQueryEntry entry);

  public void addAll(IQueryEntryList entries);

  public IQueryEntry remove(int index);

  public Iterator iterator();

  public void addTermQuery(String term, byte action);

  public void addAttributeQuery(IPropertyName propertyName, String value, byte action);

  public void addAttributeQuery(IPropertyName propertyName, String value, String value2, byte action);

  public void addAndOperator();

  public void addOrOperator();

  public void addNotOperator();

  public void addBracketOpen();

  public void addBracketClose();
}
