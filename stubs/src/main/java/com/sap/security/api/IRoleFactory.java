/*
 * Stand-in for the UME role factory (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public interface IRoleFactory {
  IRole getRole(String uniqueId) throws UMException;
}
