/*
 * Keeps query rows in an ArrayList in insertion order. The typed add methods each wrap their
 * arguments in a QueryEntry with the matching row type and append it. No method checks that
 * operators, brackets and terms form a valid expression, so that is left to whatever runs the
 * query.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IPropertyName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A search query: its rows in order (see IQueryEntryList).
 */
public class QueryEntryList implements IQueryEntryList
{
  private final List entries = new ArrayList();

  public int size()
  {
    return entries.size();
  }

  public IQueryEntry get(int index)
  {
    return (IQueryEntry) entries.get(index);
  }

  public void add(IQueryEntry entry)
  {
    entries.add(entry);
  }

  /**
   * Copies entry references rather than the entries, so both lists share the same QueryEntry
   * objects.
   */
  public void addAll(IQueryEntryList list)
  {
    for (int i = 0; i < list.size(); i++)
    {
      entries.add(list.get(i));
    }
  }

  public IQueryEntry remove(int index)
  {
    // Later rows shift down by one index.
    return (IQueryEntry) entries.remove(index);
  }

  public Iterator iterator()
  {
    return entries.iterator();
  }

  public void addTermQuery(String term, byte action)
  {
    // Term rows carry no property name, which QueryFolder stores as empty namespace and name
    // fields.
    add(new QueryEntry(IQueryEntry.ROW_TYPE_TERM, term, null, action));
  }

  public void addAttributeQuery(IPropertyName propertyName, String value, byte action)
  {
    add(new QueryEntry(IQueryEntry.ROW_TYPE_ATTRIBUTE, value, propertyName, action));
  }

  /**
   * The only builder that sets value2, as needed for ACTION_BETWEEN.
   */
  public void addAttributeQuery(IPropertyName propertyName, String value, String value2, byte action)
  {
    QueryEntry entry = new QueryEntry(IQueryEntry.ROW_TYPE_ATTRIBUTE, value, propertyName, action);
    entry.setValue2(value2);
    add(entry);
  }

  public void addAndOperator()
  {
    // Operator and bracket rows are given ACTION_EXACT, which QueryFolder writes as action 0.
    add(new QueryEntry(IQueryEntry.ROW_TYPE_OPERATOR, IQueryEntry.OPERATOR_AND, null, IQueryEntry.ACTION_EXACT));
  }

  public void addOrOperator()
  {
    add(new QueryEntry(IQueryEntry.ROW_TYPE_OPERATOR, IQueryEntry.OPERATOR_OR, null, IQueryEntry.ACTION_EXACT));
  }

  public void addNotOperator()
  {
    add(new QueryEntry(IQueryEntry.ROW_TYPE_OPERATOR, IQueryEntry.OPERATOR_NOT, null, IQueryEntry.ACTION_EXACT));
  }

  public void addBracketOpen()
  {
    add(new QueryEntry(IQueryEntry.ROW_TYPE_BRACKET, IQueryEntry.BRACKET_OPEN, null, IQueryEntry.ACTION_EXACT));
  }

  public void addBracketClose()
  {
    add(new QueryEntry(IQueryEntry.ROW_TYPE_BRACKET, IQueryEntry.BRACKET_CLOSE, null, IQueryEntry.ACTION_EXACT));
  }

  public String toString()
  {
    return entries.toString();
  }
}
