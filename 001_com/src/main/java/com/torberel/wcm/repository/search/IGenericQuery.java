/*
 * Declares a query that runs from a parent resource down to a given depth. It returns at most a
 * maximum number of matches as a resource list, and it can skip versions.
 */
package com.torberel.wcm.repository.search;

import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;

public interface IGenericQuery {

  /**
   * @param ignoreVersions is true if versions should be ignored.
   */
  public IResourceList execute(IResource parent, int depth, int maxResults, boolean ignoreVersions)
      throws ResourceException, AccessDeniedException, NotSupportedException;

}
