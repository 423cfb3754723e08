package com.torberel.wcm.repository;

/**
 * Exposes the RID of the workspace that controls this resource.
 */
public interface IWorkspaceControlledResource {

  public com.torberel.wcm.util.uri.RID getWorkspaceRID() throws ResourceException;

}
