package com.sap.security.api;

/*
 * Stand-in for the UME role factory (outside code not in this commit), over the UserStore.
 */
public interface IRoleFactory {
  IRole getRole(String uniqueId) throws UMException;
}
