package com.torberel.wcm.repository;

/**
 * Exposes the set of RIDs checked out in a workspace.
 */
public interface IWorkspaceResource {
  public com.torberel.wcm.util.uri.IRidSet getCheckOutSet() throws ResourceException;
}
