package com.torberel.wcm.repository;

/**
 * Builds query expressions for the generic query factory
 * ({@link com.torberel.wcm.repository.search.IGenericQueryFactory}).
 */
public interface IQueryBuilder
{
}
