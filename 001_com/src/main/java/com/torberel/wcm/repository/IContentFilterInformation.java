package com.torberel.wcm.repository;

/**
 * A IContentFilterInformation interface can be used to determine if content
 * filtering failed.
 */
public interface IContentFilterInformation {

  /**
   * Determines if content filtering has failed. The contents of the particular resource
   * can still be retrieved but may not be complete.
   *
   * @return TRUE - Content filter encountered an error. FALSE - no error.
   */
  boolean isFiltered(); 
  
} // IContentFilterInformation
