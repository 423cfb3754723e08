package com.torberel.wcm.repository;

/**
 * A resource list of versions that can also look up one revision by label.
 */
public interface IVersionHistory extends IResourceList {
  public IResource getRevision(String label);
}
