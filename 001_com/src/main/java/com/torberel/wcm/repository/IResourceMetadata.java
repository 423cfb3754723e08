/*
 * Exposes two RID sets: the workspace collections and the version history collections.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.IRidSet;

public interface IResourceMetadata {
  public IRidSet getWorkspaceCollectionSet() throws ResourceException;

  public IRidSet getVersionHistoryCollectionSet() throws ResourceException;
}
