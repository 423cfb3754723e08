/*
 * Carries the IDs of the repository managers where a service is missing. The IDs come either from
 * the caller or from the exception being wrapped.
 */
package com.torberel.wcm.repository.service;

import com.torberel.wcm.repository.ResourceException;

import java.util.List;

/**
 * A repository service can't run at some repository managers; their IDs are listed.
 */
public class ServiceNotAvailableException extends ResourceException {
  private final List repositoryManagerIDs;

  public ServiceNotAvailableException(String msg, List repositoryManagerIDs) {
    super(msg, false);
    this.repositoryManagerIDs = repositoryManagerIDs;
  }

  public ServiceNotAvailableException(com.sap.netweaver.bc.rf.common.exception.ServiceNotAvailableException newEx) {
    super(newEx);
    // The list reference is stored as given and returned as is by getRepositoryManagerIDs; no copy
    // is made here.
    this.repositoryManagerIDs = newEx.getRepositoryManagerIDs();
  }

  public List getRepositoryManagerIDs() {
    return this.repositoryManagerIDs;
  }
}
