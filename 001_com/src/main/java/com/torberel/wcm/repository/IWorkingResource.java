package com.torberel.wcm.repository;

/**
 * Exposes one RID, named as the auto-update target of a working resource.
 */
public interface IWorkingResource {

  public com.torberel.wcm.util.uri.RID getAutoUpdateVCR() throws ResourceException;
}
