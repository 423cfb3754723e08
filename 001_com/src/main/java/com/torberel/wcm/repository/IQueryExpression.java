package com.torberel.wcm.repository;

/**
 * A query expression, built by an {@link IQueryBuilder}.
 */
public interface IQueryExpression
{
}
