package com.torberel.wcm.repository.filter;

/**
  * Common interface for filter objects, such as instances of IContentFilter.
  */
public interface IFilter
{
    
}
