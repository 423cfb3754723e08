/*
 * Creates and converts query expressions. It hands out a builder, turns an expression into a
 * runnable IGenericQuery, and converts expressions to and from an XML string.
 */
package com.torberel.wcm.repository.search;

import com.torberel.wcm.repository.IQueryBuilder;
import com.torberel.wcm.repository.IQueryExpression;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;

public interface IGenericQueryFactory {

  public IQueryBuilder getQueryBuilder();
  public IGenericQuery toGenericQuery(IQueryExpression query) throws NotSupportedException;
  public IQueryExpression fromXml(String xmlDefinitionOfQuery) throws ResourceException;
  public String toXml(IQueryExpression expression) throws ResourceException;
}
