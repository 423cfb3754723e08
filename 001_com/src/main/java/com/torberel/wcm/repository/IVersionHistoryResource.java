package com.torberel.wcm.repository;

/**
 * Declares navigation from a version history to its root version, its version-controlled resources
 * and its versions, each as RIDs or as resources, plus lookup of a version by label.
 */
public interface IVersionHistoryResource {
  public IResource getRootVersionResource() throws ResourceException;

  public com.torberel.wcm.util.uri.RID getRootVersionRID() throws ResourceException;
  
  public com.torberel.wcm.util.uri.IRidSet getVersionControlledResourceRIDs() throws ResourceException;

  /**
   * Narrows getVersionControlledResourceRIDs to one branch; the branch is passed as a RID, not as
   * a label string.
   */
  public com.torberel.wcm.util.uri.IRidSet getVersionControlledResourceRIDs(com.torberel.wcm.util.uri.RID branch_label) throws ResourceException;
  
  public com.torberel.wcm.util.uri.IRidSet getVersionRidSet() throws ResourceException;

  public IResourceList getVersionResourceSet() throws ResourceException;

  /**
   * The RID form of getVersionResourceByLabel below.
   */
  public com.torberel.wcm.util.uri.RID getVersionRIDByLabel(String label) throws ResourceException;

  public IResource getVersionResourceByLabel(String label) throws ResourceException;

}
