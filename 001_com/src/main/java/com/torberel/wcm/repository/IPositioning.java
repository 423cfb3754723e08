package com.torberel.wcm.repository;

/**
 * One entry of a reorder list.
 *
 * @see IReorderList
 */
public interface IPositioning
{
}
