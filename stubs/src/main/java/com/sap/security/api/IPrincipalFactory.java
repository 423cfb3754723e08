/*
 * Stand-in for the UME principal factory (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public interface IPrincipalFactory {
  IPrincipal getPrincipal(String uniqueId) throws UMException;

  /** As getPrincipal(uniqueId); the attributes name what the caller is about to read. */
  IPrincipal getPrincipal(String uniqueId, AttributeList populateAttributes) throws UMException;
}
