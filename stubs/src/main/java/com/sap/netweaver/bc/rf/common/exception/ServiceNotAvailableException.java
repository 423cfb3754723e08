/*
 * Stand-in for the repository framework's ServiceNotAvailableException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

import java.util.List;

public class ServiceNotAvailableException extends ResourceException {
  private final List repositoryManagerIDs;

  public ServiceNotAvailableException(String message, List repositoryManagerIDs) {
    super(message);
    this.repositoryManagerIDs = repositoryManagerIDs;
  }

  /** Ids of the repository managers at which the service can't run. */
  public List getRepositoryManagerIDs() {
    return repositoryManagerIDs;
  }
}
